/*
 * Compiles a two-file project whose classes refer to each other, one worker per file, so each
 * worker must reach the other file through the sourcepath. It then checks that the class files run
 * and what each worker's unit metrics hold. It also covers error reports with the worker prefix,
 * crashed workers, unit timings feeding the auto balancer and partition file, and the dashboard
 * metrics. The shared compile in the companion object is lazy and runs once for the tests that use
 * its results.
 */
package com.nortania.hydra

import java.io.{ByteArrayOutputStream, File, FileInputStream, ObjectInputStream, PrintStream}
import java.net.URLClassLoader
import java.nio.file.Files
import java.time.Instant
import java.util.Date

import com.nortania.dashboard.model.{CompilationMetric, Metric}
import com.nortania.hydra.compiler.utils.Utils
import com.nortania.hydra.metrics.MetricHandle.Local._
import com.nortania.hydra.metrics.{AutoBalancer, LocalRegistry, Metrics, MetricsSerializer}
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import scala.concurrent.ExecutionContext.Implicits.global
import scala.reflect.io.AbstractFile

object ParallelCompileTest {
  /**
   * A calls q.B and B calls A.value, so neither file compiles alone; B.total is 1 + 41 = 42.
   */
  def crossReferencingProject = new TestProject(
    "p/A.scala" -> "package p\n\nclass A {\n  def b = new q.B\n  def value = 1\n}\n",
    "q/B.scala" -> "package q\n\nclass B {\n  def total = new p.A().value + 41\n}\n")

  /** One worker a file, each reaching the other's file through the sourcepath. */
  lazy val (project, settings, registry, threads) = {
    val project = crossReferencingProject
    // Two workers are requested. The tag core/test comes back in the dashboard test as module name
    // core and compilation scope test.
    val settings = project.settings("-cpus", "2", "-YhydraTag", "core/test")
    val registry = new LocalRegistry
    registry.set(SourcesCount, 2)
    // A start time of 1000 ms since the epoch gives the serialized file the name core-1000 and
    // sets the module timestamp.
    registry.set(CompileStartTime, new Date(1000))
    registry.set(IsFullBuild, true)
    // Utils.timed pairs the elapsed time with compile's result, and only the threads are kept from
    // that (context, threads) pair.
    val (duration, (_, threads)) = Utils.timed(project.compile(settings, project.sources.map(List(_)), registry = registry))
    registry.set(CompileTime, duration)
    (project, settings, registry, threads)
  }
}

class ParallelCompileTest {
  import ParallelCompileTest._

  @Test def workersCompileTheirPartitionsAndReachTheOthersThroughTheSourcepath(): Unit = {
    // sources keeps the order the files were given, so a is p/A.scala and b is q/B.scala.
    val Seq(a, b) = project.sources

    assertTrue(threads.forall(_.crashStackTrace.isEmpty))
    assertFalse(threads.exists(_.worker.currentReporter.hasErrors))
    // The parent loader supplies the Scala library, while this loader takes p and q from the
    // output folder.
    val loader = new URLClassLoader(Array(project.out.toURI.toURL), getClass.getClassLoader)
    val bClass = loader.loadClass("q.B")
    assertEquals(42, bClass.getMethod("total").invoke(bClass.newInstance()))

    // Worker 0 was given A and worker 1 was given B. Each also compiles the other's file as a late
    // file, so each reports both files, with lateFile marking the one it was not given.
    for ((thread, (given, late)) <- threads zip Seq(a -> b, b -> a)) {
      val metrics = thread.worker.compilationUnitMetrics
      assertEquals(Map(given.file.toPath -> false, late.file.toPath -> true), metrics.map(m => m.filePath -> m.lateFile).toMap)
      for (m <- metrics) {
        // loc equals the file's line count, and the typer never counts fewer nodes than the
        // parser.
        assertEquals(Files.readAllLines(m.filePath).size, m.loc)
        assertTrue(m.totalTime >= 0)
        assertTrue(m.parserNodesCount > 0)
        assertTrue(m.typerNodesCount >= m.parserNodesCount)
      }
    }
  }

  @Test def aTypeErrorIsReportedWithTheWorkerPrefix(): Unit = {
    val project = crossReferencingProject
    // The broken file assigns a String to an Int and goes alone to the second partition.
    val broken = project.write("r/C.scala", "package r\n\nclass C {\n  val x: Int = \"no\"\n}\n")
    val err = new ByteArrayOutputStream
    val (_, threads) = Console.withErr(new PrintStream(err, true)) {
      project.compile(project.settings("-cpus", "2"), Seq(project.sources, List(AbstractFile.getFile(broken.getPath))))
    }
    assertFalse(threads(0).worker.currentReporter.hasErrors)
    assertTrue(threads(1).worker.currentReporter.hasErrors)
    // The error reaches stderr prefixed by the worker that compiled it.
    assertTrue(err.toString, err.toString.contains("[worker 1]: ") && err.toString.contains("type mismatch"))
  }

  @Test def aCrashedWorkerIsRecordedAndReleasesTheBackendBarrier(): Unit = {
    val project = crossReferencingProject
    val settings = project.settings("-opt:l:method")
    // newRun throws in every worker, so both threads end up crashed with that exception recorded.
    val (context, threads) = project.compile(settings, project.sources.map(List(_)), _ => throw new IllegalStateException("crash"))
    assertEquals(List("crash", "crash"), threads.map(_.crashStackTrace.get.getMessage))
    // If crashed workers left the barrier closed, this wait would never return. The Future with a
    // ten-second limit turns such a hang into a test failure.
    Await.result(Future(context.awaitStartOfBackend()), 10.seconds)
  }

  @Test def unitTimingsAreWrittenAndReadBackAndBalanceTheNextBuild(): Unit = {
    // Late files are dropped, so each file appears once, from the worker that was given it.
    val unitMetrics = threads.flatMap(_.worker.compilationUnitMetrics).filterNot(_.lateFile)
    val timings = new File(project.store, "unit-timings.csv")
    new Metrics(timings).write(unitMetrics, settings.rootDirectoryPath)
    // Paths are stored relative to the root directory, beginning with src/.
    assertTrue(Files.readAllLines(timings.toPath).get(1).contains(", src/"))
    assertEquals(unitMetrics, new Metrics(timings).read(settings.rootDirectoryPath))

    val heavy = project.write("r/Heavy.scala", "package r\nclass Heavy\n")
    // Heavy.scala is given 1000 ms and the other two files 10 each. With two workers, the balancer
    // puts Heavy alone in the first group and the two light files together in the second.
    val weighted = unitMetrics.head.copy(filePath = heavy.toPath, totalTime = 1000) +: unitMetrics.map(_.copy(totalTime = 10))
    new Metrics(timings).write(weighted, settings.rootDirectoryPath)
    val sources = project.sources :+ AbstractFile.getFile(heavy.getPath)
    // With a timings file present and cleanBuild false, the factory picks AutoBalancer.
    val partitioner = SourcePartitioner(settings, sources, cleanBuild = false, timings)
    assertTrue(partitioner.isInstanceOf[AutoBalancer])
    val groups = partitioner(2)
    assertEquals(List(heavy.getPath), groups.head.map(_.path))
    assertEquals(2, groups(1).size)

    val partitionFile = new File(project.store, "partition.hydra")
    assertTrue(new Hydra().generatePartitionFile(groups, partitionFile, settings.rootDirectoryPath))
    // Each group becomes a "# worker n" section of root-relative paths, with a blank line between
    // sections. Reading the file back gives the same groups.
    assertEquals("# worker 0\nsrc/r/Heavy.scala\n\n# worker 1\nsrc/p/A.scala\nsrc/q/B.scala", new String(Files.readAllBytes(partitionFile.toPath)))
    assertEquals(groups, new ExplicitPartitioner(sources, partitionFile, settings.rootDirectoryPath)(2))
  }

  @Test def dashboardMetricsAreSerializedForTheModule(): Unit = {
    // A timings file at the filesystem root has no folder to name the build tool after.
    settings.timingsFile.value = "/timings.csv"
    // The metrics folder comes from the settings, and the file name joins the module name with the
    // start time in ms.
    val file = Await.result(MetricsSerializer(settings.hydraMetricsDirectoryPath).get.serialize(settings, threads)(registry), 30.seconds)
    assertEquals("core-1000", file.getName)
    val in = new ObjectInputStream(new FileInputStream(file))
    val metric = try in.readObject().asInstanceOf[CompilationMetric] finally in.close()
    assertEquals(Instant.ofEpochMilli(1000), metric.moduleMetric.timestamp)
    assertTrue(metric.moduleMetric.metrics.contains(Metric("workersCount", 2)))
    assertTrue(metric.moduleMetric.metrics.contains(Metric("compilationScope", "test")))
    assertTrue(metric.moduleMetric.metrics.contains(Metric("buildTool", "unknown")))
    assertEquals(List(0, 1), metric.workerMetrics.map(_.workerId).toList)
    // Each of the two workers reports both files, which makes four units, two of them late.
    assertEquals(4, metric.unitMetrics.length)
    assertEquals(2, metric.unitMetrics.count(_.metrics.contains(Metric("isLateUnit", true))))
    assertTrue(metric.unitMetrics.forall(_.metrics.contains(Metric("moduleName", "core"))))
  }
}
