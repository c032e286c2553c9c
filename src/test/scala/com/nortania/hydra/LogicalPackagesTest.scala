/*
 * Outline-parses a small sourcepath with ParsedLogicalPackage.collectLogicalPackages and checks
 * the package tree it builds. It also checks the two warnings about misplaced package objects and
 * how HydraFlatSourcePath presents the tree. Standard error is captured because the console
 * reporter prints the warnings there.
 */
package com.nortania.hydra

import java.io.{ByteArrayOutputStream, PrintStream}

import com.nortania.hydra.compiler.classpath.{HydraFlatSourcePath, ParsedLogicalPackage}
import org.junit.Assert._
import org.junit.Test

class LogicalPackagesTest {

  @Test def theSourcepathIsOutlineParsedIntoPackagesAndMisplacedPackageObjectsAreWarnedAbout(): Unit = {
    val project = new TestProject(
      "a/b/A.scala" -> "package a.b\nclass A\nobject A2\n",
      "a/b/package.scala" -> "package a\npackage object b\n",
      "a/J.java" -> "package a;\npublic class J { int x() { return 1; } }\n",
      "c/Misplaced.scala" -> "package a\npackage object b\n",
      "d/objects.scala" -> "package object d\n")
    val err = new ByteArrayOutputStream
    val structure = Console.withErr(new PrintStream(err, true))(ParsedLogicalPackage.collectLogicalPackages(project.settings()))

    // The structure maps each sourcepath root to its tree; with a single root, head is that tree's
    // root package.
    val root = structure.packages.values.head
    assertEquals(List("a", "d"), root.packages.map(_.name).sorted)
    val a = root.getPackage("a").get
    assertEquals(List(s"${project.src}/a/J.java"), a.sources)
    // A file is filed under the package it declares, not its folder. So c/Misplaced.scala sits in
    // a.b beside the two a/b files, and d/objects.scala creates package d.
    assertEquals(List("a/b/A.scala", "a/b/package.scala", "c/Misplaced.scala").map(p => s"${project.src}/$p"), a.getPackage("b").get.sources.sorted)
    assertTrue(err.toString, err.toString.contains("Misplaced.scala:2: warning: package object b must be placed inside a/b/package.scala"))
    assertTrue(err.toString, err.toString.contains("objects.scala:1: warning: package object must be placed in a file named package.scala"))
    assertEquals(2, "warning".r.findAllIn(err.toString).size)

    val classPath = new HydraFlatSourcePath(project.src, root)
    assertEquals(List("a.b"), classPath.packages("a").map(_.name))
    // Source names lose the .scala extension, so the three a.b files appear as A, Misplaced and
    // package.
    assertEquals(List("A", "Misplaced", "package"), classPath.sources("a.b").map(_.name).sorted)
  }
}
