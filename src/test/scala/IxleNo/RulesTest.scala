/*
 * JUnit checks of the rule machinery against the steal-secret example: query resolution, nested
 * asset lookup, path search without revisits, and how combineAnd and combineOr collapse their
 * results. findPath is tested on a small model written to a temporary folder through
 * JobsTest.load.
 */
package IxleNo

import IxleNo.attacks.attackTrees.{And, Leaf, Or, attackTree}
import IxleNo.attacks.{Attacker, State}
import IxleNo.scenario.Scenario
import org.junit.Assert._
import org.junit.Test

class RulesTest {
  private val office = Scenario.load("examples/steal-secret.xml")

  @Test def resolveQuery(): Unit = {
    val kb = office.knowledgeBase
    assertEquals(List(Map("L" -> "alice", "X" -> "pin1")), kb.resolveQuery("?- contains(?L,?X) and hasName(?X,'pin') ."))
    // Answers follow fact order, so officeDoor comes before vaultDoor; the query also shows that
    // spaces after ?- and before the dot may be left out.
    assertEquals(List(Map("P" -> "officeDoor", "L" -> "office"), Map("P" -> "vaultDoor", "L" -> "vault")),
      kb.resolveQuery("?-isPolicy(?P) and contains(?L,?P) and isLocation(?L) and enables(?P,'Move')."))
    // No contains fact has equal arguments, so the repeated variable rules out every one.
    assertEquals(List(), kb.resolveQuery("?- isActor(?A) and contains(?A,?A) ."))
    assertEquals(List(), kb.resolveQuery("?- isProcess(?P) ."))
    // No literals leaves the single empty substitution, so the query holds trivially.
    assertEquals(List(Map()), kb.resolveQuery("?- ."))
  }

  @Test def availableItemsFollowNestedItems(): Unit = {
    // report sits in laptop, which sits in vault, so only the recursion finds it.
    assertEquals(List("laptop", "report"), office.knowledgeBase.availableItems("vault"))
    assertEquals(List("pin1"), office.knowledgeBase.availableItems("alice"))
  }

  @Test def findPathVisitsNoLocationTwice(): Unit = {
    val model = JobsTest.load("", """<model name="M"><location id="a"/><location id="b"/><location id="c"/>
      <edge from="a" to="b"/><edge from="b" to="a"/><edge from="b" to="c"/><edge from="a" to="c"/><edge from="c" to="a"/></model>""").model
    // From a there are two routes: through b then c, or straight to c; the edge from b back to a
    // is skipped because a was visited.
    assertEquals(List(List("b", "c"), List("c")), model.findPath("a", "c"))
    // Reaching the start itself gives one empty path, not no path.
    assertEquals(List(List()), model.findPath("b", "b"))
    assertEquals(List(), model.findPath("a", "d"))
  }

  @Test def combineCollapsesLoneNodesUnlessSingleChildrenAreAllowed(): Unit = {
    val (a, b) = (Leaf("a"), Leaf("b"))
    val attacker = new Attacker("eve")
    def results(nodes: List[Leaf]*) = nodes.map((attacker, new State(), _))
    val allowing = new Scenario(office.model, null, true, false, false, false)
    // Two empty results give no node at all rather than an empty gate.
    assertEquals(List(), attackTree.combineAnd(office, attacker, results(List(), List()), "none"))
    assertEquals(List(a), attackTree.combineOr(office, attacker, results(List(a), List()), "one"))
    // With allowSingleChildren a lone node is still wrapped in its gate.
    val List(and: And) = attackTree.combineAnd(allowing, attacker, results(List(a)), "one allowed")
    assertEquals(("one allowed", List(a)), (and.name, and.children))
    val List(or: Or) = attackTree.combineOr(office, attacker, results(List(a), List(b)), "two")
    assertEquals(("two", List(a, b)), (or.name, or.children))
  }
}
