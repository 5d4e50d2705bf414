package IxleNo.attacks.attackTrees

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Paths}

import IxleNo.attacks.{Attacker, State}
import IxleNo.scenario.Scenario

import scala.xml.{Elem, PrettyPrinter}

class attackTree(root: Node) {

  /** Writes the tree in the ADTool XML format; Empty nodes are left out. */
  def write(fileName: String, scenario: Scenario): Unit = {
    def toXml(node: Node): List[Elem] = node match {
      case _: Empty => List()
      case _ =>
        val refinement = if (node.isInstanceOf[And]) "conjunctive" else "disjunctive"
        List(<node refinement={refinement}><label>{node.name}</label>{node.children.flatMap(toXml)}</node>)
    }
    val xml = new PrettyPrinter(1000, 2).format(<adtree>{toXml(root)}</adtree>)
    Files.write(Paths.get(fileName), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml + "\n").getBytes(StandardCharsets.UTF_8))
  }
}

object attackTree {

  /** The nodes of all results: none stay none, a lone one stands alone unless allowSingleChildren, several go under one And. */
  def combineAnd(scenario: Scenario, attacker: Attacker, results: Iterable[(Attacker, State, List[Node])], name: String): List[Node] =
    combine(scenario, results, And(name, _))

  /** As combineAnd, with an Or over several nodes. */
  def combineOr(scenario: Scenario, attacker: Attacker, results: Iterable[(Attacker, State, List[Node])], name: String): List[Node] =
    combine(scenario, results, Or(name, _))

  private def combine(scenario: Scenario, results: Iterable[(Attacker, State, List[Node])], gate: List[Node] => Node): List[Node] =
    results.flatMap(_._3).toList match {
      case List() => List()
      case List(node) if !scenario.allowSingleChildren => List(node)
      case nodes => List(gate(nodes))
    }
}
