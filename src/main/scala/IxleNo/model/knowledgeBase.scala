/*
 * Flattens a Model into ground facts and answers conjunctive queries over them by joining literal
 * after literal, keeping every consistent substitution. The helper methods wrap small query
 * strings around fresh TMP variables and pick one variable's values out of the answers. The
 * companion's counter is shared by every knowledgeBase and by Policy.toQuery, so the variables
 * they create get distinct names within a run.
 */
package IxleNo.model

import IxleNo.model.components._
import IxleNo.scenario.ActionGoal

/**
 * The model's ground facts, answering conjunctive queries written as
 * `?- pred(?Var,'constant') and pred2(?Var) .` with every substitution, from variable name
 * (without `?`) to value, that makes all literals facts.
 */
class knowledgeBase(model: Model) {

  /**
   * Each fact is a (predicate, args) pair: kind facts and one hasName per artefact, and
   * contains(container, id) per entry in `at`. Each policy adds isPolicy, contains per location,
   * enables per action and requires per credential name.
   */
  private val facts: List[(String, List[String])] =
    model.artefacts.values.toList.flatMap { artefact =>
      val kinds = artefact match {
        case _: Location => List("isLocation")
        case _: Actor => List("isActor")
        case _: AssetItem => List("isItem", "isAsset")
        case _: AssetData => List("isData", "isAsset")
      }
      kinds.map(_ -> List(artefact.id)) ::: ("hasName" -> List(artefact.id, artefact.name)) ::
        model.locatedAt(artefact.id).map(container => "contains" -> List(container, artefact.id))
    } ::: model.policies.values.toList.flatMap { policy =>
      ("isPolicy" -> List(policy.id)) ::
        model.locatedAt(policy.id).map(location => "contains" -> List(location, policy.id)) :::
        policy.actions.map(action => "enables" -> List(policy.id, action)) :::
        policy.credentials.map(credential => "requires" -> List(policy.id, credential))
    }

  /**
   * A literal is a word followed by its parenthesised arguments; `?-`, `and` and the final dot are
   * never matched, so "?- ." has no literals.
   */
  private val literal = """(\w+)\s*\(([^)]*)\)""".r
  /**
   * A term is `?Var`, with the name in group 1, or a quoted constant, in group 2; a constant
   * cannot hold a quote.
   */
  private val term = """\?(\w+)|'([^']*)'""".r

  def resolveQuery(query: String): List[Map[String, String]] =
    // Starts from one empty substitution and extends each survivor with every fact of the same
    // predicate and arity that agrees with it. No literals gives List(Map()); an unknown predicate
    // gives List(). `distinct` removes answers repeated through duplicate facts.
    literal.findAllMatchIn(query).foldLeft(List(Map[String, String]())) { (substitutions, lit) =>
      val terms = term.findAllMatchIn(lit.group(2)).toList
      for {
        substitution <- substitutions
        (predicate, args) <- facts if predicate == lit.group(1) && args.size == terms.size
        // A constant must equal the value, a bound variable its earlier value, and a free variable
        // is bound; contains(?A,?A) therefore needs equal arguments.
        extended <- terms.zip(args).foldLeft(Option(substitution)) {
          case (None, _) => None
          case (Some(s), (t, value)) if t.group(1) == null => if (t.group(2) == value) Some(s) else None
          case (Some(s), (t, value)) => s.get(t.group(1)) match {
            case Some(bound) => if (bound == value) Some(s) else None
            case None => Some(s + (t.group(1) -> value))
          }
        }
      } yield extended
    }.distinct

  /**
   * Wraps the literals around one fresh variable and returns its value from each answer, in fact
   * order.
   */
  private def select(literals: String => String): List[String] = {
    val x = knowledgeBase.nextTmpVar
    resolveQuery("?- " + literals("?" + x) + " .").map(_(x))
  }

  def getLocations(id: String): List[String] = select(x => s"contains($x,'$id')")

  def getIds(name: String): List[String] = select(x => s"hasName($x,'$name')")

  /** The assets in `id`, and the assets inside those, however deep. */
  def availableItems(id: String): List[String] = {
    // Recurses into each found asset: vault gives laptop, then laptop gives report, so the result
    // is List(laptop, report).
    val assets = select(x => s"contains('$id',$x) and isAsset($x)")
    assets ::: assets.flatMap(availableItems)
  }

  def getPoliciesAtEnablingIn(location: Location): List[String] = policiesAtEnabling(location, "In")

  def getPoliciesAtEnablingMove(location: Location): List[String] = policiesAtEnabling(location, "Move")

  private def policiesAtEnabling(location: Location, action: String): List[String] =
    select(p => s"contains('${location.id}',$p) and isPolicy($p) and enables($p,'$action')")

  /**
   * Where a policy enabling the goal's action and requiring all the names sits: the policy
   * variable, the location variable and their substitutions.
   */
  def applicableAt(goal: ActionGoal, names: Set[String]): (String, String, List[Map[String, String]]) = {
    val policyVar = knowledgeBase.nextTmpVar
    val locationVar = knowledgeBase.nextTmpVar
    // Only policies sitting at an isLocation fact count. Each name adds a requires literal on the
    // same policy variable, so the policy must require all of them; an empty set leaves only the
    // enables check.
    val query = s"?- isLocation(?$locationVar) and contains(?$locationVar,?$policyVar) and isPolicy(?$policyVar) and " +
      s"enables(?$policyVar,'${goal.action}')" + names.map(n => s" and requires(?$policyVar,'$n')").mkString + " ."
    (policyVar, locationVar, resolveQuery(query))
  }

  def requiredAssets(policy: Policy): (List[String], List[Map[String, String]]) = {
    val (vars, query, _) = policy.toQuery()
    (vars, resolveQuery(query))
  }
}

object knowledgeBase {
  /**
   * Counts up from zero, so the first name handed out is TMP1.
   */
  private var tmpVars = 0

  /** A variable name not handed out before. */
  def nextTmpVar: String = {
    tmpVars += 1
    "TMP" + tmpVars
  }
}
