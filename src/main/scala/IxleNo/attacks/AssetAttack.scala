/*
 * Builds attack trees for how an agent could reach an artefact and obtain an asset, by dispatching
 * on the runtime kind of each artefact and recursing through where things are located. Containers
 * come from scenario.model.locatedAt, and knowledge-base policies become queries. Each query
 * substitution names the ids the agent must hold, and each of those ids is obtained through a
 * recursive get. Sub-results travel as (agent, State, node list) triples and are merged by
 * attackTree.combineAnd/combineOr into And/Or nodes, with NodeLabel leaves for the final step.
 * scenario.allowSingleChildren decides whether a lone child is wrapped in an And or returned bare,
 * and every step prints a trace line to stdout.
 */
package IxleNo.attacks

import IxleNo.attacks.attackTrees.{And, Leaf, Node, NodeLabel, Or,attackTree}
import IxleNo.model.knowledgeBase
import IxleNo.model.components.{Actor, Artefact, AssetItem, Asset, AssetData, Location}
import IxleNo.scenario.Scenario

/**
 * Every method here returns a List of (Attacker, State, List[Node]) triples, and each triple built
 * in this object carries a freshly constructed State.
 */
object AssetAttack{

   /**
    * Entry point that picks the strategy from the runtime type of targetLocation. A Location is
    * entered, an AssetItem is taken from its own containers, and an Actor is reached through its
    * locations. Each branch then adds a leaf for obtaining targetAsset there.
    */
   def createAttackTree(scenario: Scenario, 
                        attacker: Attacker, 
                        targetLocation: Artefact, 
                        targetAsset: Asset
                        ): List[(Attacker,State,List[Node])]  ={
        // Trace output on stdout; the recursive calls below print one such line per visited step,
        // so deep models produce long logs.
        println("CAT attacker "+attacker.getId +" targetLoc "+ targetLocation.id+" targetAsset "+targetAsset.id)
        targetLocation match {
            case location: Location    => 
                    gotoLocationAndPerform(scenario,attacker,location,targetAsset)
            case item: AssetItem => 
                    gotoItemAndPerform(scenario,attacker,item,targetAsset)
            case actor: Actor    => 
                    gotoActorAndPerform(scenario,attacker,actor,targetAsset)
            // Any other Artefact subtype, such as AssetData, cannot act as a place and aborts the
            // whole tree build with java.lang.Error.
            case _ => throw new Error("Unknown location type for "+targetLocation.id)
        }
    }

    // Looks up processes contained in the named location that take part in an action with argument
    // '2'. For each such process it resolves the policies at that location matching the second
    // query, and turns each policy into its query triple.
    def moveIt(scenario: Scenario, attacker: Attacker, location: String, targetAsset: Asset ): Unit ={
        println("MOVEIT attacker "+attacker.getId +" targetAsset "+ targetAsset.id)
        // The values built in the loops below are not used after this method returns, since it
        // returns Unit.
        val procVar =knowledgeBase.nextTmpVar
        val actVar = knowledgeBase.nextTmpVar
        // The location id is spliced between single quotes and the fresh names are prefixed with
        // '?', so an id containing a quote changes the query text itself.
        val processQuery =  
            "?-contains('"+location+"',?"+procVar+") and isProcess(?"+procVar+") and "+
                "isInAction(?"+procVar+",?"+actVar+") and hasArgs(?"+procVar+",?"+actVar+",'2').\n"         
        val processResult = scenario.knowledgeBase.resolveQuery(processQuery)  
        // The policy query below does not use processSubstitution, so the same policy lookup is
        // repeated once per matching process.
        processResult.map{ processSubstitution => 
            val polVar = knowledgeBase.nextTmpVar
            val policyQuery = "?-contains('"+location+"',?"+polVar+") and isPolicy(?"+polVar+") and +enables(?"+polVar+",'Out')."
            val policyResult = scenario.knowledgeBase.resolveQuery(policyQuery)
            policyResult.map{ policySubstitution =>
                // The substitution is applied as a function from variable name to bound id, and
                // that id selects the policy from scenario.model.policies.
                val policy =   scenario.model.policies(policySubstitution(polVar))  
                policy.toQuery()
            }
        }
    }

    // Produces one triple whose tree is an And of three parts: reaching the location, meeting any
    // of its enabling-in policies, and a final label_in leaf for taking targetAsset at the
    // location.
    def gotoLocationAndPerform( scenario: Scenario,
                                attacker: Attacker,
                                targetLocation: Location,
                                targetAsset: Asset
                                ): List[(Attacker,State,List[Node])]  ={
        println("attacker "+attacker.getId +" goto loc "+ targetLocation.id+" get "+targetAsset.id)

        //get attack tree of entering the location        
        val gotoATs = gotoLocation(scenario,attacker,targetLocation)
            val gotoAT= attackTree.combineAnd(scenario,attacker, gotoATs,"goto "+targetLocation.id)
        //get each policy query at targetlocation and run them as queries to get possible substitutions for attacker    
        val policies = scenario.knowledgeBase.getPoliciesAtEnablingIn(targetLocation)

        // toQuery yields (variables, query text, predicates); only the first two are used in this
        // method, so the predicates of enabling-in policies add no leaves here.
        val varsAndQueries = policies.map{policyId => 
                                val policy = scenario.model.policies(policyId)
                                policy.toQuery()}        
        // Per policy, each query substitution is one alternative, and within a substitution every
        // required id must be obtained, giving an Or of Ands.
        val ats = varsAndQueries.map{case (vars , query , predicates) =>

            val result = scenario.knowledgeBase.resolveQuery(query)
            val queryats = result.map{substitution =>
                //get ids required to be fulfilled by the substitution of the query
                val requiredIds = vars . map(substitution)
                val substitutionats = 
                    requiredIds.map{ id => get( scenario, 
                                                attacker,   
                                                scenario.model.asset(id) ) }.flatten
                  (attacker,
                  new State(),
                  attackTree.combineAnd( scenario, 
                                        attacker, 
                                        substitutionats,
                                        "get all required ids "+requiredIds.foldLeft("")(_+" "+_)))
            }
            (attacker,
            new State(),
            attackTree.combineOr(scenario, attacker, queryats,"get ids for some policy"))
        }
        // Different policies are alternatives, so meeting any single one is enough.
        val policiesAT = attackTree.combineOr(scenario, attacker, ats,"get all required ids for any policy")
        
        //a single leaf when there is nothing to combine
        val getAT = 
                // Example: the agent is already inside and the location has no enabling-in
                // policies, so 0+0==0; with single children disallowed the result is just the
                // label_in leaf, otherwise an And whose only child is that leaf.
                if (gotoAT.length+policiesAT.length==0 && ! scenario.allowSingleChildren){
                    List(Leaf(  NodeLabel. label_in(scenario, 
                                                    attacker, 
                                                    targetAsset, 
                                                    targetLocation)))
                }else{
                    // The label_in leaf is appended last, after the route and policy subtrees.
                    List(And(   "goto "+targetLocation.id+" and get "+targetAsset.id,
                                (gotoAT ::: policiesAT) :+
                                Leaf(   NodeLabel. label_in(scenario, 
                                                            attacker, 
                                                            targetAsset, 
                                                            targetLocation))))}
        // Always exactly one triple, so callers that take head of the result get the whole tree.
        List((  attacker,
                new State(),
                getAT))
    }    

    // Treats the item itself as the asset to be taken at each of its containers, via
    // createAttackTree, and only then adds a leaf for taking targetAsset from the item. A
    // container that is itself an AssetItem re-enters this method, so nested items unwind outward
    // until a Location or Actor is reached.
    def gotoItemAndPerform( scenario: Scenario,
                            attacker: Attacker,
                            targetLocation: AssetItem,
                            targetAsset: Asset
                            ): List[(Attacker,State,List[Node])]  ={
        println("attacker "+attacker.getId +" goto item "+ targetLocation.id+" get "+targetAsset.id)
        // locatedAt may return several containers; each one yields an alternative tree.
        val itemLocations = scenario.model.locatedAt(targetLocation.id)   
        val ats = itemLocations.map{ x =>
            // Here the item is passed as the asset, so each container tree ends in a label_in leaf
            // for the item at that container.
            createAttackTree(   scenario,
                                attacker,
                                scenario.model.artefacts(x),
                                targetLocation)
        }.toList.flatten
        // Any container works, so the per-container trees are combined with Or.
        val getAT = attackTree.combineOr(scenario,
                                         attacker,
                                         ats,
                                        "get  "+targetLocation.id)  
        // The outer And has the Or over containers first and the leaf for targetAsset inside the
        // item last.
        List((attacker,
              new State(),
              List(And( "get item "+targetLocation.id+" get "+targetAsset.id,
              getAT :+
                Leaf(   NodeLabel.label_in( scenario,
                                            attacker,
                                            targetAsset,
                                            targetLocation) )))))
     }   
    // Reaching an actor means entering one of the places where it is located. Each such place
    // becomes an And of the route there and a label_in leaf for taking targetAsset from the actor,
    // and the places are alternatives under an Or.
    def gotoActorAndPerform(    scenario: Scenario,
                                attacker: Attacker,
                                targetActor: Actor,
                                targetAsset: Asset): List[(Attacker,State,List[Node])]  ={

        println("attacker "+attacker.getId +" goto actor "+ targetActor.id+" get "+targetAsset.id)
        //find attacktrees to move to targetLocation
        val actorLocations = scenario.model.locatedAt(targetActor.id)
        val ats = actorLocations.map{locationId =>
            // Every container id of the actor is looked up through model.location, so this path
            // expects all of an actor's containers to be Locations.
            val gotoATS = gotoLocation( scenario,
                                        attacker,
                                        scenario.model.location(locationId))
            val gotoAT =attackTree.combineOr(scenario,
                                             attacker,
                                             gotoATS,
                                             "goto actor "+targetActor.id)
             // The same leaf is rebuilt for every location; only the route before it differs.
             val makeAT =
                Leaf(NodeLabel.label_in(scenario, attacker, targetAsset, targetActor))
            (attacker,
             new State(),
             List(And("goto "+targetActor.id+" and get "+targetAsset.id,
                      gotoAT :+ makeAT)))

        }            
        // The per-location And nodes become alternatives.
        val getAT = attackTree.combineOr(scenario,
                                         attacker,
                                         ats,
                                         "get asset "+targetAsset.id)
        List((attacker,
              new State(),
              getAT))
    }

    
    /**
     * Check if attacker can get targetArtefact
     */
    def get(    scenario: Scenario,
                attacker: Attacker,
                targetArtefact: Artefact
                ): List[(Attacker,State,List[Node])]  ={
        // Trace line for each get, including the nested gets made for other actors and for policy
        // ids.
        println("attacker "+attacker.getId +" get "+targetArtefact.id)

        //locate artefact and find attacktrees to get it
        val at = 
            // Only data and items can be obtained; passing a Location or Actor aborts with Error.
            targetArtefact match {
              case data : AssetData =>  
                getData( scenario, 
                         attacker, 
                         data)
              case item: AssetItem    => 
                getItem( scenario, 
                         attacker, 
                         item)
              case _ => 
                throw new Error("impossible location "+targetArtefact.id)}

        // Extra alternatives apply only when the agent is the scenario's main one and several
        // agents are allowed: for every other actor, reach that actor and have it obtain the
        // artefact itself.
        if (attacker.getId==scenario.attacker && !scenario.singleAttacker){
            val ats =
            // The filter drops the main agent, so every victimID differs from scenario.attacker
            // and the nested get below skips this branch, which keeps this expansion to one level.
            scenario.model.actors.filter(_ ._1!= attacker.getId).map{case (victimID: String, actor: Actor) =>
            
            //get actor attackTree
                val SEgoto = 
                        gotoActor(  scenario,
                                    attacker, 
                                    actor)
            //make new state actor and let it try to get the asset recursively
                 val  attackerLocations = scenario.knowledgeBase.getLocations(victimID)
                val  attackerAssets = scenario.knowledgeBase.availableItems(victimID)
                // The substitute agent starts from the knowledge base's view of that actor's
                // locations and available items.
                val SEattacker = new Attacker(victimID,List(victimID),attackerLocations,List(),attackerAssets)
                // Recursive get as the other actor; its trees may in turn route through
                // gotoLocation and policy gets.
                val SEget1 = get(scenario,SEattacker,targetArtefact)
                val SEgotoAT = attackTree.combineAnd(scenario,SEattacker,SEgoto,"goto actor "+actor.id)
                val SEget1AT = attackTree.combineAnd(scenario,SEattacker,SEget1,"get "+targetArtefact.id)
                // An actor for which neither reaching nor obtaining yields nodes contributes an
                // empty list, which adds no alternative to the Or.
                if ((SEgotoAT++SEget1AT).length==0) (attacker,new State(),List())
                else{
                    (attacker,
                    new State(), 
                    List(And("make "+victimID+" get "+targetArtefact.id,
                    SEgotoAT ++ SEget1AT)))
                }}
            val getAT = 
                attackTree.combineOr(scenario,attacker,ats,"make some actor get "+targetArtefact.id)
                
            // getData and getItem each return one triple, so at.head holds the whole direct tree.
            // The outer Or puts the routes through other actors before it.
            List((attacker,
                  new State(),
                  List(Or("get "+targetArtefact.id,
                          getAT ++  at.head._3 ))))
        }else  at
    }

    // Obtaining an item means reaching one of its containers and taking it there. Containers equal
    // to the agent itself are filtered out, and each remaining container gives one alternative
    // under an Or.
    def getItem( scenario: Scenario,
                 attacker: Attacker,
                 item: AssetItem
                 ):  List[(Attacker,State,List[Node])]  ={

        println("attacker "+attacker.getId +" get item "+ item.id)
        //get location attacktree of location and get attackTree to get it
        val locations = scenario.model.locatedAt(item.id).map{x => 
            scenario.model.artefacts(x)}
        val ats = locations.filter(_.id!=attacker.getId).map{location =>
            location match {
                case location : Location => 
                        println("attacker "+attacker.getId +" get item "+ item.id+" at location "+location.id)
                        val gotoATS = gotoLocation(scenario,
                                                   attacker, 
                                                   location)
                        // The route subtrees are And-combined and the label_in leaf is appended,
                        // so gotoAT always has at least one node.
                        val gotoAT = attackTree.combineAnd(scenario,
                                                           attacker,
                                                           gotoATS ,
                                                           "attacker "+attacker.getId+" goto location "+location.id) :+
                                                            Leaf(NodeLabel.label_in(scenario,
                                                                                       attacker,
                                                                                       item,
                                                                                       location))
                (attacker, new State(), 
                        if (gotoAT.length==1 && ! scenario.allowSingleChildren) gotoAT
                        else    List(And("goto location "+location.id+" and get item "+item.id,gotoAT)))
 
                case location : Actor =>
                        println("attacker "+attacker.getId +" get item "+ item.id+" at actor "+location.id)
                        // For an actor container, the route goes through the actor's own
                        // containers via gotoActor.
                        val gotoATS = gotoActor(scenario,
                                                attacker, 
                                                location)
                        val gotoAT = attackTree.combineAnd(scenario,
                                                           attacker,
                                                           gotoATS ,
                                                           "attacker "+attacker.getId+" goto actor "+location.id) :+
                                                            Leaf(NodeLabel.label_in(scenario,
                                                                                       attacker,
                                                                                       item,
                                                                                       location))

                (attacker, new State(), 
                        if (gotoAT.length==1 && ! scenario.allowSingleChildren) gotoAT
                        else    List(And("goto actor "+location.id+" and get item "+item.id,gotoAT)))
          
                
                case location : AssetItem =>
                        println("attacker "+attacker.getId +" get item "+ item.id+" at item "+location.id)
                        // An item inside another item recurses on the container; this only ends if
                        // item containment has no cycles.
                        val getContainerATS = getItem( scenario,
                                                       attacker,
                                                       location)
                        //if recursion fails, don't try to find alternative attackTrees to get the item 
                        //if recursion succeeds attacker can get item
                        val getItemATS = Leaf(NodeLabel.label_in(scenario,
                                                                 attacker,
                                                                 item,
                                                                 location))
                        // Unlike the Location and Actor cases, this branch always wraps its result
                        // in an And, even when only the leaf is present.
                        val getContainerAT = attackTree.combineAnd( scenario,
                                                                    attacker,
                                                                    getContainerATS ,
                                                                    "attacker "+attacker.getId+" goto item "+location.id  )
                (attacker,
                 new State(),
                 List(And("get item "+location.id+" and extract item "+item.id,
                          getContainerAT :+ getItemATS)))
                // Containers of any other kind abort the build with Error.
                case _ => throw new Error("impossible location of data")}}
        // Alternatives across all containers of the item.
        val getAT = attackTree.combineOr(scenario,
                                         attacker,
                                         ats,
                                         "attacker "+attacker.getId+" get item "+item.id)
        List((attacker,
          new State(), 
          getAT))
    }

    // Same scheme as getItem but for data. Data may sit at an Actor or inside an AssetItem; data
    // located directly at a Location falls through to the error case.
    def getData(scenario: Scenario, attacker: Attacker, data: AssetData
                    ): List[(Attacker,State,List[Node])]  ={
        println("attacker "+attacker.getId +" get data "+ data.id)
        //get location attacktree of location and get attackTree to get it
        val locations = scenario.model.locatedAt(data.id).map{x => 
            scenario.model.artefacts(x)}
        // As in getItem, a container equal to the agent's own id is skipped.
        val ats = locations.filter(_.id!=attacker.getId).map{location =>
            location match {
                
                 case location : Actor =>
                        println("attacker "+attacker.getId +" get data "+data.id+" at actor "+location.id)

                        val gotoATS = gotoActor(scenario,
                                                attacker, 
                                                location)
                        // The leaf for reading the data at the actor is appended after the route
                        // to that actor.
                        val gotoAT = attackTree.combineAnd(scenario,
                                                           attacker,
                                                           gotoATS,
                                                           "attacker "+attacker.getId+" goto actor "+location.id) :+ 
                                                            Leaf(NodeLabel.label_in(scenario,
                                                                                    attacker,
                                                                                    data,
                                                                                    location))
                (attacker, new State(),
                        if (gotoAT.length==1 && ! scenario.allowSingleChildren) gotoAT
                        else    List(And("get data "+data.id +" at actor "+location.id,gotoAT)))
                case location : AssetItem =>
                        println("attacker "+attacker.getId +" get data "+data.id+" at item "+location.id)
                        // Data inside an item requires obtaining that item first, through
                        // getItem's own container search.
                        val getItemATS = getItem(scenario,
                                              attacker, 
                                              location)
                        //if recursion fails, don't try to find alternative attackTrees to get the item 
                        //if recursion succeeds attacker can get item
                        val getAT = attackTree.combineAnd(scenario,
                                                          attacker,
                                                          getItemATS ,
                                                          "attacker "+attacker.getId+" goto actor "+location.id  ) :+
                                    Leaf(NodeLabel.label_in(scenario,
                                                            attacker,
                                                            data,
                                                            location))
                (attacker,
                 new State(),
                 List(And("get item "+location.id+" and extract data "+data.id,getAT)))
                case _ => throw new Error("impossible location of data")}}
        // Any container suffices, so the per-container trees are Or-combined.
        val getAT = attackTree.combineOr(scenario,
                                         attacker,
                                         ats,
                                         "attacker "+attacker.getId+" get data "+data.id)
        List((attacker,
              new State(), 
              getAT))
    }

    // Dispatches a bare move, with no take step, on the runtime type of the target; Data or other
    // kinds abort with Error.
    def goto(scenario: Scenario, attacker: Attacker, targetArtefact: Artefact
                            ): List[(Attacker,State,List[Node])]  ={
        println("attacker "+attacker.getId +" goto "+ targetArtefact.id)
        targetArtefact match {
            case location: Location    => gotoLocation(scenario,attacker,location)
            case item: AssetItem => gotoItem(scenario,attacker,item)
            case actor: Actor    => gotoActor(scenario,attacker,actor)
            case _ => throw new Error("impossible location "+targetArtefact.id)
        }  
    }

    // Reaching an item means reaching any of its containers; no leaf is added for the item itself.
    def gotoItem(scenario: Scenario, attacker: Attacker, targetItem: AssetItem
                              ): List[(Attacker,State,List[Node])]  ={
        println("attacker "+attacker.getId +" goto item "+targetItem.id)
        val itemLocations = scenario.model.locatedAt(targetItem.id).map{x => 
            scenario.model.artefacts(x)}                            
        // goto may recurse into gotoItem or gotoActor, so chains of containers are followed until
        // Locations are reached.
        val ats = itemLocations.map{itemLocation => 
                goto(scenario, attacker, itemLocation)
            }.toList.flatten      
        val getAT =
            attackTree.combineOr(scenario,
                                 attacker,
                                 ats,
                                 "attacker "+attacker.getId+" goto location of item "+targetItem.id)
        List((attacker, new State(), getAT))
    }

    // Reaching an actor means reaching any of its containers, which may be Locations, items or
    // other actors.
    def gotoActor(scenario: Scenario, attacker: Attacker, targetActor: Actor
                              ): List[(Attacker,State,List[Node])]  ={
        println("attacker "+attacker.getId +" goto actor "+targetActor.id)
        val actorLocations = scenario.model.locatedAt(targetActor.id).map{x => 
            scenario.model.artefacts(x)}                            
        val ats = actorLocations.map{actorLocation =>        
                goto(scenario, attacker, actorLocation) }.toList.flatten
        val getAT = 
            attackTree.combineOr(scenario,
                                 attacker,
                                 ats,
                             "attacker "+attacker.getId+" goto location of actor "+targetActor.id)
        List((attacker, new State(), getAT))
    }
            

    // Route finding. For each path from any current location of the agent, every location on the
    // path must either have a move policy whose ids the agent already holds, or else be entered by
    // obtaining a policy's ids or by force. Paths are alternatives.
    def gotoLocation(scenario: Scenario, attacker: Attacker, targetLocation: Location
                              ): List[(Attacker,State,List[Node])]  ={
        println("attacker "+attacker.getId +" goto location "+ targetLocation.id)

        // Returning no nodes here also covers a nested request for a location already recorded as
        // a goal.
        if (attacker.isAt(targetLocation.id) || attacker.wantsToBe(targetLocation.id)) List()
        else{
            // newAttacker carries the target as a goal and is the agent passed into the nested
            // gets below.
            val newAttacker = attacker.newGoalLocation(targetLocation.id)
            // findPath may return several paths per starting location, and all are kept as
            // alternatives.
            val paths = newAttacker.getLocations.map{loc =>
                scenario.model.findPath(loc,targetLocation.id)}.flatten
            val ats = paths.map{ path =>
                println ("  check path" + path.foldLeft("")(_+" "+_) )
                val pathAts =
                path.map{ locationID =>
                    println("    at "+locationID)
                    // Only policies that enable moving at this location count.
                    val policies = scenario.knowledgeBase.getPoliciesAtEnablingMove(scenario.model.location(locationID))
                    val varsAndQueries = policies.map{policyId =>
                            val policy = scenario.model.policies(policyId)
                            policy.toQuery()}
                    //if attacker already has credentials for a move policy at that location
                    val hasIt = varsAndQueries.foldLeft(false){case (outerflag, (vars, query, _)) =>
                        val result = scenario.knowledgeBase.resolveQuery(query)
                        val hasIt = result.foldLeft(outerflag)((flag,substitution) => {
                            val requiredIds = vars . map(substitution)
                            flag || requiredIds.foldLeft(true)((flag,id) => {
                                flag && attacker.has(id)})})
                        outerflag || hasIt}
                    // A satisfied location contributes an empty node list, adding nothing to the
                    // path's And.
                    if (hasIt){
                        println("      has all credentials")
                        (attacker, 
                         new State(), 
                         List())
                    }else {
                        // One entry per policy; each holds an Or over that policy's substitutions.
                        val ats =
                        varsAndQueries.map{case (vars, query, predicates) =>
                        val result = scenario.knowledgeBase.resolveQuery(query)
                        val queryAts =
                        result.map{substitution =>
                        val requiredIds : List[String]= vars . map(substitution)
                        val idATs  = ( requiredIds.map{assetId => 
                                get(scenario, 
                                    newAttacker, 
                                    scenario.model.asset(assetId))} :::
                                  predicates.map{ case (pred,args) =>
                                    // Each predicate (pred, args) becomes a fulfil leaf labelled
                                    // "pred args".
                                    List((  newAttacker,
                                            new State(),
                                            List(Leaf(  NodeLabel.label_fulfill(scenario,
                                                                            newAttacker,
                                                                            pred+" "+args)))))}).flatten
                            // Folds the per-id results into one node list. Each new list is
                            // prepended, so the final order is reversed relative to requiredIds
                            // and predicates. The agent is advanced with each result's State, but
                            // it is used only for the And label.
                            val (substitutionAttacker,_,substitutionATS) =
                            idATs.foldLeft((newAttacker,new State(),List[Node]()))
                                    {case ((nextAttacker, state , prevATs),(_, s , newATs))=>
                                        (nextAttacker.newState(s) ,
                                         state, 
                                         newATs:::prevATs)}
                            // No nodes stay empty; one node stays bare when single children are
                            // disallowed; otherwise all are joined under an And.
                            val substitutionAT = substitutionATS match {
                                case List()  => substitutionATS
                                case List(at) if ! scenario.allowSingleChildren => List(at)
                                case _ => List(And( "attacker "+substitutionAttacker.getId+" get all ids"+
                                         requiredIds.foldLeft("")(_+" "+_),
                                     substitutionATS))}

                            (substitutionAttacker, 
                             new State ,
                             substitutionAT)
                            }.toList
                        // Any one substitution of a policy is enough, as are the different policies
                        // at this location below.
                        val getAT = attackTree.combineOr(scenario,
                                                          attacker,
                                                          queryAts,
                                                          "attacker "+attacker.getId+" get ids for policy")
                        (attacker,
                         new State(),
                         getAT)
                        }.toList
                        // ats has one entry per move policy, so a force leaf is added as an extra
                        // alternative only when the location has at least one such policy.
                        val forceNode = 
                            if (ats.length>0) List((attacker,new State(),List(Leaf(NodeLabel.label_force(scenario,attacker,scenario.model.location(locationID))))))
                            else List();
                        val getAT = attackTree.combineOr(scenario,
                                                         attacker,
                                                         ats:::forceNode,
                                                         "attacker "+attacker.getId+
                                                            " get ids for some policy at "+locationID)
                        (attacker,
                         new State(),
                         getAT)}}
                // Concatenates every location's node list into one list; each later location is
                // prepended, so the path's last location comes first.
                val pathATS = pathAts.foldLeft[(Attacker,State,List[Node])]((attacker,new State(),List()))((x,y) => (x._1,x._2,y._3:::x._3))._3
                val getAT = 
                    // Same single-child rule as for substitutions: empty stays empty, one node
                    // stays bare unless single children are allowed.
                    pathATS match{
                        case List() =>pathATS 
                        case List(at) if ! scenario.allowSingleChildren  => List(at)
                        case _ => List(And("attacker "+attacker.getId+" get ids for a path to "+targetLocation.id, pathATS ))   }
                 (attacker, 
                  new State(), 
                  getAT) 
            }
            // Any one path to the target suffices.
            val getAT = attackTree.combineOr(scenario,
                                             attacker,
                                             ats , 
                                             "attacker "+attacker.getId+" get ids for any path to "+targetLocation.id)
            // The agent in the result comes from reachedLocation on the incoming agent, not on
            // newAttacker, so goals added above are not carried out of this call.
            List((attacker.reachedLocation(targetLocation.id), 
                   new State(),
                   getAT))
        }
    }

}
