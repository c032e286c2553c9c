package com.nortania.hydra

import java.io.{File, IOException}
import java.nio.file.{Path, Paths}

import com.nortania.hydra.logging.LazyLogging

import scala.collection.immutable.Seq
import scala.collection.mutable.ListBuffer
import scala.io.{Codec, Source}
import scala.reflect.io.AbstractFile

/**
  * Partitions sources according to partition file.
  *
  * @param sources       Sources to partition
  * @param partitionFile Partition file describing desired partitioning
  * @param rootDirectory root directory of the project, against which the paths in partition file should be resolved against
  */
class ExplicitPartitioner(
    protected val sources: List[AbstractFile],
    partitionFile: File,
    rootDirectory: Path)
    extends SourcePartitioner with LazyLogging {

  /**
   * Read on first access, so read errors surface wherever partitions is first used.
   */
  lazy private[hydra] val partitions = readPartitionFile()

  private def fallbackToPlainPartitioner(cpus: Int): Seq[List[AbstractFile]] = {
    new PlainSourcePartitioner(sources)(cpus)
  }

  /**
    * Partitions sources according to partition file.
    *
    * Falls back to plain partitioner if there is a mismatch between the number of partitions and cpus,
    * if some sources are missing from the partition file, or if the partition file can't be read.
    * Files listed in the partition file that are not among the sources are ignored.
    *
    * @param cpus cpus that we wish to utilize for this build
    */
  override def partitionSources(cpus: Int): Seq[List[AbstractFile]] = try {
    // Duplicates are only logged. A file listed in two sections ends up in both groups.
    warnDuplicates(partitions)

    val sourcesSet = sources.toSet
    val sourcesFromPartitionFile = partitions.flatten.toSet
    // Matching is by exact Path equality against root-resolved entries, with no normalization.
    val unknownSources = sourcesSet.filterNot(src ⇒ sourcesFromPartitionFile(Paths.get(src.path)))

    if (cpus != partitions.size) {
      logger.warn(s"$partitionFile has ${partitions.size} sections but cpus = $cpus. Falling back to plain partitioner.")
      fallbackToPlainPartitioner(cpus)
    } else if (unknownSources.nonEmpty) {
      logger.error("Sources not found in partition file: " + unknownSources.mkString("\n"))
      logger.error("Falling back to plain partitioner")
      fallbackToPlainPartitioner(cpus)
    } else {
      val srcLookup = sources.map(src ⇒ Paths.get(src.path) → src).toMap
      // Entries not among the sources are dropped. Sections left empty are removed, so fewer
      // groups than cpus may result.
      partitions.map(partition ⇒
        for {
          srcInPartition ← partition
          file ← srcLookup.get(srcInPartition)
        } yield file
      ).filter(_.nonEmpty)
    }

  } catch {
    // Only IOException falls back. Other failures propagate.
    case ex: IOException ⇒
      logger.error(s"Error reading partition file: ${ex.getMessage}. Falling back to plain partitioner")
      fallbackToPlainPartitioner(cpus)
  }

  private def warnDuplicates(partitioned: List[List[Path]]): Unit = {

    def duplicateFiles(all: List[Path]) =
      all.groupBy(identity).flatMap { case (file, seq) ⇒ if (seq.size > 1) Seq(file) else Seq() }

    // package.scala is excluded because it may legitimately appear in several sections.
    val allFilesInPartitionFile = partitioned.flatten.filterNot(_.endsWith("package.scala"))
    val allFilesInPartitionFileSet = allFilesInPartitionFile.toSet

    if (allFilesInPartitionFile.size != allFilesInPartitionFileSet.size && duplicateFiles(allFilesInPartitionFile).nonEmpty) {
      logger.warn("Partition file contains duplicates:\n" + duplicateFiles(allFilesInPartitionFile).mkString("\n"))
    }
  }

  private def readPartitionFile(): List[List[Path]] = {

    // Only a "#" in the first column marks a comment. An indented "#" line is read as a path.
    def isComment(line: String) = line.startsWith("#")

    val source = Source.fromFile(partitionFile)(Codec.UTF8)
    val lines = try source.getLines().toList finally source.close()
    val buffer = ListBuffer.empty[List[Path]]
    val currentCoreBuffer = ListBuffer.empty[Path]

    lines.withFilter(!isComment(_)).foreach { line ⇒
      // Blank or whitespace-only lines end a section. Consecutive blanks never create empty
      // sections.
      if (line.trim.isEmpty) {
        if (currentCoreBuffer.nonEmpty) {
          buffer += currentCoreBuffer.toList
          currentCoreBuffer.clear()
        }
      } else {
        // Lines are not trimmed. Relative paths resolve against rootDirectory, and absolute ones
        // stay unchanged.
        currentCoreBuffer += rootDirectory.resolve(Paths.get(line))
      }
    }
    // Flushes the last section when the file does not end with a blank line.
    if (currentCoreBuffer.nonEmpty) buffer += currentCoreBuffer.toList
    buffer.toList
  }

}
