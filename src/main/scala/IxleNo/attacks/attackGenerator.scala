/*
 * Builds attack trees for a scenario's goal and can write them as XML files. generate picks a path
 * by goal kind. For an asset goal, each model actor becomes an attacker, and its per-location
 * trees for each asset id are joined with attackTree.combineOr. For an action goal, the goal query
 * is resolved through the knowledge base, and for each attacker found, trees are nested by
 * substitution, applicable location and policy, required asset set and asset, with Or joining
 * siblings. Both paths set the shared scenario.attacker field before each attacker is analysed,
 * then write one file per attacker and a combined file if the scenario flags ask for them.
 */
package IxleNo.attacks

import IxleNo.attacks.attackTrees.{Empty, Node, Or, attackTree}
import IxleNo.scenario.{ActionGoal, AssetGoal, Scenario}

class attackGenerator(val scenario: Scenario) {

  def generate(): Unit = {
    // Only ActionGoal and AssetGoal are handled; any other goal makes generate throw.
    scenario.goal match {
      case x : ActionGoal => generateActionGoal(x)
      case y : AssetGoal => generateAssetGoal(y)
      case _ => throw new Exception("Unknown goal in scenario!")
    }
  }

  def generateAssetGoal(goal :AssetGoal): Unit = {
    println("=================================================")
    println(s"Asset goal: ${goal.asset}")
    println("=================================================")

    // Every actor key in the model is tried as an attacker, and ids are the knowledge-base ids for
    // the goal asset.
    val attackers = scenario.model.actors.keys.toList
    val ids : List[String] = scenario.knowledgeBase.getIds(goal.asset)

    val attackTrees : List[(Attacker, State, List[Node])] = attackers.map{attacker =>
      /** for each attacker **/
      println("=================================================")
      println("Analyse Attacker " + attacker)
      // The attacker is stored on the shared scenario before any tree is built, so later calls
      // that read scenario.attacker see the one being analysed.
      scenario.attacker = attacker
      /** generate an attacker object **/
      val attackerLocations = scenario.knowledgeBase.getLocations(attacker)
      val attackerAssets = scenario.knowledgeBase.availableItems(attacker)
      val attackerObj = new Attacker(attacker, List(attacker) , attackerLocations, List(), attackerAssets)

      val idAttackTrees : List[(Attacker, State, List[Node])] = ids.map{id =>
        /** for each id **/
        println("get id " + id)
        val locations : List[String] = scenario.knowledgeBase.getLocations(id)
        val locAttackTrees : List[(Attacker, State, List[Node])] = locations.map{loc =>
          println("  at " + loc)
          // createAttackTree returns a list of triples, and flatten merges those from all
          // locations into one list.
          AssetAttack.createAttackTree(scenario, attackerObj, scenario.model.artefacts(loc), scenario.model.asset(id))
        }.flatten
        // Only the head of the combined result is kept below, as the single node for this id.
        val locAT = attackTree.combineOr(scenario, attackerObj, locAttackTrees, "get " + id + " at some location")

        // moveIt is called once per location for its effects, and its Unit results are discarded.
        val moveitAttackTrees : List[Unit] = locations.map{ loc =>
          AssetAttack.moveIt(scenario, attackerObj, loc, scenario.model.asset(id))
        }

        List((attackerObj, new State(), List(locAT.head)))
      }.flatten
      val idAT = attackTree.combineOr(scenario, attackerObj, idAttackTrees, "attacker " + attacker + " get ids")

      if (scenario.individualATs) {
        val tree = new attackTree(idAT.head)
        // The file name is the model name with spaces turned into underscores, then "_", the
        // attacker and ".xml". For example, "My Model" and "eve" give "My_Model_eve.xml".
        tree.write(scenario.model.name.replace(" ", "_") + "_" + attacker + ".xml", scenario)
      }
      List((attackerObj, new State(), List(idAT.head)))
    }.flatten

    // The top-level join is made with a placeholder Attacker named "dummy".
    val resultAT = attackTree.combineOr(scenario, new Attacker("dummy"), attackTrees, "get ids")
    val result = new attackTree(resultAT.head)
    if (scenario.combinedATs) {
      result.write(scenario.model.name.replace(" ", "_") + "_combined.xml", scenario)
    }

  }

  def generateActionGoal(goal :ActionGoal): Unit ={

    /** get the query **/
    val (vars, query) = goal.toQuery()
    println("Goal Query " + query)

    /** use the knowledge base to resolve the goal **/
    val substitutions = scenario.knowledgeBase.resolveQuery(query)

    /** get the attackers resolved in the goal **/
    val attackers = substitutions.filter(_.contains(goal.attackerVar)).map(_(goal.attackerVar))

    val attackTrees = attackers.map{attacker =>
      /** for each attacker **/
      println("=================================================")
      println("Analyse Attacker " + attacker)

      scenario.attacker = attacker

      // Each substitution for this attacker becomes the list of values of the query variables, in the
      // order of vars.
      val requiredIdsSet : List[List[String]] = substitutions.filter(_.get(goal.attackerVar) == Some(attacker)).map{substitution =>
        vars.map(substitution(_))
      }

      val ats = requiredIdsSet.map{requiredIds =>
        /** for each set of required ids **/
        val requiredNames = requiredIds.map{scenario.model.artefacts(_).name}.toSet
        val (policyVar, locationVar, applicableAtSubstitutions) = scenario.knowledgeBase.applicableAt(goal, requiredNames)

        // An empty result raises an Error, which stops generation for every attacker.
        if (applicableAtSubstitutions.size == 0){
          throw new Error("  no applicable location.")
        }

        val ats = applicableAtSubstitutions.map{AAsubstitution =>

          val locationName = AAsubstitution(locationVar)

          val policyId = AAsubstitution(policyVar)

          val availableItems = scenario.knowledgeBase.availableItems(locationName)

          println("Target location " + locationName)
          println("Target policy " + policyId)
          println("Available items" + availableItems.foldLeft("")(_ + " " + _))

          val policy = scenario.model.policies(policyId)

          // This vars shadows the goal query's vars inside this closure.
          val (vars, policySubstitutions) = scenario.knowledgeBase.requiredAssets(policy)

          val requiredAssets : List[List[String]] = policySubstitutions.map{substitution =>
            vars.map(substitution(_))
          }.filter(list => !list.toSet.intersect(requiredIds.toSet).isEmpty) // todo: what to do if more than one asset is required and the required ids only is for one of them?

          println("required Assets " + requiredAssets)

          val reqats = requiredAssets.map{ reqIds =>

            val attackerLocations = scenario.knowledgeBase.getLocations(attacker)
            val attackerAssets = scenario.knowledgeBase.availableItems(attacker)
            // A new Attacker is built for each required-asset list instead of being shared between
            // lists.
            val attackerObj = new Attacker(attacker, List(attacker) , attackerLocations, List(), attackerAssets)

            println("required IDs " + reqIds)
            val ats : List[Node] = reqIds.map {reqass =>
              println("Attacker "+ attacker +" get " + reqass)
              ActionAttack.get(scenario, attackerObj, scenario.model.artefacts(reqass))
            }

            // Zero children give Empty, one child is returned as is after renaming, and more are
            // wrapped in Or. Each enclosing level below repeats this pattern.
            ats.size match {
              case 0 => new Empty
              case 1 =>
                ats.head.name = "Attacker " + attacker + "get items " + reqIds
                ats.head
              case _ =>
                new Or("Attacker " + attacker + "get items " + reqIds.foldLeft("")(_ + " " + _), ats.toSeq)
            }
          }

          reqats.size match {
            case 0 => new Empty
            case 1 => reqats.head
            case _ => new Or("get", reqats.toSeq)
          }

        }

        ats.size match {
          case 0 => new Empty
          case 1 => ats.head
          case _ => new Or("get", ats.toSeq)
        }
      }

      val at = ats.size match {
        case 0 => new Empty
        case 1 => ats.head
        case _ => new Or("Attacker " + attacker, ats.toSeq)
      }

      if(scenario.individualATs) {
        val tree = new attackTree(at)
        tree.write(scenario.model.name.replace(" ", "_") + "_" + attacker + ".xml", scenario)
      }

      at
    }

    // The per-attacker trees are joined the same way under an "attack" Or.
    val ats = attackTrees.size match {
      case 0 => new Empty
      case 1 => attackTrees.head
      case _ => new Or("attack", attackTrees.toSeq)
    }

    val result = new attackTree(ats)
    // The combined tree is always built, but it is written only when combinedATs is set.
    if (scenario.combinedATs){
      result.write(scenario.model.name.replace(" ", "_") + "_combined.xml", scenario)
    }
  }
}
