/*
 * Drives a parallel Scala compilation. The companion object validates compiler arguments, turns
 * source files into `AbstractFile`s and hands them to a fresh `Hydra` instance. That instance's
 * `compile` loads a pickle store, limits the worker count by license and source count, partitions
 * the `.scala` sources and runs one `ScalaWorker` per partition on its own thread. After the
 * threads join it records metrics, may write timing and auto-balanced partition files, saves the
 * pickle store and reports crashes. It returns Left for argument problems or info-only runs,
 * Right(true) for a failed, crashed or unlicensed build and Right(false) for success.
 */
package com.nortania.hydra

import java.io.{File, IOException}
import java.net.URL
import java.nio.file.{Path, Paths}
import java.util.Date

import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.util.ContextInitializer
import ch.qos.logback.core.util.StatusPrinter
import com.nortania.hydra.compiler.classpath.ParsedLogicalPackage
import com.nortania.hydra.compiler.utils.Utils
import com.nortania.hydra.compiler.{HydraContext, HydraGlobal, ScalaWorker}
import com.nortania.hydra.license.HydraLicenseChecker
import com.nortania.hydra.logging.LazyLogging
import com.nortania.hydra.metrics._
import com.nortania.hydra.metrics.MetricHandle.Global.CompilationRunCount
import com.nortania.hydra.metrics.MetricHandle.Local._
import com.nortania.hydra.monitor.GarbageCollection
import com.nortania.scalac.PickleStore
import org.slf4j.LoggerFactory

import scala.collection.concurrent.TrieMap
import scala.collection.immutable.Seq
import scala.reflect.internal.util.NoPosition
import scala.reflect.io.AbstractFile
import scala.sys.BooleanProp
import scala.tools.nsc.reporters.Reporter
import scala.tools.nsc.{CompilerCommand, Properties}
import scala.util.{Failure, Success, Try}

object Hydra extends LazyLogging {

  /**
    * Use of value class to make sure that primitive types
    * as `List[String]` (of source path strings) always get
    * converted to `List[AbstractFile]` before using them
    * in compilation.
    *
    */
  final case class PlainSources private(files: List[String]) extends AnyVal
  /**
   * Wraps the already-converted files that the class's `compile` receives; `compile2` builds it
   * from its list.
   */
  final case class Sources private(files: List[AbstractFile]) extends AnyVal
  final case class CompilerSettingsError private(cause: String) extends AnyVal

  /**
   * Caps the worker count at the number of sources divided by this value, so with 1 there is never
   * more than one worker per file: 8 cpus and 3 sources give 3 workers.
   */
  private final val MinSourcesPerWorker = 1

  val SupportEmail = "support@vendor.example"
  val SalesEmail = "sales@vendor.example"

  val TuningMemory = "https://docs.vendor.example/user-guide/tuning/#memory-requirements"
  val StackOverflowMemory = "https://docs.vendor.example/user-guide/tuning/#stackoverflowerror"

  /**
   * True unless the system property hydra.metrics.disabled is set to true; it is read once, when
   * the object is initialized.
   */
  private val MetricsSerializationEnabled = {
    // Metrics serialization is enabled by default.
    // Setting hydra.metrics.disabled to true disables the feature.
    val disabled = BooleanProp.valueIsTrue("hydra.metrics.disabled")
    !BooleanProp.booleanPropAsBoolean(disabled)
  }

  // Resets logback and re-runs its automatic configuration.
  def reloadLogbackConfiguration(): Unit = try {
    val lc = LoggerFactory.getILoggerFactory.asInstanceOf[LoggerContext]
    val ci = new ContextInitializer(lc)
    lc.reset()
    ci.autoConfig()
    StatusPrinter.printInCaseOfErrorsOrWarnings(lc)
  } catch {
    case e: Exception => logger.error("Failed to reload log configuration.", e)
  }

  /**
   * Yields the leftover arguments as source path strings, or a settings error; all three failure
   * branches build Left values instead of throwing.
   */
  def validateArguments(command: CompilerCommand): Either[CompilerSettingsError, PlainSources] = {

    if (command.ok) {

     // When `shouldProcessArguments` is true the current `ok` flag and file list are used as they
     // are; otherwise `processArguments` is called to obtain them.
     val (ok, rest) = if (command.shouldProcessArguments) (command.ok, command.files) else command.processArguments

      if (ok) {
        val settings = command.settings.asInstanceOf[HydraSettings]
        // A source path is mandatory unless the command only prints information, such as help or
        // version output.
        if (!command.shouldStopWithInfo && settings.sourcepath.isDefault) Left(CompilerSettingsError(s"Missing required compiler argument: ${settings.sourcepath.name}"))
        else
          // Checked here because `compile` later builds the URL with `new URL` and no guard, which
          // would throw on a malformed value.
          if (Try(new URL(settings.ActivationServer)).isFailure)
            Left(CompilerSettingsError(s"Invalid activation server URL: ${settings.ActivationServer}"))
          else
            Right(PlainSources(rest))
      }
      else Left(CompilerSettingsError("Invalid compiler arguments"))
    }
    else Left(CompilerSettingsError("Invalid compiler arguments"))
  }

  /**
   * Array overload that converts to a List and delegates to the generic `compile`.
   */
  def compile(allSources: Array[File], command: CompilerCommand, newGlobal: Reporter => HydraGlobal, newRun: HydraGlobal => HydraGlobal#Run, reporter: Reporter): Either[CompilerSettingsError, Boolean] =
    compile(allSources.toList, command, newGlobal, newRun, reporter)

  /**
   * Converts each `File` to an `AbstractFile` and drops the ones that do not exist, then delegates
   * to `compile2`.
   */
  def compile[GlobalType <: HydraGlobal](allSources: List[File],
                                         command: CompilerCommand, newGlobal: Reporter => GlobalType,
                                         newRun: GlobalType => GlobalType#Run, reporter: Reporter): Either[CompilerSettingsError, Boolean] = {

    def toAbstractFile(src: File): AbstractFile = {
      val file = AbstractFile.getFile(src)
      // A missing file is only logged; its null is left out of the list passed on to compilation.
      if (file eq null) logger.warn(s"Source file $src doesn't exist")
      file
    }

    val files = allSources.map(toAbstractFile).filter(_ ne null)

    compile2(files, command, newGlobal, newRun, reporter)
  }

  def compile2[GlobalType <: HydraGlobal](allSources: List[AbstractFile],
                                         command: CompilerCommand, newGlobal: Reporter => GlobalType,
                                         newRun: GlobalType => GlobalType#Run, reporter: Reporter): Either[CompilerSettingsError, Boolean] = {

    // A new instance per call, so its `LocalRegistry` starts empty for every compilation.
    val hydra = new Hydra
    hydra.compile(Sources(allSources), command, newGlobal, newRun, Option(reporter))
  }
}

/**
  * Core CLI.
  */
class Hydra extends LazyLogging {

  import Hydra._

  /**
   * Per-compilation metrics store, filled during `compile` and read by the GC monitor,
   * `serializeMetrics`, `BuildInfo` and the GC warning check.
   */
  private val localRegistry = new LocalRegistry

  /* If partitioner is 'explicit', check that the file exists */
  private def explicitPartitionFileExists(settings: HydraSettings): Boolean =
    if (settings.sourcePartitioner.value == "explicit")
      new File(settings.partitionFile.value).exists()
    else true

  def compile[GlobalType <: HydraGlobal](allSources: Sources,
                                         command: CompilerCommand, newGlobal: Reporter => GlobalType,
                                         newRun: GlobalType => GlobalType#Run,
                                         reporter: Option[Reporter] = None): Either[CompilerSettingsError, Boolean] = {

    // Fails with IllegalArgumentException before any work when the settings have another type,
    // since the cast below depends on it.
    require(command.settings.isInstanceOf[HydraSettings],
      "Settings instance carried by `command` is expected to be conform to type `HydraSettings`.")

    // Counts every file passed in, including non-`.scala` ones that are filtered out further down.
    localRegistry.set(SourcesCount, allSources.files.length)

    val settings = command.settings.asInstanceOf[HydraSettings]

    // One context is shared by all workers. The pickle store starts empty when nothing can be read
    // from the pickle file.
    val context: HydraContext =
      new HydraContext(ParsedLogicalPackage.collectLogicalPackages(settings),
        PickleStore.readFrom(settings.pickleFile).getOrElse(new PickleStore(TrieMap.empty)))
    logger.info(s"Loaded pickle store with ${context.pickleStore.pickles.size} entries.")

    // Without a caller reporter each worker supplies its own; with one, every worker receives the
    // same instance.
    def newWorker(i: Int) = {
      if (reporter.isEmpty) new ScalaWorker(i, settings, newGlobal, newRun, context)
      else new ScalaWorker(i, settings, reporter.get, newGlobal, newRun, context)
    }

    if (!command.shouldStopWithInfo) {

      // An explicit start time is offset by the current milliseconds modulo 512, so the result
      // lies 0 to 511 ms past the given value.
      val startTime = sys.props.get("hydra.overrideStartTime") match {
        case Some(explicitVal) ⇒
          val res = explicitVal.toLong + System.currentTimeMillis() % 512
          logger.info(s"Using explicitly set starting timestamp: $res")
          res
        case None ⇒
          System.currentTimeMillis()
      }

      localRegistry.set(CompileStartTime, new Date(startTime))

      logger.info("Hydra Scala version: " + Properties.versionNumberString)
      logger.info("Hydra version:       " + SbtBuildInfo.version)
      logger.info(s"Compiling project:   ${settings.hydraTag.value}")
      logger.debug(s"Using classloader ${getClass.getClassLoader}.")

      // enable metrics collection if the Ymetrics flag is
      // set or it is a full build
      val isFullBuild = settings.Ymetrics.value || FullBuildDetector(settings.allOutputDirectories).isFullBuild
      settings.Ymetrics.value = isFullBuild
      logger.info(s"Clean build: $isFullBuild")
      localRegistry.set(IsFullBuild, isFullBuild)

      // Only files with the .scala extension are compiled.
      val sources = allSources.files.filter(_.hasExtension("scala"))

      // Created ahead of the others because its reporter is needed for license messages; it is
      // then reused as the first worker.
      val worker0 = newWorker(0)
      val reporter = worker0.currentReporter // Use the reporter from worker0 as the primary reporter
      val hydraReporter = new HydraReporter(settings, reporter)

      val hydraLicenseChecker = new HydraLicenseChecker(
        reporter,
        new URL(settings.ActivationServer),
        settings.LicenseStore
      )
      val license = hydraLicenseChecker.loadLicense()

      // The finally block releases the license on every path, including the early return and any
      // exception thrown by the workers.
      try {
        if (! hydraLicenseChecker.checkHydraLicense(license)) {
          // An invalid license ends the run with Right(true), the same result as a failed build,
          // and nothing is compiled.
          return Right(true)
        }

        // An unsupported Scala version does not stop the build; it only forces one worker.
        if (! isScalaVersionSupported(license)) {
          val msg = s"Trying to compile with Scala ${scala.util.Properties.versionNumberString}, but the license allows only compilation with Scala ${license.minAllowedScalaVersion} and later." +
            s" Falling back to single-threaded compilation. Contact $SalesEmail for upgrading your license."

          reporter.echo(msg)
          logger.warn(msg)

          settings.cpus.value = 1
        }

        // Applied after the version check, so a cap of 4 turns 8 requested cpus into 4, and a
        // forced 1 stays 1.
        if (settings.cpus.value > license.maximumAllowedCores) {
          val msg = s"Trying to use ${settings.cpus.value} workers, but the license allows maximum ${license.maximumAllowedCores}," +
            s" capping workers to ${license.maximumAllowedCores}."

          reporter.echo(msg)
          logger.warn(msg)

          settings.cpus.value = license.maximumAllowedCores
        }

        // The setting is switched to "auto" so `SourcePartitioner` below never looks for a missing
        // file.
        if (!explicitPartitionFileExists(settings)) {
          reporter.echo(s"Partition file ${settings.partitionFile.value} does not exist. Falling back to 'auto' partitioner.")
          settings.sourcePartitioner.value = "auto"
        }

        val unitTimingsFile = new File(settings.hydraStore.value, "unit-timings.csv")

        // Ensure there is a minimum number of sources/worker
        val cpus = Math.min(settings.cpus.value,
          Math.round(sources.length / MinSourcesPerWorker))

        // The barrier is sized by the capped cpu count, not by the final number of partitions.
        if (Compat.shouldInstallBackendBarrier(settings))
          context.installBackendBarrier(cpus)

        /** Create source partitions **/
        val partitioner = SourcePartitioner(settings, sources, isFullBuild, unitTimingsFile)
        // The partitioner may return a different number of groups than `cpus`; the worker count
        // follows the groups.
        val groupedSources = partitioner.apply(cpus)

        /** Create all Hydra workers (each with its own Global) */
        val workers = worker0 :: List.range(1, groupedSources.length).map(newWorker)

        val workersMsg = if (workers.length > 1) "workers"  else "worker"

        reporter.echo(s"Using ${workers.length} Hydra $workersMsg to compile Scala sources.")

        // Written before the workers start, so the reproduction file exists even if compilation
        // crashes.
        createArgsFile(settings, sources)

        /** Run the workers in parallel */
        val (compileDuration, workerThreads) = {
          // `timed` returns the elapsed milliseconds together with the block's result. All threads
          // start before any join, so the partitions compile concurrently inside the GC monitor.
          Utils.timed {
            val workerThreads =
              workers.zip(groupedSources).map { case (worker, srcs) =>
                logger.info(s"[${worker.prefix}]: Starting worker with ${srcs.size} files.")
                new WorkerThread(worker.prefix, srcs, worker)
              }

            /** Start a monitor that will be used the measure the time spent
              * in garbage collection */
            GarbageCollection.monitoredExecution(localRegistry, reporter) {
              workerThreads.foreach(_.start())
              workerThreads.foreach(_.join())
              workerThreads
            }
          }
        }

        localRegistry.set(CompileTime, compileDuration)

        // A thread that crashed keeps its throwable in `crashStackTrace`; compile errors are
        // instead read from each worker's reporter on the next line.
        val hasCrashed = workerThreads.exists(_.crashStackTrace.isDefined)
        val hasErrors = workers.exists(_.currentRound.global.reporter.hasErrors)

        /** If at least one worker has crashed, then the build has crashed */
        if (hasCrashed) {
          workerThreads.foreach(_.logCrash())
        }

        def hasErrorsOrCrashed = hasCrashed || hasErrors

        logger.info(s"Hydra compiling: $compileDuration ms")

        // Run counting, metrics, timing files and rebalancing happen only when no worker reported
        // errors or crashed.
        if (!hasErrorsOrCrashed) {
          // Increment the number of compilation events that have
          // occurred since the initialization of Hydra.
          val compileEventCount = GlobalRegistry.get(CompilationRunCount).getOrElse(0)
          GlobalRegistry.set(CompilationRunCount, compileEventCount +  1)

          serializeMetrics(settings, workerThreads)(localRegistry)

          if (isFullBuild) {
            // late files are left out of the unit metrics
            val unitMetrics =
              // Sorted by decreasing total time; both the slow-file count and `AutoBalancer` use
              // this order.
              workers.flatMap(_.compilationUnitMetrics.filterNot(_.lateFile))
                .sorted(CompilationUnitMetrics.DecreasingTotalTime)

            // `takeWhile` is correct only because of the sort: times 9000, 7000, 3000 with a
            // threshold of 5000 give 2.
            val slowFilesCount = unitMetrics.takeWhile(_.totalTime > settings.slowFileThreshold).size
            if (slowFilesCount > 0) {
              hydraReporter.warning(s"There were $slowFilesCount source files that took more than ${settings.slowFileThreshold / 1000} seconds to compile.")
            }

            /** Store the timing metrics */
            new Metrics(unitTimingsFile).write(unitMetrics, settings.rootDirectoryPath)

            /** capture the time spend in late files for each worker and the total compile time of that worker */
            val workerTimes = (workers zip workerThreads) map { case (w, t) =>
                val lateTimers = w.compilationUnitMetrics.filter(_.lateFile)
                val lateFileTime = lateTimers.map(_.totalTime).sum
                w.logger.info(s"Total time in late files: $lateFileTime ms in ${lateTimers.size} late files")
                (lateFileTime, t.compileTime)
            }

            // With a factor of 0.5, a worker that ran 20000 ms and spent 12000 ms in late files
            // triggers the warning.
            if (workerTimes exists { case (lateFileTime, workerTime) => lateFileTime > workerTime * settings.lateFileThreshold } ) {
              hydraReporter.warning(s"The time spent in late files is high, limiting parallelization.")
            }

            // On imbalance, the sources are regrouped from the measured unit times and written as
            // the auto partition file, each group sorted by path so the file content is stable.
            if (unbalancedCompilation(settings.hydraTag.value, settings.sourcePartitioner.value, workers.zip(workerThreads), hydraReporter)) {
              val balancer = new AutoBalancer(unitMetrics, sources)
              val groupedSources = balancer.apply(cpus)
              val autoPartitionFile = SourcePartitioner.obtainAutoPartitionFile(settings)

              if (generatePartitionFile(groupedSources.map(_.sortBy(_.path)), autoPartitionFile, settings.rootDirectoryPath))
                logger.info(s"An automatically balanced partition file has been created in ${autoPartitionFile.getAbsolutePath}. " +
                  "It will be used by subsequent builds.")
            }
          }

          /** Store metrics in CSV format */
          if (settings.timingsFile.value.nonEmpty) {
            val timings = new Timings(new File(settings.timingsFile.value))
            timings.writeBuildInfo(BuildInfo(settings.hydraTag.value, workers.length)(localRegistry))
          }

          // With 60000 ms of compilation and a factor of 0.2, more than 12000 ms of GC triggers
          // the warning; no recorded GC time means no warning.
          if (localRegistry.get(GarbageCollectionTime)
            .map(_.toMillis > compileDuration * settings.gcActivityThreshold)
            .getOrElse(false)) {

            hydraReporter.warning("High GC activity detected during compilation.")
          }
        }

        /** Save the pickle store */
        PickleStore.writeTo(settings.pickleFile, context.pickleStore) match {
          case Failure(ex) => logger.error(s"Error writing cache file: ${ex.getMessage}", ex)
          case _ =>
        }

        if (context.pickleStore.potentialBugMessages.nonEmpty) {
          reporter.echo(NoPosition,
            "Hydra is not performing at its best on this project. Please, open a support case by sending an email to "
              + SupportEmail + s" with the ${settings.rootDirectoryPath}/.hydra/<build-tool>/hydra.log in attachment.")
        }
        // Crash messages are reported only when no compile errors exist. A stack overflow is
        // checked first, then out of memory, and otherwise every crash trace is printed; any crash
        // returns Right(true).
        if (!hasErrors && hasCrashed) {

          if (workerCrashedWithStackOverflow(workerThreads)) {
            reporter.error(NoPosition,
              "StackOverflowError during compilation. Please increase the the stack size by passing "
                + s"-Xss64m to the JVM (adjust the value based on your needs). See $StackOverflowMemory")
          } else {
            if (workerCrashedWithOutOfMemory(workerThreads)) {
              reporter.error(NoPosition,
                "OutOfMemoryError during compilation. Please increase the heap size by passing "
                  + s"-Xmx8192m to the JVM (adjust the value based on your needs). See $TuningMemory")
            } else {
              workerThreads.foreach(_.crashStackTrace.foreach(_.printStackTrace()))
              reporter.error(NoPosition,
                "A Hydra worker crashed during compilation. Please, open a support case by sending an email to "
                  + SupportEmail + s" with the ${settings.rootDirectoryPath}/.hydra/<build-tool>/hydra.log in attachment.")
            }
          }

          Right(true)
        }
        else Right(hasErrors)
      } finally {
        license.release()
      }
    }
    else {

      // Info-only path: a worker's Global is built just to produce the message, and Left signals
      // that nothing was compiled.
      val compiler = newWorker(1).currentRound.global

      // Only print the requested information, no compilation is run:
      compiler.reporter.echo(command.getInfoMessage(compiler))
      Left(CompilerSettingsError("Compiler option supplied that disabled actual compilation."))
    }
  }

  /**
   * An empty minimum allows every version; a version string that fails to parse counts as
   * unsupported.
   */
  private def isScalaVersionSupported(license: com.nortania.hydra.license.HydraLicense): Boolean = {
    val minScalaVersion = license.minAllowedScalaVersion
    if (minScalaVersion.nonEmpty) {
      Try {
        val currentVersion = Version.parse(scala.util.Properties.versionNumberString)
        val minAllowed = Version.parse(minScalaVersion)

        currentVersion >= minAllowed
      }.getOrElse(false)
    } else true
  }

  /**
   * A failure to create the serializer is logged and does not fail the build.
   */
  private def serializeMetrics(settings: HydraSettings, workerThreads: List[WorkerThread])(
    implicit registry: LocalRegistry): Unit = {

    if (MetricsSerializationEnabled) {
      MetricsSerializer(settings.hydraMetricsDirectoryPath) match {
        case Success(serializer) =>
          serializer.serialize(settings, workerThreads)
        case Failure(cause) =>
          logger.error("Failed to create metrics serializer.", cause)
      }
    } else {
      logger.info("Metrics serialization is disabled.")
    }
  }

  /**
   * Runs when the setting or the hydra.createArgsFile system property is present. The
   * createArgsFile flag is dropped from the recorded arguments, and the source paths follow a
   * comment separator; only IOException is caught.
   */
  def createArgsFile(settings: HydraSettings, sources: Seq[AbstractFile]): Unit = try {
    if (settings.createArgsFile.value || BooleanProp.keyExists("hydra.createArgsFile")) {
      val argsFile = new File(settings.hydraStore.value, "repro.args")
      argsFile.getParentFile.mkdirs()
      val output = new StringBuffer
      output.append((settings recreateArgs).filterNot(_ == settings.createArgsFile.name).mkString("\n"))
      output.append("\n\n# source files\n")
      output.append(sources.map(_.path).mkString("\n"))
      Utils.write(argsFile, output.toString())
    }
  } catch {
    case e: IOException => logger.error(s"Error writing args file: ${e.getMessage}")
  }

  /**
   * Compares the fastest and slowest thread times. With 4 workers and a fastest time of 10000 ms
   * the margin is max(2000, 1000), so the threshold is 12000 and a slowest time of 13000 counts as
   * unbalanced. Callers always pass at least worker0, so `head` and `last` have an element.
   */
  private def unbalancedCompilation(tag: String, partitionStrategy: String,
                                    workers: List[(ScalaWorker[HydraGlobal], WorkerThread)],
                                    hydraReporter: HydraReporter): Boolean = {

    val workersCompileTime = workers.map { case (_, worker) => worker.compileTime }
    val sortedCompileTimes = workersCompileTime.sortWith(_ <= _)
    val fastestTime = sortedCompileTimes.head
    val slowestTime = sortedCompileTimes.last
    val compileTimeThreshold = fastestTime + Math.max(500 * workers.size, fastestTime / 10)
    logger.info(s"Compile time threshold for reporting unbalanced workers is $compileTimeThreshold ms.")
    if (slowestTime > compileTimeThreshold) {
      logger.warn(
        s"[$tag] Hydra workers are unbalanced. Fastest worker finished in $fastestTime ms, " +
          s"while slowest worker finished in $slowestTime ms.",
        Array[AnyRef]("Hydra automatically re-balances workers, next compilation should be faster."): _*
      )

      // Only non-auto strategies get this advice, since "auto" already rebalances.
      if (partitionStrategy != "auto") {
        val reporter = workers.head._1.currentReporter
        reporter.echo(s"[$tag] Hydra workers are unbalanced. Consider using the default " +
          "\"auto\" source partition strategy instead for optimal workers' workload.")
      }
      true
    } else false
  }

  /**
   * Writes blocks such as "# worker 0" followed by one path per line, with a blank line between
   * workers. It returns false only on IOException.
   */
  def generatePartitionFile(groupedSources: Seq[List[AbstractFile]],
                            partitionFile: File, rootDirectoryPath: Path): Boolean = {
    try {
      Option(partitionFile.getParentFile).foreach(_.mkdirs())

      // relativize the paths of each worker's files before serializing.
      val contents = groupedSources.zipWithIndex.map { case (sources, idx) =>

        // Paths that cannot be relativized are kept absolute.
        val maybeRelativePaths = sources.map { src =>
          val absolutePath = Paths.get(src.path)
          // `relativize` throws for paths of a different kind or root, and such paths are then
          // kept absolute.
          Try(rootDirectoryPath.relativize(absolutePath)).getOrElse(absolutePath)
        }

        s"# worker $idx\n" + maybeRelativePaths.mkString("\n")
      }.mkString("\n\n")

      Utils.write(partitionFile, contents)
      true
    } catch {
      case e: IOException =>
        logger.error(s"Error writing partition file: ${e.getMessage}")
        false
    }
  }

  /**
   * True if any thread's crash throwable is a StackOverflowError.
   */
  private def workerCrashedWithStackOverflow(workerThreads: Seq[WorkerThread]): Boolean =
    workerThreads.exists(_.crashStackTrace.exists(_.isInstanceOf[StackOverflowError]))

  /**
   * True if any thread's crash throwable is an OutOfMemoryError.
   */
  private def workerCrashedWithOutOfMemory(workerThreads: Seq[WorkerThread]): Boolean =
    workerThreads.exists(_.crashStackTrace.exists(_.isInstanceOf[OutOfMemoryError]))
}
