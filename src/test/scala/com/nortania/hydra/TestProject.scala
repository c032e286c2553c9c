/*
 * Builds a throwaway project in a temp folder with src, out and store subfolders and writes the
 * given sources there. It supplies compiler arguments, settings and file handles for that project.
 * compile sets up a shared context, starts one worker thread per partition, and joins them all
 * while garbage collection is monitored.
 */
package com.nortania.hydra

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

import com.nortania.hydra.compiler.classpath.ParsedLogicalPackage
import com.nortania.hydra.compiler.{HydraContext, HydraGlobal, ScalaWorker}
import com.nortania.hydra.metrics.LocalRegistry
import com.nortania.hydra.monitor.GarbageCollection
import com.nortania.scalac.PickleStore

import scala.collection.concurrent.TrieMap
import scala.reflect.io.AbstractFile
import scala.tools.nsc.{CompilerCommand, Global}

/** A small source tree in a temp folder, compiled from behind the licence check as Hydra.compile does. */
class TestProject(files: (String, String)*) {
  /**
   * The canonical form keeps symbolic links out of root, so paths built from it compare equal to
   * canonical paths found elsewhere.
   */
  val root: File = Files.createTempDirectory("hydra").toFile.getCanonicalFile
  val src = new File(root, "src")
  val out = new File(root, "out")
  val store = new File(root, "store")
  out.mkdirs()

  /**
   * The files are written in the constructor, in the given order, and sources keeps that order.
   */
  val sourceFiles: List[File] = files.toList.map { case (path, content) => write(path, content) }

  def write(path: String, content: String): File = {
    val file = new File(src, path)
    file.getParentFile.mkdirs()
    Files.write(file.toPath, content.getBytes(UTF_8))
    file
  }

  def args(extra: String*): List[String] =
    // -YrootDirectory is the root against which the timings and partition files store relative
    // src/ paths.
    List("-sourcepath", src.getPath, "-d", out.getPath, "-YhydraStore", store.getPath,
      "-YhydraMetricsDirectory", new File(store, "metrics").getPath, "-YrootDirectory", root.getPath) ++ extra

  /**
   * HydraSettings gets sys.error as its error handler, so a bad argument throws at once.
   */
  def command(extra: String*): CompilerCommand = new CompilerCommand(args(extra: _*), new HydraSettings(sys.error))

  def settings(extra: String*): HydraSettings = command(extra: _*).settings.asInstanceOf[HydraSettings]

  /**
   * Each call makes fresh AbstractFile handles for the written files.
   */
  def sources: List[AbstractFile] = sourceFiles.map(f => AbstractFile.getFile(f.getPath))

  /** Starts one worker a partition, as Hydra.compile does after the licence check, and waits for them. */
  def compile(settings: HydraSettings, partitions: Seq[List[AbstractFile]],
              newRun: HydraGlobal => HydraGlobal#Run = g => new g.HydraRun(),
              registry: LocalRegistry = new LocalRegistry): (HydraContext, List[WorkerThread]) = {
    // One context carries both the outline-parsed package tree and the pickle store, which is read
    // from the settings' pickle file or else created empty. Every worker shares it.
    val context = new HydraContext(ParsedLogicalPackage.collectLogicalPackages(settings),
      PickleStore.readFrom(settings.pickleFile).getOrElse(new PickleStore(TrieMap.empty)))
    // The barrier is sized to the number of partitions, one party per worker.
    if (Compat.shouldInstallBackendBarrier(settings)) context.installBackendBarrier(partitions.size)
    val threads = partitions.toList.zipWithIndex.map { case (srcs, i) =>
      val worker = new ScalaWorker[HydraGlobal](i, settings, reporter => new Global(settings, reporter) with HydraGlobal, newRun, context)
      new WorkerThread(worker.prefix, srcs, worker)
    }
    // Every thread starts before any is joined, so the workers run side by side. GC time goes into
    // the given registry, reported through the first worker's reporter.
    GarbageCollection.monitoredExecution(registry, threads.head.worker.currentReporter) {
      threads.foreach(_.start())
      threads.foreach(_.join())
    }
    (context, threads)
  }
}
