// Stand-in for the Hydra Dashboard's model, which can't be had: the metrics that a compilation
// sends to the dashboard, each a name and a value. All of it is serializable.
package com.nortania.dashboard.model

import java.nio.file.Path
import java.time.Instant

case class Metric(name: String, value: Any)

/** The factories that every kind of metric has. */
trait MetricFactories {
  def projectName(value: String) = Metric("projectName", value)
  def moduleName(value: String) = Metric("moduleName", value)
  def compilationTime(value: Int) = Metric("compilationTime", value)
}

/** The factories of the metrics that count a module's or a unit's code. */
trait CodeMetricFactories extends MetricFactories {
  def loc(value: Int) = Metric("loc", value)
  def compiledLocPerSecond(value: Int) = Metric("compiledLocPerSecond", value)
  def parserNodesCount(value: Int) = Metric("parserNodesCount", value)
  def typerNodesCount(value: Int) = Metric("typerNodesCount", value)
  def typerToParserNodesFactor(value: Float) = Metric("typerToParserNodesFactor", value)
}

case class CompilationMetric(moduleMetric: ModuleMetric, workerMetrics: Array[WorkerMetric], unitMetrics: Array[UnitMetric])

case class ModuleMetric(runId: String, userId: String, timestamp: Instant, metrics: Array[Metric])

object ModuleMetric extends CodeMetricFactories {
  def scalaVersion(value: String) = Metric("scalaVersion", value)
  def hydraVersion(value: String) = Metric("hydraVersion", value)
  def scalaHydraVersion(value: String) = Metric("scalaHydraVersion", value)
  def buildTool(value: String) = Metric("buildTool", value)
  def workersCount(value: Int) = Metric("workersCount", value)
  def sourcesCount(value: Int) = Metric("sourcesCount", value)
  def fullBuild(value: Boolean) = Metric("fullBuild", value)
  def compilationScope(value: String) = Metric("compilationScope", value)
  def globalCompilationCount(value: Int) = Metric("globalCompilationCount", value)
  def garbageCollectionTime(value: Int) = Metric("garbageCollectionTime", value)
}

case class WorkerMetric(runId: String, userId: String, workerId: Int, metrics: Array[Metric])

object WorkerMetric extends MetricFactories {
  def lateUnitTime(value: Int) = Metric("lateUnitTime", value)
}

case class UnitMetric(runId: String, userId: String, workerId: Int, metrics: Array[Metric])

object UnitMetric extends CodeMetricFactories {
  def unitPath(value: Path) = Metric("unitPath", value.toString)
  def isLateUnit(value: Boolean) = Metric("isLateUnit", value)
}
