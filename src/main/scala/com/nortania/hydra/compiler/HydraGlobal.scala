/*
 * Extends the Scala compiler's Global with a run that times each compilation unit per phase,
 * counts its tree nodes and source lines, and tells late-compiled files from the given ones. It
 * also adds a platform whose class path is built once through Hydra's own class path factory.
 * HydraRun keeps a stack of spans: informUnitStarting pushes one and advanceUnit pops it. The
 * popped span's time is charged to its unit and added to the enclosing span's nested time, so an
 * outer unit counts only its own work. Results gather in a UnitStatistics, which printStats writes
 * out.
 */
package com.nortania.hydra.compiler

import java.io.PrintWriter

import com.nortania.hydra.HydraSettings
import com.nortania.hydra.compiler.classpath.HydraFlatClassPathFactory

import scala.collection.mutable
import scala.language.implicitConversions
import scala.reflect.internal.Phase
import scala.reflect.io.AbstractFile
import scala.tools.nsc.Global
import scala.tools.nsc.symtab.BrowsingLoaders
import scala.tools.nsc.util.ClassPath
import scala.tools.util.PathResolver

trait HydraGlobal extends Global {

  val hydraContext = new WorkerContext

  /**
   * The cast throws ClassCastException if the settings are not HydraSettings.
   */
  def hydraSettings = settings.asInstanceOf[HydraSettings]

  /** The standard compiler keeps no type cache, so it accesses none. */
  def accessedTypeCacheEntries: Seq[String] = Seq.empty

  /**
   * A run that collects each unit's metrics: the time spent on it less the time of the units
   * compiled late inside it, and its tree nodes and lines.
   */
  class HydraRun extends Run {
    val unitStatistics = new HydraGlobal.UnitStatistics

    private var givenFiles = Set.empty[String]
    // The units being compiled, innermost first: a late unit is compiled inside another.
    private var spans: List[HydraGlobal.Span] = Nil

    override def compileFiles(files: List[AbstractFile]): Unit = {
      // These paths are recorded before compiling so that isLateFile can tell them from files
      // pulled in during the run.
      givenFiles = files.map(_.path).toSet
      super.compileFiles(files)
    }

    override def informUnitStarting(phase: Phase, unit: CompilationUnit): Unit = {
      super.informUnitStarting(phase, unit)
      // The matching pop happens in advanceUnit.
      spans ::= new HydraGlobal.Span(phase.name, unit, System.nanoTime())
    }

    override def advanceUnit(): Unit = {
      spans match {
        case span :: outer =>
          spans = outer
          val elapsed = System.nanoTime() - span.start
          // For example, an outer span lasting 10 ms that wraps a 4 ms late unit ends with
          // nestedNanos of 4 ms, so its own unit is charged 6 ms.
          outer.headOption.foreach(_.nestedNanos += elapsed)
          val unit = span.unit
          val timer = unitStatistics.unitTimers.getOrElseUpdate(unit, new HydraGlobal.UnitTimer)
          timer.specificNanos += elapsed - span.nestedNanos
          timer.timings += 1
          // This is a def, so the tree is walked only for the parser and typer phases.
          def nodes = { var count = 0; unit.body.foreach(_ => count += 1); count }
          if (span.phase == "parser") {
            unitStatistics.totalParserTreeNodeCounters(unit) = nodes
            unitStatistics.totalLocCounters(unit) = new String(unit.source.content).linesIterator.size
          }
          if (span.phase == "typer") unitStatistics.totalTyperTreeNodeCounters(unit) = nodes
        // An advance with no open span records nothing.
        case Nil =>
      }
      super.advanceUnit()
    }

    /** Compiled in this run, but not among the files given to compileFiles. */
    def isLateFile(file: AbstractFile): Boolean = compiledFiles(file.path) && !givenFiles(file.path)

    def isLateUnit(unit: Global#CompilationUnit): Boolean = isLateFile(unit.source.file)
  }

  /**
   * The early initializer sets global and platform before the loader traits' bodies run.
   */
  override lazy val loaders: BrowsingLoaders with HydraSymbolLoaders { val global: HydraGlobal.this.type } = new {
    val global: HydraGlobal.this.type = HydraGlobal.this
    val platform: HydraGlobal.this.platform.type = HydraGlobal.this.platform
  } with BrowsingLoaders with HydraSymbolLoaders

  protected class HydraGlobalPlatform extends GlobalPlatform {
    var hydraClassPath: Option[ClassPath] = None

    override def classPath: ClassPath = {
      // The class path is built on first use and cached, so later settings changes do not alter
      // it.
      if (hydraClassPath.isEmpty) {

        val resolver = new PathResolver(settings)
        // PathResolver offers no hook for its class path factory, so it is replaced reflectively
        val factoryField = classOf[PathResolver].getDeclaredField("scala$tools$util$PathResolver$$classPathFactory")
        factoryField.setAccessible(true)
        factoryField.set(resolver, new HydraFlatClassPathFactory(HydraGlobal.this.settings, hydraContext.classPathStructure, global.closeableRegistry))
        hydraClassPath = Some(resolver.result)
      }
      hydraClassPath.get
    }
  }

  override lazy val platform: ThisPlatform = new HydraGlobalPlatform
}

object HydraGlobal {

  /** Reaches the members of the runs that Hydra creates, as HydraRuns. */
  implicit def hydraRun(run: Global#Run): HydraGlobal#HydraRun = run.asInstanceOf[HydraGlobal#HydraRun]

  /**
   * nestedNanos sums the time of spans nested directly inside this one.
   */
  final class Span(val phase: String, val unit: Global#CompilationUnit, val start: Long) {
    var nestedNanos = 0L
  }

  final class UnitTimer {
    var specificNanos = 0L
    var timings = 0
  }

  final class UnitStatistics {
    /**
     * The map keeps insertion order, so printStats lists units in the order they were first timed.
     */
    val unitTimers = mutable.LinkedHashMap.empty[Global#CompilationUnit, UnitTimer]
    /**
     * The default of 0 lets units with no parser or typer span still print.
     */
    val totalParserTreeNodeCounters = mutable.Map.empty[Global#CompilationUnit, Int].withDefaultValue(0)
    val totalTyperTreeNodeCounters = mutable.Map.empty[Global#CompilationUnit, Int].withDefaultValue(0)
    val totalLocCounters = mutable.Map.empty[Global#CompilationUnit, Int].withDefaultValue(0)

    def printStats(writer: PrintWriter): Unit = {
      for ((unit, timer) <- unitTimers)
        // Dividing by 1000000 truncates to whole milliseconds, so 2999999 ns prints as 2 ms.
        writer.println(s"${unit.source.path}: ${timer.specificNanos / 1000000} ms in ${timer.timings} spans, " +
          s"${totalParserTreeNodeCounters(unit)} parser nodes, ${totalTyperTreeNodeCounters(unit)} typer nodes, ${totalLocCounters(unit)} lines")
      writer.flush()
    }
  }
}
