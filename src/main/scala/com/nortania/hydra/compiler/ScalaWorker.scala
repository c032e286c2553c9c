package com.nortania.hydra
package compiler

import java.io.{PrintWriter, StringWriter}

import com.nortania.hydra.metrics.{CompilationUnitMetrics, computeThroughputInSeconds}
import com.nortania.scalac.{InconsistentCacheReads, InconsistentSuperAccessors}
import org.slf4j.LoggerFactory

import scala.reflect.io.AbstractFile
import scala.tools.nsc.reporters.Reporter

/** Represents the compiler instance of a Scala worker.
  *
  * @param index    index of the worker
  * @param settings global settings used for the compiler
  * @param reporter the reporter passed to each new global
  * @param newGlobal a function to create a new global instance
  * @param newRun a function to create a new run instance
  * @param context  a context shared between all workers
  *
  * @tparam GlobalType type of the Global to use for the ScalaWorker
  */
class ScalaWorker[+GlobalType <: HydraGlobal](val index: Int, settings: HydraSettings, reporter: Reporter, newGlobal: Reporter => GlobalType, newRun: GlobalType => GlobalType#Run, val context: HydraContext) {

  def this(index: Int, settings: HydraSettings, newGlobal: Reporter => GlobalType, newRun: GlobalType => GlobalType#Run, context: HydraContext) =
      // The default reporter prefixes messages with "worker N".
      this(index, settings, new WorkerReporter("worker " + index, settings), newGlobal, newRun, context)

  val prefix = "worker." + index
  val logger = LoggerFactory.getLogger(prefix)
  private val rootDirectory = new java.io.File(settings.rootDirectory.value).toPath

  /**
   * compile reassigns round. Volatile makes the new round visible to threads reading currentRound
   * or currentReporter.
   */
  @volatile
  private var round = new ScalaCompilationRound(disableCachedTypes = false)

  /** The state needed during one compilation round.
    *
    * This state is recreated when inconsistent cache reads or
    * inconsistent super accessors are detected.
    *
    * @param disableCachedTypes if true, the types from the class path cache are not used
    * @param disableSketchMode if true, sketch mode is disabled
    */
  class ScalaCompilationRound(disableCachedTypes: Boolean = false, disableSketchMode: Boolean = false) {

    /**
     * Each round builds a fresh Global and registers it with the shared context before
     * initializing it.
     */
    final val global: GlobalType = newGlobal(reporter)
    context.registerGlobal(global)
    global.hydraContext.initialize(prefix, context, disableCachedTypes, disableSketchMode)
    // Only worker 0 logs the shared package structure, so it is printed once.
    if (index == 0 && !disableCachedTypes && logger.isDebugEnabled) {
      logger.debug("Using logical packages:")
      global.hydraContext.classPathStructure.packages.values.foreach(p => logger.debug(p.prettyPrint()))
      logger.debug("Scala options: " + settings.recreateArgs.mkString(" "))
    }

    @volatile private[ScalaWorker] var lastRun: Option[global.Run] = None

    /** Run the compiler for the given source files. */
    final def compile(sources: List[AbstractFile]): Unit = {
      if(logger.isDebugEnabled()) {
        logger.debug("Compiling sources:\n" + sources.mkString("\n"))
      }

      val currentRun = newRun(global)
      // Set before compileFiles, so metrics describe this run even when compilation throws.
      lastRun = Some(currentRun.asInstanceOf[global.Run])
      currentRun.compileFiles(sources)

      val buffer = new StringWriter()
      currentRun.unitStatistics.printStats(new PrintWriter(buffer))
      // The buffer goes as a vararg array, so SLF4J fills "{}" with its toString.
      logger.debug("{}", Array[AnyRef](buffer): _*)

      logger.info("Worker used " + global.accessedTypeCacheEntries.size + " cached entries.")
    }

  }

  def currentRound: ScalaCompilationRound = round

  /** Return the currently active reporter. */
  def currentReporter: Reporter = round.global.reporter

  /** Forwards the call to current round, but respawns the compilation round on inconsistent cache reads or super accessors. */
  final def compile(sources: List[AbstractFile]): Unit = {
    try round.compile(sources)
    catch {
      // The retry happens once. A failure inside it propagates, and the discarded round's lastRun
      // is lost.
      case InconsistentCacheReads =>
        logger.info("Respawning worker because of inconsistent reads.")
        round = new ScalaCompilationRound(disableCachedTypes = true)
        round.compile(sources)

      case InconsistentSuperAccessors =>
        logger.info("Respawning worker because of inconsistent super accessors.")
        // The new round re-enables cached types even if an earlier respawn disabled them.
        round = new ScalaCompilationRound(disableSketchMode = true)
        round.compile(sources)
    }
  }

  /** Returns metrics about the last compile run. */
  def compilationUnitMetrics: Vector[CompilationUnitMetrics] = {
    round.lastRun match {
      case None =>
        // The Exception is logged only for its stack trace. Callers get an empty vector.
        logger.error("lastRun is None, did you call compilationUnitMetrics before compile?", new Exception)
        Vector.empty

      case Some(lastRun) =>
        val stats = lastRun.unitStatistics

        (for {
          (unit, timer) <- stats.unitTimers
          // NoCompilationUnit has no real source file and is skipped.
          if unit != round.global.NoCompilationUnit
        } yield {
          // Nanoseconds become whole milliseconds, for example 2,500,000 ns gives 2. Throughput is
          // -1 when it cannot be computed.
          CompilationUnitMetrics(
            workerId = index,
            filePath = unit.source.file.file.toPath,
            totalTime = (timer.specificNanos / 1000000.0).toInt,
            lateFile = lastRun.isLateUnit(unit),
            totalSpans = timer.timings,
            parserNodesCount = stats.totalParserTreeNodeCounters(unit),
            typerNodesCount = stats.totalTyperTreeNodeCounters(unit),
            loc = stats.totalLocCounters(unit),
            compiledLocPerSecond = computeThroughputInSeconds(amount = stats.totalLocCounters(unit), elapsedMs = (timer.specificNanos / 1000000.0).toInt).getOrElse(-1)
          )
        }).toVector
    }
  }

}
