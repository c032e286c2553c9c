/*
 * Builds the compiler's source paths from a path string, turning each expanded entry that resolves
 * to a directory or archive into a ClassPath. Jar and zip files go to the standard archive
 * factory. A directory with an entry in the supplied ClassPathStructure gets a HydraFlatSourcePath
 * over its logical package. Any other directory falls back to DirectorySourcePath.
 */
package com.nortania.hydra.compiler.classpath

import com.nortania.hydra.logging.LazyLogging

import scala.tools.nsc.classpath.{ClassPathFactory, DirectorySourcePath, ZipAndJarSourcePathFactory}
import scala.tools.nsc.util.ClassPath
import scala.tools.nsc.{CloseableRegistry, Settings}
import scala.reflect.io.AbstractFile

/**
 * Class path factory that uses the logical sourcepath structure for directories
 * it knows about.
 */
class HydraFlatClassPathFactory(settings: Settings,
                                classPathStructure: ClassPathStructure,
                                closeableRegistry: CloseableRegistry) extends ClassPathFactory(settings, closeableRegistry) with LazyLogging {

  /**
   * Creates a source path for every existing directory or archive in `path`.
   */
  override def sourcesInPath(path: String): List[ClassPath] = {
    for {
      file <- expandPath(path, expandStar = false)
      // Entries for which getDirectory yields null are dropped here, so they produce no source
      // path instead of failing.
      dir <- Option(AbstractFile.getDirectory(file))
    } yield createSourcePath(dir)
  }

  private def createSourcePath(file: AbstractFile): ClassPath = {
    val factory = ZipAndJarSourcePathFactory
    // The check uses the extension only and runs before the directory test, so a .jar or .zip path
    // is always sent to the archive factory.
    val isJarOrZip = file.hasExtension("jar") || file.hasExtension("zip")

    if (isJarOrZip)
      factory.create(file, settings, closeableRegistry)
    else if (file.isDirectory)
      // The lookup relies on AbstractFile equality, so this directory must match a key stored in
      // the structure.
      if (classPathStructure.packages.isDefinedAt(file)) {
        logger.debug(s"Found package ${file.name} in the logical sourcepath structure.")
        new HydraFlatSourcePath(file.file, classPathStructure.packages(file))
      } else {
        logger.info(s"Falling back to directory sourcepath implementation for ${file.name}")
        new DirectorySourcePath(file.file)
      }
    else
      // Reached only for a file that is neither an archive nor a directory; it throws a
      // RuntimeException.
      sys.error(s"Unsupported sourcepath element: $file")
  }

}
