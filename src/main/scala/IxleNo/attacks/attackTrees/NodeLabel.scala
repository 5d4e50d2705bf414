/*
 * Builds the one-line leaf labels of attack trees by putting the attacker's id together with an
 * artefact id or a free text.
 */
package IxleNo.attacks.attackTrees

import IxleNo.attacks.Attacker
import IxleNo.model.components.{Artefact, Asset, Location}
import IxleNo.scenario.Scenario

/** The texts of the leaves, e.g. "eve gets pin1 at alice". */
object NodeLabel {

  /**
   * `location` is any Artefact, not just a Location, so an asset held by an actor gets a label
   * like "eve gets pin1 at alice".
   */
  def label_in(scenario: Scenario, attacker: Attacker, asset: Asset, location: Artefact): String =
    s"${attacker.getId} gets ${asset.id} at ${location.id}"

  def label_move(scenario: Scenario, attacker: Attacker, location: Location): String =
    s"${attacker.getId} moves to ${location.id}"

  def label_force(scenario: Scenario, attacker: Attacker, location: Location): String =
    s"${attacker.getId} forces ${location.id}"

  def label_fulfill(scenario: Scenario, attacker: Attacker, text: String): String =
    s"${attacker.getId} fulfils $text"
}
