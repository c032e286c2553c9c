/*
 * Describes a named package tree of subpackages and source paths, and renders it as text indented
 * four spaces per level.
 */
package com.nortania.hydra.compiler.classpath

import scala.reflect.io.AbstractFile

trait LogicalPackage {

  def name: String

  def packages: Seq[LogicalPackage]

  def sources: Seq[String]

  def getPackage(pkgName: String): Option[LogicalPackage]

  def prettyPrint(): String = prettyPrintWith().toString()

  /**
   * Appends to one shared builder: the name, then subpackages sorted by name, then sources in
   * their given order.
   */
  private def prettyPrintWith(indent: Int = 0,
                              sb: StringBuilder = new StringBuilder): StringBuilder = {
    sb ++= " " * indent
    sb ++= s"${name}\n"
    packages.sortBy(_.name).foreach(_.prettyPrintWith(indent + 4, sb))
    sources.foreach{ s =>
      sb ++= " " * (indent + 4)
      // Prints only the file name when getFile resolves the path, otherwise the raw string.
      sb ++= s"${Option(AbstractFile.getFile(s)).map(_.name).getOrElse(s)}\n"
    }
    sb
  }

}
