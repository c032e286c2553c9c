/*
 * Builds, once per compiler run, a map from each source-path root directory to a tree of logical
 * packages recording which files define top-level classes and objects. Roots come from the
 * sourcepath setting and are scanned recursively for .scala and .java files. Each file is
 * outline-parsed by the Scala or Java outline parser, and an OutlineTraverser walks the result,
 * tracking the current package through package clauses and entering the file path there. Package
 * objects are also checked against their directory and file name, and problems are reported as
 * warnings.
 */
package com.nortania.hydra.compiler

import java.nio.file.{Path, Paths}

import com.nortania.hydra.compiler.classpath.{LogicalPackage, ParsedLogicalPackage}
import com.nortania.hydra.compiler.parser.JavaOutlineParsers
import com.nortania.hydra.compiler.utils.Utils
import com.nortania.hydra.logging.LazyLogging

import scala.reflect.internal.util.BatchSourceFile
import scala.reflect.io.{AbstractFile, Path => ReflectPath}
import scala.tools.nsc.Global
import scala.tools.nsc.util.ClassPath
import scala.util.Try

trait HydraLogicalPackages extends Global with LazyLogging {
  self: JavaOutlineParsers =>

  /**
   * Lazy, so the sourcepath setting is read on first access, not at construction.
   */
  lazy val sourceRoots: Map[AbstractFile, Seq[BatchSourceFile]] = allSources(settings.sourcepath.value).map {
    case (root, files) => root -> files.map(getSourceFile)
  }

  lazy val logicalPackages: Map[AbstractFile, LogicalPackage] = parseSourcePath()

  def parseSourcePath(): Map[AbstractFile, LogicalPackage] = {

    Utils.logTime(s"Outline parse ${sourceRoots.values.map(_.size).sum} files in ${sourceRoots.size} roots", logger) {
      // Each root gets one fresh package tree shared by all its files; the yield repeats rootDir
      // -> pkg per file, and the map keeps one entry per root, so a root with no source files gets
      // no entry.
      sourceRoots.map(root => root -> newPackage).flatMap {
        case ((rootDir, batchFiles), pkg) =>

          for (batchFile ← batchFiles) yield {

            try {
              val unitTree =
                if (batchFile.file.name.endsWith(".scala"))
                  new syntaxAnalyzer.OutlineParser(batchFile).parse()
                else
                  new JavaOutlineParser(batchFile).parse()

              val traverser = new OutlineTraverser(rootDir.absolute.path, batchFile.file.absolute.path, pkg)
              traverser(unitTree)
            } catch {
              // A malformed file contributes nothing, since traversal only runs after a successful
              // parse; other exceptions propagate.
              case mi: syntaxAnalyzer.MalformedInput => logPositionedError(batchFile.position(mi.offset), s"malformedInput: ${mi.msg}")
            }

            rootDir -> pkg
          }
      }
    }

  }

  private def sourcesIn(dir: AbstractFile, extension: String*): Seq[AbstractFile] =
    dir.iterator.toSeq.flatMap { file =>
      if (file.isDirectory) sourcesIn(file, extension: _*)
      else if (extension.exists(ext ⇒ file.name.endsWith("." + ext))) Seq(file)
      else Seq.empty
    }

  private def allSources(srcPath: String): Map[AbstractFile, Seq[AbstractFile]] = {
    val dirs = rootDirectories(srcPath)
    dirs.map { dir =>
      dir -> sourcesIn(dir, "scala", "java")
    }.toMap
  }

  private def rootDirectories(srcPath: String): Seq[AbstractFile] =
    // Null results from getDirectory are dropped, so sourcepath entries that give no directory are
    // skipped.
    ClassPath.split(srcPath).flatMap(f => Option(AbstractFile.getDirectory(ReflectPath(f))))

  /**
   * A def, so each call yields a distinct root with an empty name and no parent.
   */
  private def newPackage: ParsedLogicalPackage = new ParsedLogicalPackage("", None)

  private class OutlineTraverser(rootDir: String, filePath: String, rootPackage: ParsedLogicalPackage) extends Traverser {

    private var currentPackage = rootPackage

    /**
     * A clause `package a.b` arrives as Select(Ident(a), b): the recursion enters a under the
     * current package, then b under a.
     */
    def enterPackage(pkg: Tree): ParsedLogicalPackage = pkg match {
      case Select(pre, name) =>
        enterPackage(pre).enterPackage(name.toString)
      case Ident(name) ⇒
        if (name == nme.EMPTY_PACKAGE_NAME) currentPackage
        else currentPackage.enterPackage(name.toString)
      case _ =>
        sys.error(s"Unknown package tree element $pkg")
    }

    def inPackage(pkg: Tree)(body: => Unit): Unit = {
      val oldPackage = currentPackage
      currentPackage = enterPackage(pkg)
      body
      // Restoring the previous package lets sibling and nested package clauses resolve against the
      // right parent.
      currentPackage = oldPackage
    }

    override def traverse(tree: Tree): Unit = tree match {
      case PackageDef(pid, stats) ⇒
        inPackage(pid) {
          stats.foreach(traverse)
        }
      case md@ModuleDef(_, name, _) if name == nme.PACKAGEkw => // package object
        validatePackageObject(md)
        currentPackage.enterSource(filePath)
      case _: ClassDef | _: ModuleDef ⇒
        currentPackage.enterSource(filePath)
      // Imports and other statements are ignored, and class bodies are never descended into, so
      // only top-level definitions register a file.
      case _ ⇒
    }

    private def validatePackageObject(module: ModuleDef): Unit = {
      scala.util.Try {

        def isPackageObjectFileWellNamed(path: Path): Boolean = path.endsWith("package.scala")

        // directory path made of the package and all its enclosing packages
        def fullPackage(pkg: ParsedLogicalPackage): Path = {

          @scala.annotation.tailrec
          def loop(packages: List[String], current: ParsedLogicalPackage): List[String] = {
            // Prepends names walking up to the root, whose name is empty: for a.b this gives
            // List("", "a", "b"), which Paths.get turns into a/b.
            val newPackages = current.name :: packages
            if (current.parent.nonEmpty)
              loop(newPackages, current.parent.get)
            else
              newPackages
          }

          val packages = loop(Nil, pkg)
          if (packages.isEmpty) Paths.get("<empty>") else Paths.get(packages.head, packages.tail: _*)
        }

        def isPackageObjectInRightDirectory(path: Path, currentPackage: ParsedLogicalPackage): Boolean = {
          val parent = path.getParent
          parent == fullPackage(currentPackage)
        }

        // With root /src and file /src/a/b/package.scala this is a/b/package.scala, whose parent
        // a/b matches package a.b.
        lazy val relativizedFilePath = Paths.get(rootDir).relativize(Paths.get(filePath))

        if (!isPackageObjectInRightDirectory(relativizedFilePath, currentPackage)) {
          val msg = s"package object ${currentPackage.name} must be placed inside ${Paths.get(fullPackage(currentPackage).toString, "package.scala").toString}"
          logger.warn(s"$filePath: $msg")
          reporter.warning(module.pos, msg)
        } else if (!isPackageObjectFileWellNamed(relativizedFilePath)) {
          val msg = "package object must be placed in a file named package.scala"
          logger.warn(s"$filePath: $msg")
          reporter.warning(module.pos, msg)
        }
      }.recover {
        // Any failure here is only logged at info level; no compiler warning is reported.
        case th: Throwable =>
          logger.info(s"Package object validation failed for file $filePath with rootDir $rootDir and currentPackage $currentPackage", th)
      }
    }

  }

}
