/*
 * Presents a tree of LogicalPackage nodes to the Scala compiler as a source-only class path rooted
 * at dir. Each query resolves a dotted package name by walking from the root package one segment
 * at a time, then lists child packages as fully qualified names and sources as file entries with
 * no binary. Class-file queries always return nothing, so this path never offers compiled classes.
 */
package com.nortania.hydra.compiler.classpath

import java.io.File
import java.net.URL
import scala.reflect.io.AbstractFile
import scala.tools.nsc.classpath._
import scala.tools.nsc.util.ClassPath

/**
 * Source-only class path whose packages and sources come from a tree of logical packages.
 */
class HydraFlatSourcePath(val dir: File, rootPackage: LogicalPackage) extends ClassPath {

  def findClassFile(className: String): Option[AbstractFile] = None

  override def classes(inPackage: PackageName): Seq[ClassFileEntry] = Seq.empty

  /**
   * A package exists here only if every segment of its dotted name resolves in the logical tree.
   */
  override def hasPackage(inPackage: PackageName): Boolean = findPackage(inPackage.dottedString).isDefined

  override def packages(inPackage: PackageName): Seq[PackageEntry] = {
    val rawPackage = inPackage.dottedString
    findPackage(rawPackage) match {
      case Some(pkg) => packagesIn(pkg, rawPackage)
      case None      => Seq.empty
    }
  }

  override def sources(inPackage: PackageName): Seq[SourceFileEntry] = {
    val rawPackage = inPackage.dottedString
    findPackage(rawPackage) match {
      case Some(pkg) => sourcesIn(pkg)
      case None => Seq.empty
    }
  }

  private def sourcesIn(pkg: LogicalPackage): Seq[HydraSourceFileEntry] = {
    pkg.sources.map(p => HydraSourceFileEntry(AbstractFile.getFile(p)))
  }

  /**
   * Child names are qualified with the parent's dotted name so the compiler can query them again
   * directly.
   */
  private def packagesIn(pkg: LogicalPackage, prefix: String): Seq[HydraPackageEntry] = {
    // The root package has an empty prefix, so its child "com" stays "com" rather than ".com";
    // under "com.foo" a child "bar" becomes "com.foo.bar".
    val pre = if(prefix.isEmpty) prefix else prefix+"."
    pkg.packages.map(p => HydraPackageEntry(pre+p.name))
  }

  override def list(inPackage: PackageName): ClassPathEntries = {
    val rawPackage = inPackage.dottedString
    findPackage(rawPackage) match {
      case Some(pkg) => ClassPathEntries(packagesIn(pkg, rawPackage), sourcesIn(pkg))
      case None      => ClassPathEntries(Seq(), Seq())
    }
  }

  override def asURLs: Seq[URL] = Seq(dir.toURI.toURL)
  override def asClassPathStrings: Seq[String] = Seq()
  override def asSourcePathString: String = dir.getPath

  private def findPackage(fullName:String): Option[LogicalPackage] = {
    // The empty name is handled first because splitting "" on '.' yields one empty segment, which
    // would look up a child named "".
    if(fullName=="") Option(rootPackage)
    else {
      // "a.b" folds root to a to b; once a segment is missing the Option stays None through the
      // remaining steps.
      fullName.split('.').foldLeft(Option(rootPackage)) {
        (pkg, name) => pkg.flatMap(_.getPackage(name))
      }
    }
  }

  override def toString(): String = dir.toString
}

private case class HydraSourceFileEntry(file: AbstractFile) extends SourceFileEntry {
  override def fileName: String = file.name
  /**
   * The entry name is the file name without its source extension, so "Foo.scala" gives "Foo".
   */
  override def name: String = FileUtils.stripSourceExtension(file.name)
  override def binary: Option[AbstractFile] = None
  override def source: Option[AbstractFile] = Some(file)
}

private case class HydraPackageEntry(name: String) extends PackageEntry
