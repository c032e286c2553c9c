package com.nortania.hydra

import java.nio.file.{Files, Path}
import java.nio.file.attribute.BasicFileAttributes
import java.util.function.BiPredicate

import scala.collection.immutable.Seq
import scala.reflect.io.AbstractFile
import scala.util.control.NonFatal
import com.nortania.hydra.compiler.utils.Utils
import com.nortania.hydra.logging.LazyLogging

/** Detects when compilation is a clean (non-incremental) build. */
trait FullBuildDetector {

  def isFullBuild: Boolean
}

/** Default [[FullBuildDetector]] implementations. */
object FullBuildDetector extends LazyLogging {

  /* Strategy to use for full build detection. */
  private val Strategy: Option[String] = sys.props.get("hydra.internal.fullBuildStrategy")

  /**
   * Only "flat" (in any case) selects Flat; an unset or unrecognized strategy falls back to
   * Recursive.
   */
  def apply(outputDirs: Seq[AbstractFile]): FullBuildDetector = Strategy match {
    case None => new Recursive(outputDirs)
    case Some(strategy) if strategy.toLowerCase == "flat" => new Flat(outputDirs)
    case Some(strategy) => new Recursive(outputDirs)
  }

  /** Default [[FullBuildDetector]] implementation. Recursively inspects output directory for class files.
    *
    * Max depth of filesystem traversal is controlled by the hydra.internal.fullBuildSearchDepth system property.
    * Default max depth is 10.
    */
  private[hydra] class Recursive(outputDirs: Seq[AbstractFile]) extends FullBuildDetector {
    import Recursive._
    def isFullBuild: Boolean = Utils.logTime("Recursive - Full build detection", logger) {
      // Every output directory must be free of class files; an empty list of directories counts as
      // a full build.
      outputDirs.forall { dir =>
        val start = dir.file.toPath
        Utils.managed(logger)(
          // The traversal depth is limited, so deeply nested output directories are not walked in full.
          Files.find(start, MaxSearchDepth, ClassfileFilter)) { classfiles =>

          // findFirst stops the lazy walk at the first match, so a populated directory is not
          // scanned in full.
          val maybeClassfile = classfiles.findFirst()
          logger.debug {
            if (maybeClassfile.isPresent) s"Found classfile ${maybeClassfile.get()} in output directory $start."
            else s"No classfile found in output directory $start."
          }

          !maybeClassfile.isPresent
        } {
          // An unreadable directory is treated as holding class files, so the build is reported as
          // incremental.
          case NonFatal(cause) =>
            logger.warn(s"Error occurred while attempting to inspect output directory: $start.", cause)
            false
        }
      }
    }
  }

  object Recursive {

    /** Max traversal depth of output directory */
    private val MaxSearchDepth: Integer =
      // Integer.getInteger returns 10 when the property is missing or not a valid integer.
      Integer.getInteger("hydra.internal.fullBuildSearchDepth", 10)

    /* Accepts non-directory paths ending with .class */
    private val ClassfileFilter: BiPredicate[Path, BasicFileAttributes] =
      new BiPredicate[Path, BasicFileAttributes] {
        private val extension = ".class"
        override def test(path: Path, attr: BasicFileAttributes): Boolean =
          // A directory whose name ends in .class is not counted.
          !attr.isDirectory && path.toString.endsWith(extension)
      }

  }

  /** An alternative [[FullBuildDetector]] implementation. This implementation only inspects top level entries in
    * the output directory. If output directory contains any class files or subdirectories (except META-INF), then it is
    * assumed compilation is incremental.
    */
  private[hydra] class Flat(outputDirs: Seq[AbstractFile]) extends FullBuildDetector {
    def isFullBuild: Boolean = Utils.logTime("Flat - Full build detection", logger) {
      outputDirs
        .forall { d =>
          // Any top-level .class file or subdirectory other than META-INF marks the directory as
          // used; other plain files are ignored.
          !d.exists { f =>
            if (f.isDirectory) f.name != "META-INF"
            else f.name.endsWith(".class")
          }
        }
    }
  }

}
