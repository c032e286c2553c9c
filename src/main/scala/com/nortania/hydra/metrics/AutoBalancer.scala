package com.nortania.hydra
package metrics

import scala.collection.mutable
import scala.collection.immutable.Seq
import scala.reflect.io.AbstractFile
import java.io.File
import java.nio.file.{Path, Paths}

import com.nortania.hydra.logging.LazyLogging

/**
 * This class can partition sources into chunks by balancing the compilation time of each chunk.
 *
 * Sources are partitioned as follows:
 *
 * 1) fileWeights = sources.map( file => (file, weight(file)) to get weight for each source file.
 *
 * 2) fileWeights are sorted in decreasing order.
 *
 * 3) Each file is removed from the head of the list and added to the worker with minimum current load.
 *
 * @param metrics Metrics containing type check times of individual source files.
 *
 * @param sources List of source files to partition.
 */
class AutoBalancer(metrics: Seq[SourceFileWeight], val sources: List[AbstractFile]) extends SourcePartitioner with LazyLogging {

  /**
   * If two metrics share a path, toMap keeps the later one.
   */
  val weight: Map[Path, Int] = metrics.map( m => (m.filePath, m.totalTime) ).toMap

  override def partitionSources(cpus: Int): Seq[List[AbstractFile]] = {

    val workers = Vector.fill(cpus)(new mutable.ListBuffer[AbstractFile]())

    def minLoadIndex(capacity: Vector[Int]): Int =
      // Strict less-than means ties go to the lowest index. cpus must be positive, or workers(0)
      // fails below.
      capacity.zipWithIndex.foldLeft(0){
        case (idx, (cap, i)) =>
          if (cap < capacity(idx)) i else idx
      }

    def getFileWeight(f: Path): Int =
      weight.getOrElse(f, {
        logger.warn(s"Could find $f in unit metrics.")
        1
      }
    )

    val initialLoad = Vector.fill(cpus)(0)

    // Heaviest files go first, each to the least-loaded worker. Files with no metric weigh 1. The
    // sort is stable, so equal weights keep source order. For weights 5,4,3,3 on 2 cpus, the load
    // goes (5,0), (5,4), (5,7), (8,7).
    val load = sources.map(src => (src, weight.getOrElse(Paths.get(src.path), 1) ) ).sortBy(- _._2).foldLeft(initialLoad){ case (load, fileWeight) =>
      val chosenWorker = minLoadIndex(load)
      workers(chosenWorker).append(fileWeight._1)
      load.updated(chosenWorker, load(chosenWorker) + fileWeight._2)
    }

    logger.info("Balanced workers with distribution (ms): "+ load.mkString(":"))

    addPackageFiles(workers.map(_.toList))
  }
}

object AutoBalancer {

  /**
    * Creates new AutoBalancer source partitioner instance.
    *
    * @param unitTimingsFile unit metrics file
    * @param sources List of source files
    * @param rootDirectory Root directory of sources (used to resolve full file path form metrics file)
    *
    * @return New instance of AutoBalancer
    */
  def apply(unitTimingsFile: File, sources: List[AbstractFile], rootDirectory: Path): Option[AutoBalancer] = {
    val unitMetrics = new Metrics(unitTimingsFile).read(rootDirectory)
    // With no usable metrics there is nothing to balance on, so no balancer is built.
    if (! unitMetrics.isEmpty) Some( new AutoBalancer(unitMetrics, sources) )
    else None
  }

}
