package IxleNo.scenario

import java.io.File

import IxleNo.model.{Model, knowledgeBase}

import scala.xml.XML

trait Goal

/** Every actor tries to get every artefact with this name. */
case class AssetGoal(asset: String) extends Goal

/**
 * The attackers bound to `attackerVar` by `query` try to get the ids bound to `vars`, so that a
 * policy enabling `action` lets them through.
 */
case class ActionGoal(action: String, attackerVar: String, vars: List[String], query: String) extends Goal {
  def toQuery(): (List[String], String) = (vars, query)
}

class Scenario(val model: Model,
               val goal: Goal,
               val allowSingleChildren: Boolean,
               val individualATs: Boolean,
               val combinedATs: Boolean,
               val singleAttacker: Boolean) {
  val knowledgeBase = new knowledgeBase(model)
  /** The actor whose attack trees are being built. */
  var attacker: String = ""
}

object Scenario {

  /** Reads a scenario file and the model file it names, relative to the scenario file. */
  def load(path: String): Scenario = {
    val file = new File(path)
    val xml = XML.loadFile(file)
    val goal = (xml \ "assetGoal").map(g => AssetGoal(g \@ "asset")) ++
      (xml \ "actionGoal").map(g => ActionGoal(g \@ "action", g \@ "attacker",
        (g \@ "vars").split("\\s+").filter(_.nonEmpty).toList, g.text.trim))
    def flag(name: String) = (xml \@ name) == "true"
    new Scenario(Model.load(new File(file.getAbsoluteFile.getParentFile, xml \@ "model")), goal.headOption.orNull,
      flag("allowSingleChildren"), flag("individualATs"), flag("combinedATs"), flag("singleAttacker"))
  }
}
