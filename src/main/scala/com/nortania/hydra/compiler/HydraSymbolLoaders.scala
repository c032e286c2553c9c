/*
 * Decides, for each class-path entry holding a class file, a source file or both, which of them
 * the compiler enters as top-level symbols. When both exist, the choice depends on whether the
 * class file lies under one of the configured output directories: there a newer or rejected binary
 * yields to the source, elsewhere both are entered. Subclasses can reject binaries through
 * shouldLoadSymbolsFromBinary.
 */
package com.nortania.hydra.compiler

import scala.reflect.io.AbstractFile
import scala.tools.nsc.symtab.BrowsingLoaders
import scala.tools.nsc.util.ClassRepresentation
import scala.language.implicitConversions
import scala.util.Try

trait HydraSymbolLoaders extends BrowsingLoaders {
  override val global: HydraGlobal

  /**
   * Lets String names such as classRep.name be passed where a global.TermName is expected.
   */
  private implicit def termName(name: String): global.TermName = global.newTermName(name)

  override def initializeFromClassPath(owner: global.Symbol, classRep: ClassRepresentation): Unit = {
    ((classRep.binary, classRep.source): @unchecked) match {
      case (Some(bin), Some(src)) if !binaryOnly(owner, classRep.name) =>
        val binaryIsValid = shouldLoadSymbolsFromBinary(bin)
        // A binary rejected by shouldLoadSymbolsFromBinary counts as outdated, so the source is
        // used whatever the timestamps say.
        val sourceIsNewer = platform.needCompile(bin, src) || !binaryIsValid
        val outputDirectories = global.hydraSettings.allOutputDirectories
        val classfileIsInOutputDirectory = outputDirectories exists { dir =>
          // Try turns any failure here, such as a null parent path, into "not in an output
          // directory".
          Try(bin.file != null && bin.file.toPath.getParent.startsWith(dir.file.toPath)) getOrElse false
        }

        if (classfileIsInOutputDirectory) {
          if (sourceIsNewer) {
            if (global.settings.verbose)
              global.inform("[symloader] picked up newer source file for " + src.path + " because binary is found in output directory")
            enterToplevelsFromSource(owner, classRep.name, src)
          } else {
            enterClassAndModule(owner, classRep.name, new ClassfileLoader(bin, _, _))
          }

        } else {
          if (global.settings.verbose)
            global.inform("[symloader] picked up both source and binary file for " + src.path + " because binary is not in output directory")

          // For package.scala the binary is entered before the source.
          if (src.name != "package.scala") {
            enterToplevelsFromSource(owner, classRep.name, src)
            if (binaryIsValid) enterClassAndModule(owner, classRep.name, new ClassfileLoader(bin, _, _))
          } else {
            if (binaryIsValid) enterClassAndModule(owner, classRep.name, new ClassfileLoader(bin, _, _))
            enterToplevelsFromSource(owner, classRep.name, src)
          }
        }

      case (None, Some(src)) =>
        if (global.settings.verbose)
          global.inform("[symloader] no class, picked up source file for " + src.path)
        enterToplevelsFromSource(owner, classRep.name, src)
      // Also reached when both files exist but binaryOnly holds for the name, because the first
      // case's guard then fails.
      case (Some(bin), _) =>
        if (shouldLoadSymbolsFromBinary(bin)) {
          enterClassAndModule(owner, classRep.name, new ClassfileLoader(bin, _, _))
        } else if(global.settings.verbose) {
          global.inform(s"[symloader] not loading symbols from ${bin.file}")
        }
    }
  }

  /**
   * Every binary is accepted by default; returning false makes the source win inside output
   * directories and skips binary-only entries.
   */
  protected def shouldLoadSymbolsFromBinary(binary: AbstractFile): Boolean = true

}
