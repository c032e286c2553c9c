package com.nortania.hydra

import scala.annotation.tailrec
import scala.collection.immutable.Seq
import scala.reflect.io.AbstractFile
import scala.util.Random

/**
  * Divides sources into N partitions of equal size suitable for efficient parallel compilation with N available CPUs.
  *
  * It disregards any package structure and just assigns source files to partitions at random.
  * As a result the compilation of a single partition may have cross dependencies on all
  * other partitions.
  *
  * @param srcs Sources to partition
  */
class PlainSourcePartitioner(srcs: List[AbstractFile]) extends SourcePartitioner {

  /**
   * A fixed seed gives the same shuffle for the same input order, so partitions stay stable across
   * runs.
   */
  private val random = new Random(1) // use fixed seed

  protected val sources = random.shuffle(srcs)

  override protected def partitionSources(cpus: Int): Seq[List[AbstractFile]] = {

    // The first sources.length % cpus groups take one extra file. For 10 files and 4 cpus the
    // sizes are 3, 3, 2, 2. With fewer files than cpus, each file gets its own group and fewer
    // groups result.
    val minFilesPerWorker = sources.length / cpus

    @tailrec
    def computePartitions(sources: List[AbstractFile], acc: Seq[List[AbstractFile]], extraFilesToAssign: Int = 0): Seq[List[AbstractFile]] = {
      if (sources.isEmpty) acc
      else {
        if (extraFilesToAssign > 0) {
          val (group, rest) = sources.splitAt(minFilesPerWorker + 1)
          computePartitions(rest, acc :+ group, extraFilesToAssign - 1)
        } else {
          val (group, rest) = sources.splitAt(minFilesPerWorker)
          computePartitions(rest, acc :+ group)
        }
      }
    }

    val distribution = computePartitions(sources, Seq.empty[List[AbstractFile]], sources.length % cpus)
    addPackageFiles(distribution)
  }
}
