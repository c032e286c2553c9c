package com.nortania.hydra

import scala.annotation.tailrec
import scala.collection.immutable.Seq
import scala.collection.mutable.ListBuffer
import scala.reflect.io.AbstractFile

/**
  * Partitions sources into distinct groups, one for each package, and then distributes the groups
  * among available workers, so that each worker gets an equal number of files to compile.
  * The algorithm doesn't try to minimize the number of packages in each worker, but it greedily fills
  * a worker with the package whose size best matches the worker's remaining capacity,
  * moving to next worker when the current one is full.
  *
  * @param sources Sources to partition
  */
class PackageAwarePartitioner(protected val sources: List[AbstractFile]) extends SourcePartitioner {

  override protected def partitionSources(cpus: Int): Seq[List[AbstractFile]] = {

    // Rounded up. For 10 files and 4 cpus this gives 3 per worker.
    val filesPerWorker: Int = math.ceil(sources.length.toDouble / cpus).toInt

    // groups sources by the parent directory of their underlying java.io.File
    val packages: Iterable[PackageDir] =
      sources.groupBy(_.file.getParent).mapValues(files ⇒ PackageDir(files)).values

    @tailrec
    def allocate(sol: Vector[List[AbstractFile]],
                 current: ListBuffer[AbstractFile],
                 unallocated: Set[PackageDir]): Vector[List[AbstractFile]] = {

      if (!unallocated.isEmpty) {
        val available = filesPerWorker - current.size
        if (available > 0) {
          // Picks the package whose size is closest to the remaining room. Packages are never
          // split, so a worker can exceed filesPerWorker. Ties follow Set iteration order.
          val bestPackage = unallocated.minBy(p ⇒ math.abs(available - p.files.size)).files
          allocate(sol, current ++ bestPackage, unallocated - PackageDir(bestPackage))
        } else {
          // A worker closes only once full, so every closed group holds at least filesPerWorker
          // files and the group count never exceeds cpus.
          allocate(sol :+ current.toList, ListBuffer.empty, unallocated)
        }
      } else {
        // The last group is kept even if it is only partly filled.
        sol :+ current.toList
      }

    }

    allocate(
      sol = Vector.empty,
      current = ListBuffer.empty,
      unallocated = packages.toSet
    )

  }

}
