/*
 * Models an attacker as an immutable value: queries check membership in its location, goal and
 * asset lists, and each update returns a new Attacker with values appended, leaving the receiver
 * unchanged.
 */
package IxleNo.attacks

import IxleNo.model.components.Asset

import scala.collection.immutable

class Attacker(id: String, ids: List[String] = List.empty, locations: List[String] = List.empty, goalLocations: List[String] = List.empty, ownedAssets: List[String] = List.empty) {
  private val obtainedAssets : immutable.HashSet[String] = immutable.HashSet[String]()

  def getLocations: List[String] = {locations}

  def getId: String = {id}
  
  def has(id : String): Boolean = {
    obtainedAssets.contains(id) || ownedAssets.contains(id)
  }
  
  /**
   * Matches by asset id only, so two assets sharing an id count as held alike.
   */
  def has(asset: Asset): Boolean = {has(asset.id)}

  def isAt(loc: String): Boolean = {
    locations.contains(loc)
  }

  def wantsToBe(loc: String): Boolean = {
    goalLocations.contains(loc)
  }

  def newGoalLocation(loc: String): Attacker = {
    new Attacker(id, ids, locations, goalLocations :+ loc, ownedAssets)
  }

  def newState(state: State): Attacker = {
    // Appends the state's sets onto the lists without dropping duplicates, so an entry already
    // held appears twice.
    new Attacker(id, ids=ids ++ state.ids, locations=locations ++ state.locations,
      goalLocations=goalLocations, ownedAssets=ownedAssets ++ state.ownedAssets)
  }

  def reachedLocation(loc: String): Attacker = new Attacker(id, ids, locations :+ loc, goalLocations, ownedAssets)
}
