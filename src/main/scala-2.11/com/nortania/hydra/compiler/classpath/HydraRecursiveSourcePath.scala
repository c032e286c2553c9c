/*
 * Serves a source path from a pre-built tree of logical packages instead of listing the directory.
 * Each instance wraps one logical package. Its sub-packages become child instances, and its source
 * files become source-only class entries. Both are computed together on first access and cached.
 */
package com.nortania.hydra.compiler.classpath

import com.nortania.hydra.logging.LazyLogging
import scala.reflect.io.AbstractFile
import scala.tools.nsc.classpath.FileUtils.AbstractFileOps
import scala.tools.nsc.util.ClassPath
import scala.tools.nsc.util.ClassPath.ClassPathContext

/**
  * This classpath is serving files lazily from a pre-built hierarchical logical package structure.
  */
class HydraRecursiveSourcePath[T](
                                   dir: AbstractFile,
                                   logicalPackage: LogicalPackage
                                 ) extends ClassPath[T] with LazyLogging {
  override def context: ClassPathContext[T] = null

  def name = logicalPackage.name
  override def origin = dir.underlyingSource.map(_.path)
  def asURLs = dir.toURLs()
  def asClassPathString = dir.path

  val sourcepaths: IndexedSeq[AbstractFile] = IndexedSeq(dir)

  private def traverse(): (IndexedSeq[HydraRecursiveSourcePath[T]], IndexedSeq[ClassRep]) = {
    val packages: IndexedSeq[HydraRecursiveSourcePath[T]] =
      logicalPackage.packages
        .toIndexedSeq
        .map{ p => new HydraRecursiveSourcePath[T](dir, p) }

    val sources: IndexedSeq[ClassRep] =
      logicalPackage.sources
      .toIndexedSeq
      .flatMap{ f =>
        // Source files that no longer resolve are logged and skipped, so a stale package tree
        // yields fewer sources instead of an error.
        AbstractFile.getFile(f) match {
          case null =>
            logger.warn(s"Logical packages contain a file that can't be found: $f")
            None
          case file =>
            Some(ClassRep(None, Some(file)))
        }
      }
    (packages, sources)
  }

  // calculates (packages, classes) in one traversal.
  lazy val (packages, classes) = traverse()

  override def toString() = "Hydra sourcepath: "+ dir.toString()
}
