package com.nortania.hydra.compiler.classpath

import com.nortania.hydra.HydraSettings
import com.nortania.hydra.compiler.parser.JavaOutlineParsers

import scala.collection.mutable
import scala.tools.nsc.Global
import scala.tools.nsc.reporters.ConsoleReporter

/**
 * A logical package filled while outline-parsing the sourcepath: its subpackages and the source
 * files that define its top-level classes and objects.
 */
class ParsedLogicalPackage(val name: String, val parent: Option[ParsedLogicalPackage]) extends LogicalPackage {

  private val children = mutable.LinkedHashMap.empty[String, ParsedLogicalPackage]
  private val sourcePaths = mutable.LinkedHashSet.empty[String]

  /** Returns the subpackage of that name, made on first entry. */
  def enterPackage(pkgName: String): ParsedLogicalPackage =
    children.getOrElseUpdate(pkgName, new ParsedLogicalPackage(pkgName, Some(this)))

  /** Records a source path, once however many classes the file holds. */
  def enterSource(path: String): Unit = sourcePaths += path

  def packages: Seq[LogicalPackage] = children.values.toList

  def sources: Seq[String] = sourcePaths.toList

  def getPackage(pkgName: String): Option[LogicalPackage] = children.get(pkgName)

  override def toString: String = parent.fold(name)(p => if (p.parent.isEmpty) name else s"$p.$name")
}

object ParsedLogicalPackage {

  /** Outline-parses every source under the -sourcepath roots into a package tree for each root. */
  def collectLogicalPackages(settings: HydraSettings): ClassPathStructure = {
    val global = new Global(settings, new ConsoleReporter(settings)) with JavaOutlineParsers
    new global.Run
    ClassPathStructure(global.logicalPackages)
  }
}
