/*
 * Builds a per-compilation metrics record from a local registry, the settings and the worker
 * threads, and writes it with Java serialization to a file whose name is the module name and the
 * compile start time in epoch milliseconds. `serialize` runs `createMetrics` in a Future on the
 * global execution context, then writes the result and logs the outcome. `createMetrics` derives a
 * run id and names, then builds unit, worker and module metrics in that order. Module metrics
 * reuse the line, parser-node and typer-node totals that the unit pass accumulates, so the unit
 * pass must run first.
 */
package com.nortania.hydra.metrics

import java.io.{File, FileOutputStream, ObjectOutputStream}
import java.lang.management.ManagementFactory
import java.nio.file.{Files, Path, Paths}
import java.time.format.DateTimeFormatter
import java.time.{Instant, ZoneId}

import com.nortania.dashboard.model._

import scala.concurrent.ExecutionContext.Implicits.global
import com.nortania.hydra.logging.LazyLogging
import com.nortania.hydra.{HydraSettings, SbtBuildInfo, WorkerThread}

import scala.collection.mutable
import scala.concurrent.Future
import scala.tools.nsc.Properties
import scala.util.control.NonFatal
import scala.util.{Failure, Success, Try}
import scala.collection.JavaConverters._

object MetricsSerializer {
  /**
   * Renders the compile start instant in the system time zone, down to milliseconds, to form the
   * run id shared by every unit, worker and module metric of one compilation.
   */
  private val localTimeFormatter =
    DateTimeFormatter.ofPattern("yyyy-MM-dd@HH:mm:ss.SSS").withZone(ZoneId.systemDefault())

  /**
   * Creates the directory and any missing parents only when it is absent, then wraps the new
   * serializer in Success.
   */
  def apply(metricsDirectory: Path): Try[MetricsSerializer] = {
    if(!metricsDirectory.toFile.exists()) {
      Files.createDirectories(metricsDirectory)
    }
    Success(new MetricsSerializer(metricsDirectory))
  }
}

class MetricsSerializer private(metricsDirectory: Path) extends LazyLogging {
  import MetricsSerializer._

  /**
   * Falls back to "noname" when the `user.name` property is unset, and tags every metric record
   * built here.
   */
  private val userId = System.getProperty("user.name", "noname")

  private val jvmOptions: Seq[String] = try {
    ManagementFactory.getRuntimeMXBean.getInputArguments.asScala.toSeq
  } catch {
    case NonFatal(error) =>
      logger.warn("Error while retrieving jvm options.", error)
      Seq.empty
  }

  /**
   * The returned Future completes with the written file, or fails if building the metrics or
   * writing the file throws; the logging callback is attached to the same Future and does not
   * change its result.
   */
  def serialize(settings: HydraSettings, workerThreads: List[WorkerThread])(implicit registry: LocalRegistry): Future[File] = {

    val metrics = Future {
      createMetrics(settings, workerThreads.toArray)
    } //do the computation async

    //store the data
    val result = metrics.map { data =>
      val timestamp = data.moduleMetric.timestamp
      val (moduleName, _) = extractModuleNameAndScope(settings)
      // Two compilations of one module are told apart only by their start millisecond, so runs
      // starting in the same millisecond map to the same file name.
      val filename = s"$moduleName-${timestamp.toEpochMilli}"

      val file = new File(settings.hydraMetricsDirectoryPath.toFile, filename)

      val fout = new FileOutputStream(file)
      var oos: ObjectOutputStream = null
      try {
        oos = new ObjectOutputStream(fout)
        oos.writeObject(data)
      } finally {
        // If the ObjectOutputStream constructor throws, `oos` is still null, so the raw file
        // stream is closed directly; otherwise closing `oos` also closes `fout`.
        if(oos != null) oos.close() else fout.close()
      }

      file
    }

    //log the result
    result.onComplete {
      case Success(file) =>
        logger.info(s"Compilation metrics successfully stored in ${file.toString}")

      case Failure(error) =>
        logger.warn("Failed to store compilation metrics.", error)
    }

    result
  }

  private def createMetrics(settings: HydraSettings, workerThreads: Array[WorkerThread])(implicit localRegistry: LocalRegistry): CompilationMetric = {

    import MetricHandle._

    // The same registry value is read again in `computeModuleMetrics` for the module timestamp, so
    // the run id and that timestamp describe the same instant.
    val compileStartTime: Instant = localRegistry(Local.CompileStartTime).toInstant
    val runId = localTimeFormatter.format(compileStartTime)

    val (moduleName, compilationScope) = extractModuleNameAndScope(settings)
    val projectName = extractProjectName(settings, moduleName)

    val unitsMetrics = computeUnitsMetrics(settings, workerThreads, runId, projectName, moduleName)
    val workersMetrics = computeWorkersMetrics(workerThreads, runId, projectName, moduleName)
    val moduleMetrics = computeModuleMetrics(settings, workerThreads, unitsMetrics, runId, projectName, moduleName, compilationScope)

    CompilationMetric(
      moduleMetrics,
      workersMetrics,
      unitsMetrics.metrics
    )

  }

  /**
   * Holds the per-unit records kept under the push limit, with line and node totals summed once
   * per distinct non-late file path, whether or not that file's record was kept.
   */
  private case class UnitMetrics(metrics: Array[UnitMetric], totalLocs: Int, totalParseNodesCount: Int, totalTyperNodesCount: Int)
  private def computeUnitsMetrics(settings: HydraSettings, workerThreads: Array[WorkerThread], runId: String, projectName: String, moduleName: String): UnitMetrics = {

    // A negative limit means no limit; with 0, no unit records are kept, but the totals are still
    // summed.
    val maxFiles = if(settings.maxUnitLevelMetricsToPush < 0) Int.MaxValue else settings.maxUnitLevelMetricsToPush

    val processedUnits = mutable.Set.empty[Path]
    var totalLocs = 0
    var totalParseNodesCount = 0
    var totalTyperNodesCount = 0
    var realFilesSeen = 0
    var lateFilesSeen = 0

    val metrics =
      workerThreads
      .flatMap(_.worker.compilationUnitMetrics)
      .sortBy(metrics => -metrics.totalTime) //sort globally by totalTime descending
      .map { unitMetric =>

      //for the total sums of LOC and tree nodes count we ignore late (duplicate) files
      //we also remove the limit since it would break the result
      if(unitMetric.lateFile) lateFilesSeen += 1 else realFilesSeen += 1
      // The set skips a real file's path when it shows up again, so it adds to the totals only
      // once; late entries never add to the totals.
      if(!processedUnits(unitMetric.filePath) && !unitMetric.lateFile) {
        processedUnits += unitMetric.filePath
        totalLocs += unitMetric.loc
        totalParseNodesCount += unitMetric.parserNodesCount
        totalTyperNodesCount += unitMetric.typerNodesCount
      }

      /*only for the largest `maxUnitLevelMetricsToPush` late files or the largest `maxUnitLevelMetricsToPush` real units
        we compute metrics data that we are going to send to the dashboard service
        we need to count late and real files separately, since we sorted all the files by compilation time
        so depending on the ratio late files / real files we could end up sending no real files at all (for example)
       */

      if((unitMetric.lateFile && lateFilesSeen <= maxFiles) || (!unitMetric.lateFile && realFilesSeen <= maxFiles)) {
        val metrics: Array[Metric] = {
          val buf = collection.mutable.ListBuffer.empty[Metric]

          buf += UnitMetric.projectName(projectName)
          buf += UnitMetric.moduleName(moduleName)
          buf += UnitMetric.unitPath(settings.rootDirectoryPath.relativize(unitMetric.filePath))
          buf += UnitMetric.isLateUnit(unitMetric.lateFile)
          buf += UnitMetric.compilationTime(unitMetric.totalTime)

          if (!unitMetric.lateFile) {
            buf += UnitMetric.loc(unitMetric.loc)
            buf += UnitMetric.parserNodesCount(unitMetric.parserNodesCount)
            buf += UnitMetric.typerNodesCount(unitMetric.typerNodesCount)
            buf += UnitMetric.compiledLocPerSecond(unitMetric.compiledLocPerSecond)
            // A zero parser count is skipped so that no infinite or NaN factor is pushed.
            if (unitMetric.parserNodesCount != 0) {
              buf += UnitMetric.typerToParserNodesFactor(unitMetric.typerNodesCount.toFloat / unitMetric.parserNodesCount)
            }
          }

          buf.toArray
        }
        Some(UnitMetric(runId, userId, unitMetric.workerId, metrics = metrics))
      } else
        None
    }

    // Flattening drops the None entries for units past the limit, so the array keeps only the
    // records that were built, still in descending compile-time order.
    UnitMetrics(metrics.flatten, totalLocs, totalParseNodesCount, totalTyperNodesCount)
  }

  private def computeWorkersMetrics(workerThreads: Array[WorkerThread], runId: String, projectName: String, moduleName: String): Array[WorkerMetric] = {

    workerThreads.map{
      workerThread =>

        // Adds up the compile time of this worker's late units only, e.g. late units of 40 and 60
        // with a real unit of 100 give 100.
        val totalLateUnitTime: Int = workerThread.worker.compilationUnitMetrics.foldLeft(0){
          (acc, unitMetric) => if(unitMetric.lateFile) acc + unitMetric.totalTime else acc
        }

        val metrics: Array[Metric] = Array(
          WorkerMetric.projectName(projectName),
          WorkerMetric.moduleName(moduleName),
          WorkerMetric.compilationTime(workerThread.compileTime),
          WorkerMetric.lateUnitTime(totalLateUnitTime)
        )

        WorkerMetric(runId, userId, workerThread.worker.index, metrics = metrics)
    }
  }

  private def computeModuleMetrics(settings: HydraSettings, workerThreads: Array[WorkerThread], unitMetrics: UnitMetrics, runId: String, projectName: String, moduleName: String, compilationScope: String)(implicit localRegistry: LocalRegistry): ModuleMetric = {
    import MetricHandle._

    val scalacHydra = Properties.versionNumberString
    // Keeps everything before the first dash; a version string with no dash is kept whole.
    val scalacVersion = scalacHydra.takeWhile(_ != '-') //scala version without the hydra suffix

    // Takes the name of the folder that holds the timings file, e.g. a timings file inside
    // `target` gives "target".
    val buildTool = Option(Paths.get(settings.timingsFile.value))
      .flatMap(path => Option(path.getParent)) //module target directory; none for a bare file name
      .flatMap(dir => Option(dir.getFileName)).map(_.toString) // `target` for sbt, `build` for gradle; none at the root
      .getOrElse("unknown")

    // This one registry value is used both as the reported compilation time and as the divisor for
    // the line throughput below.
    val totalCompilationTime = localRegistry[Int](Local.CompileTime)

    val metrics = {
      val buf = collection.mutable.ListBuffer.empty[Metric]

      buf += ModuleMetric.projectName(projectName)
      buf += ModuleMetric.moduleName(moduleName)
      buf += ModuleMetric.scalaVersion(scalacVersion)
      buf += ModuleMetric.hydraVersion(SbtBuildInfo.version)
      buf += ModuleMetric.scalaHydraVersion(scalacHydra)
      buf += ModuleMetric.buildTool(buildTool)
      buf += ModuleMetric.workersCount(workerThreads.length)
      buf += ModuleMetric.sourcesCount(localRegistry(Local.SourcesCount))
      buf += ModuleMetric.fullBuild(localRegistry(Local.IsFullBuild))
      buf += ModuleMetric.compilationScope(compilationScope)
      buf += ModuleMetric.compilationTime(totalCompilationTime)
      buf += ModuleMetric.globalCompilationCount(GlobalRegistry(Global.CompilationRunCount))

      //only if the value is defined
      localRegistry
        .get(Local.GarbageCollectionTime)
        .foreach{gcTime => buf += ModuleMetric.garbageCollectionTime(gcTime.toMillis.toInt)
      }

      buf += ModuleMetric.loc(unitMetrics.totalLocs)

      //only if the value is defined
      computeThroughputInSeconds(unitMetrics.totalLocs, totalCompilationTime).foreach{ locSec =>
        buf += ModuleMetric.compiledLocPerSecond(locSec)
      }

      buf += ModuleMetric.parserNodesCount(unitMetrics.totalParseNodesCount)
      buf += ModuleMetric.typerNodesCount(unitMetrics.totalTyperNodesCount)

      // As in the unit pass, a zero parser total leaves out the typer-to-parser factor instead of
      // dividing by zero.
      if(unitMetrics.totalParseNodesCount != 0) {
        buf += ModuleMetric.typerToParserNodesFactor(unitMetrics.totalTyperNodesCount.toFloat / unitMetrics.totalParseNodesCount.toFloat)
      }

      buf.toArray
    }

    val compileStartTime: Instant = localRegistry(Local.CompileStartTime).toInstant
    ModuleMetric(
      runId,
      userId,
      compileStartTime,
      metrics
    )
  }

  private def extractModuleNameAndScope(settings: HydraSettings): (String, String) = {
    val tag = settings.hydraTag.value
    // Splits only at the first slash and drops blank parts, so "core/test" gives ("core", "test"),
    // "core/compile" gives ("core", "main"), an empty tag gives ("unknown", "main"), and "/test"
    // gives ("test", "main"). The limit of 2 means at most two parts, so the match covers every
    // case.
    val parts = tag.split("/", 2).filter(_.trim().nonEmpty)
    parts match {
      case Array() => "unknown" -> "main"
      case Array(module) => module -> "main"
      case Array(module, "compile") => module -> "main"
      case Array(module,  scope) => module -> scope
    }
  }

  /**
   * `getFileName` is null only for a file-system root, and then the module name is used with a
   * "root-" prefix.
   */
  private def extractProjectName(settings: HydraSettings, moduleName: String): String = {
    //we take the project name from the root directory
    Option(settings.rootDirectoryPath.getFileName).map(_.toString)
      .getOrElse(s"root-$moduleName") //file system root
  }
}
