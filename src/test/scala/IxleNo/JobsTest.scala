package IxleNo

import java.nio.file.{Files, Paths}

import IxleNo.attacks.{ActionAttack, attackGenerator}
import IxleNo.attacks.attackTrees.Node
import IxleNo.model.components.In
import IxleNo.scenario.Scenario
import org.junit.Assert._
import org.junit.Test

object JobsTest {
  val exampleModel = new String(Files.readAllBytes(Paths.get("examples/office-model.xml")), "UTF-8")

  /** A scenario file with this goal element, beside a model file with this text, both in a new folder. */
  def load(goal: String, model: String = exampleModel): Scenario = {
    val dir = Files.createTempDirectory("scenario")
    Files.write(dir.resolve("model.xml"), model.getBytes("UTF-8"))
    Files.write(dir.resolve("scenario.xml"), s"""<scenario model="model.xml">$goal</scenario>""".getBytes("UTF-8"))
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
    assertTrue(files("Office_combined.xml").contains("<label>get ids</label>"))
  }

  @Test def assetGoalWhenTheAttackerHoldsACredentialAlready(): Unit = {
    // alice holds the pin that the vault door now asks of whoever comes in.
    generate(load("<assetGoal asset=\"secret\"/>", exampleModel.replace("<credential name=\"key\"/>", "<credential name=\"pin\"/>")))
  }

  @Test def actionGoalWritesTreesForTheCredentials(): Unit = {
    val files = generate(Scenario.load("examples/enter-vault.xml"))
    assertEquals(Set("Office_eve.xml", "Office_combined.xml"), files.keySet)
    val eve = files("Office_eve.xml")
    Seq("Attacker eveget items List(key)", "eve moves to office", "eve gets pin1 at alice", "eve gets key at office",
      "make alice get key", "alice gets key at office").foreach(label => assertTrue(label, eve.contains(s"<label>$label</label>")))
    assertFalse(eve.contains("<label></label>"))
  }

  @Test def actionAttackGenerateReachesTheTargetAndGetsTheCredential(): Unit = {
    val scenario = Scenario.load("examples/enter-vault.xml")
    val tree = labels(ActionAttack.generate(scenario, "eve", List(scenario.model.location("vault")), new In, scenario.model.asset("key")))
    Seq("eve moves to office", "eve moves to vault", "eve gets key at office", "eve gets pin1 at alice").foreach(l => assertTrue(l, tree.contains(l)))
  }

  @Test def errorPaths(): Unit = {
    val enterVault = """<actionGoal action="In" attacker="A" vars="K">?- isActor(?A) and hasName(?A,'eve') and hasName(?K,'key').</actionGoal>"""
    def failure(scenario: Scenario) = try { generate(scenario); fail(); "" } catch { case e: Throwable => e.getMessage }
    assertEquals("Unknown goal in scenario!", failure(load("")))
    assertEquals("  no applicable location.", failure(load(enterVault.replace("\"In\"", "\"Out\""))))
    assertEquals("impossible location of data",
      failure(load(enterVault, exampleModel.replace("name=\"pin\" at=\"alice\"", "name=\"pin\" at=\"lobby\""))))
  }
}
