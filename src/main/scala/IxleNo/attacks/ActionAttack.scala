/*
 * Builds attack trees of And, Or and Leaf nodes showing how an agent in a Scenario can reach
 * places and obtain assets. generate is the entry point: it builds the acting agent from the
 * knowledge base and sends each target through createAttackTree to one of the goto…AndPerform
 * methods. Movement is handled by gotoLocation, where each location on a path can be gated by
 * policies. Obtaining assets is handled by get, getItem and getData, which follow the locatedAt
 * relation through containers and actors. At every level the same rule applies: no alternatives
 * give Empty, one is returned as is, and several are joined under an Or or an And.
 */
package IxleNo.attacks

import IxleNo.attacks.attackTrees.NodeLabel
import IxleNo.model.components._
import IxleNo.scenario.Scenario

/**
 * Holds no state of its own; every method only reads the scenario and prints trace lines to
 * standard output.
 */
object ActionAttack
{
  /**
   * The agent's goalLocations field is filled from availableItems, not from location data. One
   * subtree is built per target: two targets give Or("goto location", t1, t2), and an empty target
   * list gives Empty.
   */
  def generate(scenario: Scenario, attackerID: String, targetLocations: List[Artefact], targetAction: Action, targetAsset: Asset): attackTrees.Node = {
    println("generate")
    val attackerLocations: List[String] = scenario.knowledgeBase.getLocations(attackerID)
    val attackerAssets: List[String] = scenario.knowledgeBase.availableItems(attackerID)
    val attacker: Attacker = new Attacker(
      id = attackerID,
      ids = List(attackerID),
      locations = attackerLocations,
      goalLocations = attackerAssets)
    val ats = targetLocations.map(targetLocation => createAttackTree(scenario, attacker, targetLocation, targetAction, targetAsset))

    ats.size match {
      case 0 => new attackTrees.Empty
      case 1 => ats.head
      case _ => new attackTrees.Or("goto location", ats.toSeq: _*)
    }
  }

  /**
   * Only Location, AssetItem and Actor targets are handled. Any other artefact kind throws a
   * java.lang.Error, which a catch on Exception will not intercept.
   */
  def createAttackTree(scenario: Scenario, attacker: Attacker, targetLocation: Artefact, targetAction: Action, targetAsset: Asset): attackTrees.Node = {
    targetLocation match {
      case location: Location =>
        gotoLocationAndPerform(scenario, attacker, location, targetAction, targetAsset)
      case item: AssetItem =>
        gotoItemAndPerform(scenario, attacker, item, targetAction, targetAsset)
      case actor: Actor =>
        gotoActorAndPerform(scenario, attacker, actor, targetAction, targetAsset)
      case _ => throw new Error(s"Unknown location type for ${targetLocation.id}")
    }
  }

  /**
   * The result is And(reach the location, meet its in-enabling policies). The second child can be
   * Empty when no policy applies, and it is still attached.
   */
  def gotoLocationAndPerform(scenario: Scenario, attacker: Attacker, targetLocation: Location, targetAction: Action, targetAsset: Asset): attackTrees.Node = {
    println(s"GLP ${attacker.getId} ${targetLocation.id} ${targetAsset.id}")
    val gotoAT = gotoLocation(scenario, attacker, targetLocation)

    val inAT = {
      val policies = scenario.knowledgeBase.getPoliciesAtEnablingIn(targetLocation)
      // toQuery yields a (vars, query, predicates) triple; only the variables and the query are
      // used here.
      val varsAndQueries = policies.map(policy => scenario.model.policies(policy).toQuery)
      val ats = varsAndQueries.map({ case (vars, query, _) =>
        val result = scenario.knowledgeBase.resolveQuery(query)
        // Each substitution binds the policy variables to asset ids, and every bound asset must be
        // obtained, hence the And.
        val ats = result.map(substitution => {
          val requiredIds = vars.map(substitution(_))
          val ats = requiredIds.map(assetId => get(scenario, attacker, scenario.model.asset(assetId)))
          ats.size match {
            case 0 => new attackTrees.Empty
            case 1 => ats.head
            case _ => new attackTrees.And("get assets", ats: _*)
          }
        })
        // Several substitutions for one policy are also joined under And here, whereas
        // gotoLocation joins them under Or.
        ats.size match {
          case 0 => new attackTrees.Empty
          case 1 => ats.head
          case _ => new attackTrees.And("get assets", ats.toSeq: _*)
        }
      })
      ats.size match {
        case 0 => new attackTrees.Empty
        case 1 => ats.head
        case _ => new attackTrees.And("get assets", ats.toSeq: _*)
      }
    }

    new attackTrees.And("goto and get", gotoAT, inAT)
  }

  /**
   * For each place holding the item, the search restarts with a fresh In action, and the item
   * becomes the asset to obtain. The containing location becomes the new target, so the item's
   * container is what must be entered.
   */
  def gotoItemAndPerform(scenario: Scenario, attacker: Attacker, targetLocation: AssetItem, targetAction: Action, targetAsset: Asset): attackTrees.Node = {
    println(s"GIP ${attacker.getId} ${targetLocation.id} ${targetAsset.id}")
    val itemLocations = scenario.model.locatedAt(targetLocation.id)
    val ats = itemLocations.map(locationId => createAttackTree(scenario, attacker, scenario.model.location(locationId), new In, targetLocation))
    if (ats.size > 1) new attackTrees.Or(s"get Asset ${targetAsset.id}", ats.toSeq: _*) else ats.headOption.getOrElse(new attackTrees.Empty)
  }

  def gotoActorAndPerform(scenario: Scenario, attacker: Attacker, targetActor: Actor, targetAction: Action, targetAsset: Asset): attackTrees.Node = {
    println(s"GAP ${attacker.getId} ${targetActor.id} ${targetAsset.id}")
    val actorLocations = scenario.model.locatedAt(targetActor.id)
    val ats = actorLocations.map(locationId => {
      val gotoAT = gotoLocation(scenario, attacker, scenario.model.location(locationId))
      // This Or is built with no children.
      val makeAT = new attackTrees.Or(s"social engineer")
      new attackTrees.And(s"get ${targetAsset.id} from ${targetActor.id}", gotoAT, makeAT)
    })
    if (ats.size > 1) new attackTrees.Or(s"get Asset ${targetAsset.id}", ats.toSeq: _*) else ats.headOption.getOrElse(new attackTrees.Empty)
  }

  /**
   * Dispatches on the artefact kind: data goes to getData and items go to getItem. Any other kind
   * throws.
   */
  def get(scenario: Scenario, attacker: Attacker, targetArtefact: Artefact): attackTrees.Node = {
    println(s"get ${targetArtefact.id}")
    val at = targetArtefact match {
      case asset: AssetData => getData(scenario, attacker, asset)
      case asset: AssetItem => getItem(scenario, attacker, asset)
      case _ => throw new Error(s"impossible location ${targetArtefact.id}")
    }
    // Indirect routes are added only for the scenario's designated agent. The nested get runs with
    // the other actor's id, so this check fails there and the branching stops after one level.
    if (attacker.getId == scenario.attacker) {

      // Excludes the entry whose id equals the current agent's id, so an actor is never asked to
      // fetch for itself.
      val ats = scenario.model.actors.filter(_._1 != attacker.getId).map({
        case (victimID: String, victim: Actor) =>

          val SEgoto = gotoActor(scenario, attacker, victim) //Make the actor go to the desired position
          // The helper actor starts from its own locations and items as recorded in the knowledge
          // base, not from those of the current agent.
          val attackerLocations: List[String] = scenario.knowledgeBase.getLocations(victimID)
          val attackerAssets: List[String] = scenario.knowledgeBase.availableItems(victimID)
          val SEattacker = new Attacker(
            id = victimID,
            ids = List(victimID),
            locations = attackerLocations,
            goalLocations = attackerAssets)

          val SEget1 = get(scenario, SEattacker, targetArtefact) //Make the new attacker get the item
          new attackTrees.And(s"make $victimID get ${targetArtefact.id}", SEgoto, SEget1)
      })

      val SEat = ats.size match{
        case 0 => new attackTrees.Empty
        case 1 => ats.head
        case _ => new attackTrees.Or("make somebody get it", ats.toSeq: _*)
      }

      // Gives the direct route or the indirect one; SEat may be Empty when no other actors exist.
      new attackTrees.Or("to get or not to get", at, SEat)
    } else at
  }

  /**
   * Each place holding the item yields one alternative. A Location or an Actor must be reached and
   * then the item taken. A containing AssetItem is first obtained recursively, and then the item
   * is extracted from it. Example: key k inside box b, with b in room R, gives
   * And(And(gotoLocation(R), in b at R), in k at b).
   */
  def getItem(scenario: Scenario, attacker: Attacker, item: AssetItem): attackTrees.Node = {
    println(s"get Item ${item.id}")
    val locations: List[Artefact] = scenario.model.locatedAt(item.id).map(scenario.model.artefacts)
    val ats = locations.map(location => {
      location match {
        case location: Location =>
          println(s"get at location ${location.id}")
          val gotoATS = gotoLocation(scenario, attacker, location)
          val leaf = new attackTrees.Leaf(NodeLabel.label_in(scenario, attacker, item, location))
          new attackTrees.And("test", gotoATS, leaf)
        case location: Actor =>
          println(s"get at actor ${location.id}")
          val gotoATS = gotoActor(scenario, attacker, location)
          val leaf = new attackTrees.Leaf(NodeLabel.label_in(scenario, attacker, item, location))
          new attackTrees.And("test", gotoATS, leaf)
        case location: AssetItem =>
          println(s"get at item ${location.id}")
          val getContainerATS = getItem(scenario, attacker, location)
          val getItemATS = new attackTrees.Leaf(NodeLabel.label_in(scenario, attacker, item, location))
          new attackTrees.And(s"get item ${location.id} and extract item ${item.id}", getContainerATS, getItemATS)
        // An item found at any other kind of artefact throws.
        case _ => throw new Error("impossible location of data")
      }
    })
    ats.size match {
      case 0 => new attackTrees.Empty
      case 1 => ats.head
      case _ => new attackTrees.Or(s"get ${item.id}", ats.toSeq: _*)
    }
  }

  /**
   * Data can sit with an Actor or inside an AssetItem. Data located directly at a Location falls
   * to the default case and throws.
   */
  def getData(scenario: Scenario, attacker: Attacker, data: AssetData): attackTrees.Node = {
    println(s"get Data ${data.id}")
    val locations: List[Artefact] = scenario.model.locatedAt(data.id).map(scenario.model.artefacts)
    val ats = locations.map(location => {
      location match {
        case location: Actor =>
          println(s"get at actor ${location.id}")
          val gotoATS = gotoActor(scenario, attacker, location)
          val leaf = new attackTrees.Leaf(NodeLabel.label_in(scenario, attacker, data, location))
          new attackTrees.And(s"get data ${data.id} at actor ${location.id}", gotoATS, leaf)
        case location: AssetItem =>
          println(s"get at item ${location.id}")
          val getItemATS = getItem(scenario, attacker, location)
          val getDataATS = new attackTrees.Leaf(NodeLabel.label_in(scenario, attacker, data, location))
          new attackTrees.And(s"get item ${location.id} and extract data ${data.id}", getItemATS, getDataATS)
        case _ => throw new Error("impossible location of data")
      }
    })
    ats.size match {
      case 0 => new attackTrees.Empty
      case 1 => ats.head
      case _ => new attackTrees.Or(s"get ${data.id}", ats.toSeq: _*)
    }
  }

  /**
   * Routes each target kind to its goto method and throws for any other kind.
   */
  def goto(scenario: Scenario, attacker: Attacker, targetArtefact: Artefact): attackTrees.Node = {
    println(s"goto ${targetArtefact.id}")
    targetArtefact match {
      case location: Location => gotoLocation(scenario, attacker, location)
      case item: AssetItem => gotoItem(scenario, attacker, item)
      case actor: Actor => gotoActor(scenario, attacker, actor)
      case _ => throw new Error(s"impossible location ${targetArtefact.id}")
    }
  }

  /**
   * Reaching an item means reaching any place that holds it, recursively through containers, so
   * the alternatives are joined under Or.
   */
  def gotoItem(scenario: Scenario, attacker: Attacker, targetItem: AssetItem): attackTrees.Node = {
    println(s"goto item ${targetItem.id}")
    val itemLocations: List[Artefact] = scenario.model.locatedAt(targetItem.id).map(id => scenario.model.artefacts(id))
    val ats = itemLocations.map(itemLocation => goto(scenario, attacker, itemLocation))

    ats.size match {
      case 0 => new attackTrees.Empty
      case 1 => ats.head
      case _ => new attackTrees.Or(s"goto ${targetItem.id}", ats.toSeq: _*)
    }
  }

  /**
   * Works like gotoItem but starts from where the actor is located.
   */
  def gotoActor(scenario: Scenario, attacker: Attacker, targetActor: Actor): attackTrees.Node = {
    println(s"goto actor ${targetActor.id}")
    val actorLocations = scenario.model.locatedAt(targetActor.id).map(id => scenario.model.artefacts(id))
    val ats = actorLocations.map(actorLocation => goto(scenario, attacker, actorLocation))

    ats.size match {
      case 0 => new attackTrees.Empty
      case 1 => ats.head
      case _ => new attackTrees.Or(s"goto ${targetActor.id}", ats.toSeq: _*)
    }
  }

  /**
   * Builds an Or over paths, and for each path an And over the locations that impose requirements.
   * Example: a path [A, B] where only B has one policy needing key k gives And(Or(get(k), force
   * B), move B).
   */
  def gotoLocation(scenario: Scenario, attacker: Attacker, targetLocation: Location): attackTrees.Node = {
    println(s"goto location ${targetLocation.id}")
    // Only the first recorded location is used as the start; an empty location list makes head
    // throw NoSuchElementException.
    val paths = scenario.model.findPath(attacker.getLocations.head, targetLocation.id)
    val ats: List[attackTrees.Node] = paths.map(path => {
      val ats: List[attackTrees.Node] = path.map(location => {
        val policies = scenario.knowledgeBase.getPoliciesAtEnablingMove(scenario.model.location(location))
        val varsAndQueries = policies.map(policy => scenario.model.policies(policy).toQuery)
        val ats = varsAndQueries.map({ case (vars, query, predicates) =>
          val result = scenario.knowledgeBase.resolveQuery(query)
          result.map(substitution => {
            val requiredIds = vars.map(substitution(_))
            // Each alternative needs every bound asset plus one fulfil leaf per policy predicate.
            val ats: List[attackTrees.Node] = requiredIds.map({ assetId => get(scenario, attacker, scenario.model.asset(assetId)) }) ::: predicates.map({ case (pred, args) => new attackTrees.Leaf(NodeLabel.label_fulfill(scenario, attacker, s"$pred $args")) })
            ats.size match {
              case 0 => new attackTrees.Empty
              // Each requirement set can be met, or bypassed by a force leaf for that location.
              case 1 => new attackTrees.Or("test", ats.head, new attackTrees.Leaf(NodeLabel.label_force(scenario, attacker, scenario.model.location(location))))
              case _ => new attackTrees.Or("test", new attackTrees.And("get assets", ats: _*), new attackTrees.Leaf(NodeLabel.label_force(scenario, attacker, scenario.model.location(location))))
            }
          }).filter({
            case _: attackTrees.Empty => false
            case _ => true
          }) match { //every accumulated asset
            case List() => new attackTrees.Empty
            case List(x) => x
            case l: List[attackTrees.Node] => new attackTrees.Or("get assets", l.toSeq: _*)
          }
        }).filter({
          case _: attackTrees.Empty => false
          case _ => true
        })
        // A location left with no requirements yields Empty and is removed below, so it adds no
        // move leaf to the path.
        ats.size match {
          case 0 => new attackTrees.Empty
          case 1 => new attackTrees.And(s"test", ats.head, new attackTrees.Leaf(NodeLabel.label_move(scenario, attacker, scenario.model.location(location))))
          case _ => new attackTrees.And(s"test", new attackTrees.Or("get all assets", ats.toSeq: _*), new attackTrees.Leaf(NodeLabel.label_move(scenario, attacker, scenario.model.location(location))))
        }
      }).filter({
        case _: attackTrees.Empty => false
        case _ => true
      }) //every location in one path
      ats.size match {
        case 0 => new attackTrees.Empty
        case 1 => ats.head
        case _ => new attackTrees.And("get all items", ats.toSeq: _*)
      }
    }).filter({
      case _: attackTrees.Empty => false
      case _ => true
    }) //every path
    ats.size match {
      case 0 => new attackTrees.Empty
      case 1 => ats.head
      case _ => new attackTrees.Or(s"goto location ${targetLocation.id}", ats.toSeq: _*)
    }
  }
}
