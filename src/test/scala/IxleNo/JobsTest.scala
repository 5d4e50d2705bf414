package IxleNo

import java.nio.file.{Files, Paths}

import IxleNo.attacks.{ActionAttack, attackGenerator}
import IxleNo.attacks.attackTrees.Node
import IxleNo.model.components.In
import IxleNo.scenario.Scenario
import org.junit.Assert._
import org.junit.Test

object JobsTest {
  val enterVault = """<actionGoal action="In" attacker="A" vars="K">?- isActor(?A) and hasName(?A,'eve') and hasName(?K,'key').</actionGoal>"""
  val exampleModel = new String(Files.readAllBytes(Paths.get("examples/office-model.xml")), "UTF-8")

  /** A scenario file with this goal element, beside a model file with this text, both in a new folder. */
  def load(goal: String, model: String = exampleModel): Scenario = {
    val dir = Files.createTempDirectory("scenario")
    Files.write(dir.resolve("model.xml"), model.getBytes("UTF-8"))
    Files.write(dir.resolve("scenario.xml"), s"""<scenario model="model.xml" individualATs="true" combinedATs="true">$goal</scenario>""".getBytes("UTF-8"))
    Array("model.xml", "scenario.xml").foreach(dir.resolve(_).toFile.deleteOnExit())
    dir.toFile.deleteOnExit()
    Scenario.load(dir.resolve("scenario.xml").toString)
  }

  /** Generates the scenario's trees and returns the files written, by name, after removing them. */
  def generate(scenario: Scenario): Map[String, String] = {
    val names = Seq("Office_eve.xml", "Office_alice.xml", "Office_combined.xml")
    try {
      new attackGenerator(scenario).generate()
      names.filter(n => Files.exists(Paths.get(n))).map(n => n -> new String(Files.readAllBytes(Paths.get(n)), "UTF-8")).toMap
    } finally names.foreach(n => Files.deleteIfExists(Paths.get(n)))
  }

  def labels(node: Node): List[String] = node.name :: node.children.flatMap(labels)

  /** The refinements of the written nodes whose label starts with this pattern, in order. */
  def refinements(xml: String, label: String): List[String] =
    s"""refinement="(\\w+)">\\s*<label>$label""".r.findAllMatchIn(xml).map(_.group(1)).toList

  /** The example model with a second asset named `name` at `at`. */
  def withSecond(id: String, name: String, at: String): String =
    exampleModel.replace("<data id=\"report\"", s"""<item id="$id" name="$name" at="$at"/>\n  <data id="report\"""")
}

class JobsTest {
  import JobsTest._

  @Test def assetGoalWritesTreesForEveryAttacker(): Unit = {
    val files = generate(Scenario.load("examples/steal-secret.xml"))
    assertEquals(Set("Office_eve.xml", "Office_alice.xml", "Office_combined.xml"), files.keySet)
    val eve = files("Office_eve.xml")
    assertTrue(eve.startsWith("<?xml") && eve.contains("<adtree>\n  <node refinement=\"conjunctive\">\n    <label>get item laptop get report</label>"))
    Seq("eve forces office", "eve fulfils isEmployee alice", "eve gets pin1 at alice", "eve gets key at office",
      "eve gets laptop at vault", "eve gets report at laptop").foreach(leaf => assertTrue(leaf, eve.contains(s"<label>$leaf</label>")))
    // alice holds the pin, as attacker and as victim, so she never has to pass the office door.
    assertTrue(files("Office_alice.xml").contains("alice gets key at office"))
    files.values.foreach(tree => assertFalse(tree.contains("alice forces office")))
    // Having alice get the key takes reaching her too.
    assertEquals(List("conjunctive", "conjunctive"), refinements(eve, "make alice get key</label>"))
    assertTrue(files("Office_combined.xml").contains("<label>get ids</label>"))
  }

  @Test def assetGoalWhenTheAttackerHoldsACredentialAlready(): Unit = {
    // alice holds the pin that the vault door now asks of whoever comes in.
    generate(load("<assetGoal asset=\"secret\"/>", exampleModel.replace("<credential name=\"key\"/>", "<credential name=\"pin\"/>")))
  }

  @Test def anyOneOfSeveralCredentialsMeetsAMovePolicy(): Unit = {
    val twoPins = withSecond("pin2", "pin", "alice")
    val eve = generate(load("<assetGoal asset=\"secret\"/>", twoPins))("Office_eve.xml")
    assertTrue(eve.contains("eve gets pin2 at alice"))
    assertEquals(Set("disjunctive"), refinements(eve, "attacker eve get ids for policy</label>").toSet)
    val action = generate(load(enterVault, twoPins))
    assertEquals(Set("disjunctive"), refinements(action("Office_eve.xml"), "get assets</label>\\s*<node refinement=\"disjunctive\">\\s*<label>test").toSet)
  }

  @Test def actionGoalWritesTreesForTheCredentials(): Unit = {
    val files = generate(Scenario.load("examples/enter-vault.xml"))
    assertEquals(Set("Office_eve.xml", "Office_combined.xml"), files.keySet)
    val eve = files("Office_eve.xml")
    Seq("Attacker eveget items List(key)", "eve moves to office", "eve gets pin1 at alice", "eve gets key at office",
      "make alice get key", "alice gets key at office").foreach(label => assertTrue(label, eve.contains(s"<label>$label</label>")))
    assertFalse(eve.contains("<label></label>"))
    assertEquals(List("conjunctive"), refinements(eve, "make alice get key</label>"))
    // A second key gives eve a second set of credentials; her file keeps both trees.
    val twoKeys = generate(load(enterVault, withSecond("key2", "key", "lobby")))
    Seq("List(key)", "List(key2)").foreach(ids => assertTrue(ids, twoKeys("Office_eve.xml").contains(s"Attacker eveget items $ids")))
  }

  @Test def actionAttackGenerateReachesTheTargetAndGetsTheCredential(): Unit = {
    val scenario = Scenario.load("examples/enter-vault.xml")
    val tree = labels(ActionAttack.generate(scenario, "eve", List(scenario.model.location("vault")), new In, scenario.model.asset("key")))
    Seq("eve moves to office", "eve moves to vault", "eve gets key at office", "eve gets pin1 at alice").foreach(l => assertTrue(l, tree.contains(l)))
  }

  @Test def errorPaths(): Unit = {
    def failure(scenario: Scenario) = try { generate(scenario); fail(); "" } catch { case e: Throwable => e.getMessage }
    assertEquals("Unknown goal in scenario!", failure(load("")))
    assertEquals("  no applicable location.", failure(load(enterVault.replace("\"In\"", "\"Out\""))))
    assertEquals("impossible location of data",
      failure(load(enterVault, exampleModel.replace("name=\"pin\" at=\"alice\"", "name=\"pin\" at=\"lobby\""))))
  }
}
