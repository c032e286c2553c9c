package com.nortania.hydra

import com.nortania.hydra.logging.LazyLogging
import com.nortania.hydra.metrics.AutoBalancer
import java.io.File
import java.nio.file.{Path, Paths}
import scala.annotation.tailrec
import scala.collection.immutable.Seq
import scala.reflect.io.AbstractFile

/**
 * Divides sources into specified number of partitions.
 *
 * SourcePartitioners should include all package.scala files in each partition if they are siblings to files
 * belonging to that partition or are ancestors to such files.
 *
 */
trait SourcePartitioner extends LazyLogging {

  protected def sources: List[AbstractFile]
  private val PackageScala = "package.scala"

  /**
   * Lazy because subclasses define sources after this trait initializes, so a strict val would
   * read it before it is set. The key is the parent directory, and it is null for a path with no
   * parent.
   */
  lazy private val packageFileInfo: Map[Path, AbstractFile] = {
    for (src ← sources if src.name == PackageScala)
      yield Paths.get(src.path).getParent → src // parent can be null (for files without package declared)
  }.toMap

  /**
   * Identifies exact package.scala files to be passed to each worker
   *
   * @param distribution Current distribution of files to workers
   * @return The same length as distribution, including the extra package.scala files to be added
   */
  protected def addPackageFiles(distribution: Seq[List[AbstractFile]]): Seq[List[AbstractFile]] = {
    def allParentDirectories(directory: Path): Set[Path] = {
      // Walks up to the filesystem root. For /a/b/c it gives {/a/b/c, /a/b, /a, /}, so both a
      // sibling and every ancestor package.scala are found.
      @tailrec def loop(parents: Set[Path], parentDirectory: Path): Set[Path] = Option(parentDirectory.getParent) match {
        case None         ⇒ parents
        case Some(parent) ⇒ loop(parents + parent, parent)
      }
      // A null directory yields no ancestors.
      if (directory eq null) Set.empty
      else loop(Set(directory), directory)
    }

    distribution.zipWithIndex.map {
      case (workerFiles, idx) ⇒
        val workerSources = workerFiles.toSet
        // A Set, so a package.scala needed by several files of this worker is added only once.
        val additionalFiles = for {
          file ← workerSources
          dir = Paths.get(file.path).getParent
          if dir ne null
          parentDir ← allParentDirectories(dir)
          packageFile ← packageFileInfo.get(parentDir)
          // Skips package files the worker already compiles, so none appears twice in one list.
          if !workerSources(packageFile)
        } yield packageFile

        if (additionalFiles.nonEmpty) logger.debug("Adding package files {} to worker {}", additionalFiles, idx)
        // Original files keep their order and the extra package files follow, so the result keeps
        // the same worker count and indices.
        workerFiles ++ additionalFiles
    }
  }

  /**
   * Divides sources into specified number of partitions.
   * Ensures that the number of partitions does not exceed cpus.
   *
   * @param cpus Desired number of partitions
   */
  def apply(cpus: Int): Seq[List[AbstractFile]] = {
    if (sources.isEmpty) {
      logger.info("No sources to compile.")
      // One empty partition rather than none, so callers always get at least one group.
      Seq(Nil)
    } else {
      val groupedSources = partitionSources(cpus)
      // A package.scala copied into several groups must count once, hence distinct on both sides.
      // Every source must land in some group.
      assert(
        sources.distinct.length == groupedSources.flatten.distinct.size,
        s"We started with ${sources.distinct.length} sources, but after partitioning we have ${groupedSources.flatten.distinct.size} files!")
      // Strategies may return fewer groups than cpus but never more.
      assert(
        groupedSources.size <= cpus,
        s"Houston, we have a problem: expected $cpus partitions, but got ${groupedSources.size}.")
      groupedSources
    }
  }

  /**
   * Internal method to be implemented by subclasses.
   *
   * Divides sources into groups. Number of resulting groups depends on the chosen strategy.
   *
   * Each group is processed by a single Hydra worker.
   *
   * @param cpus Number of cpus that we wish to utilize for building the project
   * @return A sequence of source file groups. Number of groups can be anything from 1 to cpus.
   */
  protected def partitionSources(cpus: Int): Seq[List[AbstractFile]]

}

object SourcePartitioner extends LazyLogging {

  def obtainAutoPartitionFile(settings: HydraSettings): File = {
    val autoPartitionFileName = "partition.hydra"
    new File(settings.hydraStore.value, autoPartitionFileName)
  }

  /**
   * Picks-up the appropriate source partitioner based on the configuration parameters
   */
  def apply(settings: HydraSettings, sources: List[AbstractFile], cleanBuild: Boolean, unitTimingsFile: File) = {

    // Timings are used only for an incremental build with an existing timings file. An
    // AutoBalancer result of None falls back to the configured strategy.
    if (cleanBuild || !unitTimingsFile.exists)
      fullBuildPartitionStrategy(settings, sources)
    else
      AutoBalancer(unitTimingsFile, sources, settings.rootDirectoryPath).getOrElse {
        logger.info("Unit timings could not be used for incremental compile. Falling back to full build partition strategy for partitioning sources to compile.")
        fullBuildPartitionStrategy(settings, sources)
      }

  }

  private def fullBuildPartitionStrategy(settings: HydraSettings, sources: List[AbstractFile]): SourcePartitioner =
    // Any other setting value throws a MatchError.
    settings.sourcePartitioner.value match {
      case "package" ⇒
        new PackageAwarePartitioner(sources)

      case "plain" ⇒
        new PlainSourcePartitioner(sources)

      case "explicit" ⇒
        val explicitPartitionFile = new File(settings.partitionFile.value)
        new ExplicitPartitioner(sources, explicitPartitionFile, settings.rootDirectoryPath)

      case "auto" ⇒
        val autoPartitionFile = obtainAutoPartitionFile(settings)

        if (autoPartitionFile.exists) {
          logger.info(s"Using automatically generated balanced partition file $autoPartitionFile")
          val strategy = new ExplicitPartitioner(sources, autoPartitionFile, settings.rootDirectoryPath)

          // The generated file is reused only if its section count equals the configured worker
          // count. Otherwise ExplicitPartitioner would itself fall back later.
          if (strategy.partitions.length == settings.cpus.value)
            strategy
          else {
            logger.info(s"Partitions in $autoPartitionFile (${strategy.partitions.length}) differ from number of Hydra workers (${settings.cpus.value}). Falling back to plain partition strategy.")
            new PlainSourcePartitioner(sources)
          }

        } else {
          logger.info(s"No automatically balanced partition file $autoPartitionFile exist yet. Using plain partition strategy.")
          new PlainSourcePartitioner(sources)
        }
    }
}
