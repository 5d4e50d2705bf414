/*
 * Holds sets of ids, locations and owned assets that Attacker.newState appends onto an attacker.
 */
package IxleNo.attacks

class State(_ids: Set[String] = Set.empty, _locations: Set[String] = Set.empty, _ownedAssets: Set[String] = Set.empty) {
  def ids: Set[String] = _ids
  def locations: Set[String] = _locations
  def ownedAssets: Set[String] = _ownedAssets

}
