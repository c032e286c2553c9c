/*
 * Extends the Scala compiler's Settings with Hydra options for worker threads, source
 * partitioning, timing, partition and metrics files, and warning level. Some values come from JVM
 * system properties instead of flags, each with a fallback default. The derived paths are lazy, so
 * they read option values on first use. Argument processing also switches to the Java classpath
 * when none was given.
 */
package com.nortania.hydra

import java.io.File
import java.nio.file.{Path, Paths}

import com.nortania.hydra.license.HydraLicenseChecker
import com.nortania.license.HydraLicenseStore

import scala.collection.immutable
import scala.reflect.io.AbstractFile
import scala.tools.nsc.Settings

class HydraSettings(errorFn: String => Unit) extends Settings(errorFn) {

  def this() = this(Console.println)

  /**
   * Accepts 1 to 1000 threads and defaults to 1; -c is a shorter alias for the same option.
   */
  val cpus = IntSetting(
    "-cpus",
    "The number of threads to use for compilation",
    1,
    Some((1, 1000)),
    _ => None
  ) withAbbreviation "-c"

  val sourcePartitioner = ChoiceSetting(
    "-YsourcePartitioner",
    "<strategy>",
    "The strategy to use when partitioning files between workers",
    List("auto", "explicit", "package", "plain"),
    "auto")

  val timingsFile = StringSetting(
    "-YtimingsFile",
    "filename.csv",
    "The name of the csv file where time measurements should be appended",
    "")

  val hydraTag = StringSetting(
    "-YhydraTag",
    "project-name/config",
    "A user-defined tag to be used by Hydra when logging. Usually it is the project name",
    "")

  val partitionFile = StringSetting(
    "-YpartitionFile",
    "filename",
    "The name of the file where partitioning information is stored",
    "")

  val rootDirectory = PathSetting(
    "-YrootDirectory",
    "The root directory used to relativize sources paths put in the generated partition file",
    "")

  val hydraStore = PathSetting(
    "-YhydraStore",
    "The directory where the generated files are stored",
    "")

  val hydraMetricsDirectory = PathSetting(
    "-YhydraMetricsDirectory",
    "The directory where the metrics files are stored",
    Paths.get(sys.props("user.home"), ".nortania", "metrics").toString)

  val hydraWarnings = ChoiceSetting("-YhydraWarnings", "warning level",
    "Issue compilation performance warnings.", List("summary", "off"), "summary")

  val Ymetrics = BooleanSetting("-Ymetrics", "Collect compilation metrics.")

  val createArgsFile = BooleanSetting("-YcreateArgsFile", "Create an args file that can be used to run Hydra CLI.")

  /**
   * Read from a JVM system property, falling back to the license checker's default server URL in
   * external form.
   */
  val ActivationServer = Option(System.getProperty("hydra.license.activationServerUrl")).getOrElse {
    HydraLicenseChecker.DefaultActivationServer.toExternalForm
  }

  val LicenseStore = Option(System.getProperty("hydra.license.store"))
    .map(Paths.get(_))
    .getOrElse(HydraLicenseStore.DEFAULT_LICENSE_STORE)

  /**
   * Integer.getInteger falls back to the default when the property is missing or not an integer,
   * but the Double thresholds below make construction throw on a non-numeric value.
   */
  val slowFileThreshold: Int = Integer.getInteger("hydra.metrics.singleFileThresholdMs", 5000)
  val gcActivityThreshold = System.getProperty("hydra.metrics.gcWarningThreshold", "0.3").toDouble
  val lateFileThreshold = System.getProperty("hydra.metrics.lateFileThreshold", "0.5").toDouble
  val maxUnitLevelMetricsToPush: Int = Integer.getInteger("hydra.metrics.maxUnitMetricsPush", 10)

  lazy val rootDirectoryPath = Paths.get(rootDirectory.value)
  lazy val hydraMetricsDirectoryPath = Paths.get(hydraMetricsDirectory.value)
  lazy val pickleFile = new File(hydraStore.value, "hydra.db")

  override def processArguments(arguments: List[String], processAll: Boolean): (Boolean, List[String]) = {
    // Parsing runs first so the classpath check sees any classpath the arguments supplied; the
    // parse result is returned unchanged.
    val result = super.processArguments(arguments, processAll)

    fixScalaClasspath()

    result
  }

  /**
   * Lists the single output directory, if one is set, followed by every mapped output directory;
   * duplicates are kept.
   */
  lazy val allOutputDirectories: immutable.Seq[AbstractFile] =
    outputDirs.getSingleOutput.toList ++ outputDirs.outputs.map(_._2)

  private def fixScalaClasspath(): Unit = {
    // Without an explicit classpath, use the Java classpath.
    if (classpath.isDefault) {
      usejavacp.value = true
    }
  }
}
