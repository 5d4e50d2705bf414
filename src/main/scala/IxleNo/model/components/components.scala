package IxleNo.model.components

import IxleNo.model.knowledgeBase

/**
 * The parts of a model. An artefact's name defaults to its id; several artefacts may share a name.
 */
abstract class Artefact(val id: String, val name: String)

class Location(id: String, name: String) extends Artefact(id, name)

class Actor(id: String, name: String) extends Artefact(id, name)

abstract class Asset(id: String, name: String) extends Artefact(id, name)

class AssetItem(id: String, name: String) extends Asset(id, name)

class AssetData(id: String, name: String) extends Asset(id, name)

class Action(val name: String)

class In extends Action("In")

/**
 * An access policy: it enables actions where it sits when its credentials (asset names) are held
 * and its predicates (name, args) are fulfilled.
 */
class Policy(val id: String, val actions: List[String], val credentials: List[String], val predicates: List[(String, String)]) {

  /**
   * One fresh variable per credential, bound to an asset of that name, e.g.
   * (List("TMP1"), "?- isAsset(?TMP1) and hasName(?TMP1,'pin') .", predicates).
   */
  def toQuery(): (List[String], String, List[(String, String)]) = {
    val vars = credentials.map(_ => knowledgeBase.nextTmpVar)
    val literals = vars.zip(credentials).map { case (v, n) => s"isAsset(?$v) and hasName(?$v,'$n')" }
    (vars, "?- " + literals.mkString(" and ") + " .", predicates)
  }
}
