package IxleNo.attacks.attackTrees

/** A node of an attack tree; `name` is its label. */
abstract class Node(var name: String, val children: List[Node])

/** All children must be achieved. */
class And(name: String, children: Iterable[Node]) extends Node(name, children.toList) {
  def this(name: String, children: Node*) = this(name, children.toList)
}

object And {
  def apply(name: String, children: Iterable[Node]): And = new And(name, children)
}

/** One child is enough. */
class Or(name: String, children: Iterable[Node]) extends Node(name, children.toList) {
  def this(name: String, children: Node*) = this(name, children.toList)
}

object Or {
  def apply(name: String, children: Iterable[Node]): Or = new Or(name, children)
}

/** A basic step of an attack. */
case class Leaf(label: String) extends Node(label, List())

/** No step at all; left out when a tree is written. */
class Empty extends Node("", List())
