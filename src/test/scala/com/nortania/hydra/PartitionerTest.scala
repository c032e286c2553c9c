/*
 * Checks how a project's sources are split into worker groups, using nine files across folders a,
 * a/b, c and d, with a package.scala in a. It covers plain groups, package-aware groups, groups
 * read from a partition file with fallback to plain, and which partitioner SourcePartitioner picks
 * for given settings.
 */
package com.nortania.hydra

import java.io.File
import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test

import scala.reflect.io.AbstractFile

class PartitionerTest {

  /**
   * Every file only declares package x; only the paths matter here.
   */
  val project = new TestProject(
    Seq("a/package.scala", "a/A1.scala", "a/A2.scala", "a/b/B1.scala", "a/b/B2.scala", "c/C1.scala", "c/C2.scala", "c/C3.scala", "d/D.scala")
      .map(path => path -> "package x\n"): _*)
  val sources = project.sources
  /**
   * Each relative path used here ends just one source path, so find returns the one wanted.
   */
  def source(path: String): AbstractFile = sources.find(_.path.endsWith(path)).get

  private def partitionFile(text: String): File = {
    project.store.mkdirs()
    val file = new File(project.store, "partition.hydra")
    Files.write(file.toPath, text.getBytes("UTF-8"))
    file
  }

  private def paths(groups: Seq[List[AbstractFile]]) = groups.map(_.map(_.path).sorted)

  @Test def plainGroupsDifferByAtMostOneAndTakeThePackageFilesOfTheirFolders(): Unit = {
    val plain = sources.filterNot(_.name == "package.scala")
    // Eight plain files split four ways give two per group. Split twenty ways, they give eight
    // groups of one, with no empty groups.
    assertEquals(List(2, 2, 2, 2), new PlainSourcePartitioner(plain)(4).map(_.size).sorted)
    assertEquals(List(1, 1, 1, 1, 1, 1, 1, 1), new PlainSourcePartitioner(plain)(20).map(_.size).toList)
    val groups = new PlainSourcePartitioner(sources)(9)
    assertEquals(9, groups.size)
    // A group with any file under a, a/b included, also gets a/package.scala, so that file may sit
    // in several groups. D.scala is in exactly one.
    for (group <- groups if group.exists(f => f.path.contains("/a/")))
      assertTrue(group.contains(source("a/package.scala")))
    assertEquals(1, groups.count(_.contains(source("d/D.scala"))))
  }

  @Test def packageGroupsKeepFoldersWholeAndNeverExceedCpus(): Unit =
    // For each value of cpus from 1 to 6 there are at most that many groups, and the files of each
    // folder stay together in a single group.
    for (cpus <- 1 to 6) {
      val groups = new PackageAwarePartitioner(sources)(cpus)
      assertTrue(groups.size <= cpus)
      for (folder <- sources.groupBy(_.file.getParent).values)
        assertEquals(1, groups.count(_.exists(folder.contains)))
    }

  @Test def explicitReadsSectionsSkippingCommentsWithRelativeAndAbsolutePaths(): Unit = {
    // The first section lists A1 by relative path and A2 by absolute path, followed by two blank
    // lines. The second lists C1 and a path no source has, which is dropped. The third lists all
    // the rest, including a/package.scala and B1.
    val file = partitionFile(s"# worker 0\nsrc/a/A1.scala\n${source("a/A2.scala").path}\n\n\n# worker 1\nsrc/c/C1.scala\nsrc/not/Listed.scala\n\n" +
      sources.drop(4).filterNot(_.path.endsWith("C1.scala")).map(_.path).mkString("\n") + "\nsrc/a/package.scala\nsrc/a/b/B1.scala\n")
    assertEquals(
      Seq(List("a/A1.scala", "a/A2.scala"), List("c/C1.scala"), List("a/b/B1.scala", "a/b/B2.scala", "a/package.scala", "c/C2.scala", "c/C3.scala", "d/D.scala")).map(_.map(p => s"${project.src}/$p")),
      paths(new ExplicitPartitioner(sources, file, project.root.toPath)(3)))
  }

  @Test def explicitFallsBackToPlain(): Unit = {
    val plain = paths(new PlainSourcePartitioner(sources)(2))
    val all = sources.map(_.path).mkString("\n")
    // A file of three sections that repeat D and C1, a file naming only two sources, and a missing
    // file all give the plain grouping for two workers.
    for (file <- Seq(partitionFile(s"$all\n\nsrc/d/D.scala\n\nsrc/c/C1.scala"), partitionFile("src/d/D.scala\n\nsrc/c/C1.scala"), new File(project.root, "none")))
      assertEquals(plain, paths(new ExplicitPartitioner(sources, file, project.root.toPath)(2)))
  }

  @Test def theStrategyFollowsTheSettingsTheBuildAndThePartitionFile(): Unit = {
    def strategy(cleanBuild: Boolean, timings: File, options: String*) =
      // Returns only the class name of the partitioner the factory picks.
      SourcePartitioner(project.settings(options: _*), sources, cleanBuild, timings).getClass.getSimpleName
    val noTimings = new File(project.root, "none.csv")
    val emptyTimings = new File(project.root, "empty.csv")
    // A file holding only a header line has no timings.
    Files.write(emptyTimings.toPath, "header\n".getBytes)
    assertEquals("PackageAwarePartitioner", strategy(cleanBuild = true, emptyTimings, "-YsourcePartitioner", "package"))
    assertEquals("PlainSourcePartitioner", strategy(cleanBuild = false, noTimings, "-YsourcePartitioner", "plain"))
    assertEquals("ExplicitPartitioner", strategy(cleanBuild = false, emptyTimings, "-YsourcePartitioner", "explicit", "-YpartitionFile", "p"))
    assertEquals("PlainSourcePartitioner", strategy(cleanBuild = true, noTimings, "-cpus", "2"))
    // Once the store holds this two-section partition file, a clean build with two workers reads
    // it, while three workers fall back to plain.
    partitionFile("src/d/D.scala\n\nsrc/c/C1.scala")
    assertEquals("ExplicitPartitioner", strategy(cleanBuild = true, noTimings, "-cpus", "2"))
    assertEquals("PlainSourcePartitioner", strategy(cleanBuild = true, noTimings, "-cpus", "3"))
  }
}
