/*
 * Checks the files that the metrics code writes and reads: the build timings CSV, the generic
 * CSVWriter and the per-unit timings read back by Metrics. It also checks the throughput helper,
 * garbage collection monitoring, and the repro args file written by Hydra.createArgsFile. Each
 * test writes into its own temp folder or project.
 */
package com.nortania.hydra

import java.io.File
import java.lang.ref.WeakReference
import java.nio.file.{Files, Paths}
import java.text.SimpleDateFormat

import com.nortania.hydra.metrics.MetricHandle.Local._
import com.nortania.hydra.metrics._
import com.nortania.hydra.monitor.GarbageCollection
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._
import scala.concurrent.duration._
import scala.tools.nsc.reporters.StoreReporter

class MetricsFilesTest {

  val dir: File = Files.createTempDirectory("hydra").toFile

  private def lines(file: File) = Files.readAllLines(file.toPath).asScala.toList

  @Test def buildTimingsGetAHeaderOnceAndARowABuild(): Unit = {
    val file = new File(dir, "target/timings.csv")
    val registry = new LocalRegistry
    // The date is parsed in the default time zone and printed in the same zone, so the row keeps
    // the wall-clock time in its own layout.
    registry.set(CompileStartTime, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-31 23:00:00"))
    registry.set(SourcesCount, 12)
    registry.set(CompileTime, 3456)
    new Timings(file).writeBuildInfo(BuildInfo("core", 2)(registry))
    // The first row was written before any GC time was set, so it shows Disabled; the second shows
    // 78 for 78 milliseconds. Neither the second Timings nor its row adds a second header to the
    // existing file.
    registry.set(GarbageCollectionTime, 78.millis)
    new Timings(file).writeBuildInfo(BuildInfo("core", 2)(registry))
    assertEquals(List(BuildInfo.header,
      "2026/12/31 23:00:00,                      core,   2,    12,      3456, Disabled",
      "2026/12/31 23:00:00,                      core,   2,    12,      3456,        78"), lines(file))
  }

  @Test def csvWriterWritesTheHeaderOnlyToANewOrReplacedFile(): Unit = {
    val file = new File(dir, "rows.csv")
    // When the file is new, an appending writer writes the header first. The next appending writer
    // finds the file there and adds rows only.
    new CSVWriter(file, append = true, "h").write("1")
    new CSVWriter(file, append = true, "h").writeAll(Seq("2", "3"))
    assertEquals(List("h", "1", "2", "3"), lines(file))
    // With append false the file is replaced, and the header is written again.
    new CSVWriter(file, append = false, "h").write("4")
    assertEquals(List("h", "4"), lines(file))
  }

  @Test def unitTimingsSkipAMalformedRowAndDropAllOnABadValue(): Unit = {
    val file = new File(dir, "unit-timings.csv")
    val row = "1, src/A.scala, 20, false, 3, 40, 50, 6, 300"
    Files.write(file.toPath, s"${CompilationUnitMetrics.header}\n$row\n1, src/B.scala, 20\n".getBytes)
    // The row with only three fields is skipped. The relative path is resolved against the given
    // root, giving /root/src/A.scala.
    assertEquals(List(CompilationUnitMetrics(1, Paths.get("/root/src/A.scala"), 20, false, 3, 40, 50, 6, 300)),
      new Metrics(file).read(Paths.get("/root")))
    Files.write(file.toPath, s"${CompilationUnitMetrics.header}\n$row\n1, src/B.scala, x, false, 3, 40, 50, 6, 300\n".getBytes)
    // One non-numeric field makes read drop every row, the valid one too.
    assertEquals(Nil, new Metrics(file).read(Paths.get("/root")))
  }

  @Test def throughputIsPerSecondAndNoneWithoutElapsedTime(): Unit = {
    // 500 in 2000 ms is 250 a second; zero elapsed time gives None instead of dividing by zero.
    assertEquals(Some(250), computeThroughputInSeconds(500, 2000))
    assertEquals(None, computeThroughputInSeconds(500, 0))
  }

  @Test def garbageCollectionTimeIsRecorded(): Unit = {
    val registry = new LocalRegistry
    // monitoredExecution returns the body's value, here 7. Calling System.gc() in the body makes a
    // collection, and so a recorded time, likely.
    assertEquals(7, GarbageCollection.monitoredExecution(registry, new StoreReporter) { System.gc(); 7 })
    assertTrue(registry.get(GarbageCollectionTime).isDefined)
    // A body that throws still removes the listener, which would otherwise keep its reporter.
    def throwingBody(): WeakReference[StoreReporter] = {
      val reporter = new StoreReporter
      try GarbageCollection.monitoredExecution(registry, reporter)(sys.error("body failed"))
      catch { case _: RuntimeException => }
      // Only a weak reference leaves the function, so nothing in the test keeps the reporter
      // reachable.
      new WeakReference(reporter)
    }
    val reporter = throwingBody()
    // System.gc() only requests a collection, so it is retried up to five times, stopping once the
    // reference has cleared.
    for (_ <- 1 to 5 if reporter.get != null) System.gc()
    assertNull(reporter.get)
  }

  @Test def reproArgsHoldTheArgumentsAndThenTheSources(): Unit = {
    val project = new TestProject("a/A.scala" -> "package a\n")
    new Hydra().createArgsFile(project.settings("-YcreateArgsFile", "-deprecation"), project.sources)
    val args = lines(new File(project.store, "repro.args"))
    // The option that asks for the args file is left out of it, while other options and the
    // sourcepath stay.
    assertFalse(args.contains("-YcreateArgsFile"))
    assertTrue(args.contains("-deprecation") && args.contains(project.src.getPath))
    // The file ends with a blank line, a "# source files" marker and one line per source path.
    assertEquals(List("", "# source files", project.sourceFiles.head.getPath), args.takeRight(3))
  }
}
