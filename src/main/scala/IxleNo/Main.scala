package IxleNo

import IxleNo.attacks.attackGenerator
import IxleNo.scenario.Scenario

/** Usage: Main SCENARIO.xml. Writes the scenario's attack trees as XML files to the working directory. */
object Main {
  def main(args: Array[String]): Unit = new attackGenerator(Scenario.load(args(0))).generate()
}
