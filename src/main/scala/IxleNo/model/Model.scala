package IxleNo.model

import java.io.File

import IxleNo.model.components._

import scala.collection.immutable.ListMap
import scala.xml.{Elem, XML}

/**
 * Locations joined by one-way edges, the actors, items and data placed in them, and the policies
 * that guard them. `at` maps an artefact's or policy's id to the ids it sits at.
 */
class Model(val name: String,
            val artefacts: Map[String, Artefact],
            val policies: Map[String, Policy],
            edges: List[(String, String)],
            at: Map[String, List[String]]) {

  val actors: Map[String, Actor] = artefacts.collect { case (id, actor: Actor) => id -> actor }

  def asset(id: String): Asset = artefacts(id) match { case asset: Asset => asset }

  def location(id: String): Location = artefacts(id) match { case location: Location => location }

  def locatedAt(id: String): List[String] = at.getOrElse(id, List())

  /**
   * Every path from `from` to `to` that visits no location twice, each given as the locations
   * entered after `from`.
   */
  def findPath(from: String, to: String): List[List[String]] = {
    def walk(current: String, visited: Set[String]): List[List[String]] =
      if (current == to) List(List())
      else edges.collect { case (`current`, next) if !visited(next) => next }
        .flatMap(next => walk(next, visited + next).map(next :: _))
    walk(from, Set(from))
  }
}

object Model {

  def load(file: File): Model = {
    val xml = XML.loadFile(file)
    val elements = xml.child.collect { case e: Elem => e }.toList
    def words(text: String) = text.split("\\s+").filter(_.nonEmpty).toList
    val artefacts = elements.flatMap { e =>
      val id = e \@ "id"
      val name = if ((e \@ "name").isEmpty) id else e \@ "name"
      (e.label match {
        case "location" => Some(new Location(id, name))
        case "actor" => Some(new Actor(id, name))
        case "item" => Some(new AssetItem(id, name))
        case "data" => Some(new AssetData(id, name))
        case _ => None
      }).map(id -> _)
    }
    val policies = elements.filter(_.label == "policy").map { p =>
      (p \@ "id") -> new Policy(p \@ "id", words(p \@ "enables"), (p \ "credential").map(_ \@ "name").toList,
        (p \ "predicate").map(q => (q \@ "name", q \@ "args")).toList)
    }
    new Model(xml \@ "name",
      ListMap(artefacts: _*),
      ListMap(policies: _*),
      elements.filter(_.label == "edge").map(e => (e \@ "from", e \@ "to")),
      elements.map(e => (e \@ "id") -> words(e \@ "at")).toMap)
  }
}
