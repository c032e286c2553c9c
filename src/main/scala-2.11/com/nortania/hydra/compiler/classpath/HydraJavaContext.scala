/*
 * Builds compiler source-path entries by matching each directory in a path string against the
 * pre-built root logical packages.
 */
package com.nortania.hydra.compiler.classpath

import scala.tools.nsc.util.ClassPath.JavaContext
import scala.reflect.io.AbstractFile
import scala.tools.nsc.util.ClassPath

class HydraJavaContext(classPathStructure: ClassPathStructure) extends JavaContext {

  override def sourcesInPath(path: String): List[ClassPath[AbstractFile]] = {
    for {
      file <- expandPath(path, expandStar = false)
      // Paths that aren't directories, or directories with no registered package, are dropped
      // instead of failing.
      dir <- Option(AbstractFile.getDirectory(file)).toList
      rootPackage <- classPathStructure.packages.get(dir).toList
    } yield new HydraRecursiveSourcePath(dir, rootPackage)
  }

}
