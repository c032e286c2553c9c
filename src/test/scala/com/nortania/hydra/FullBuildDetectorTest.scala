/*
 * Checks the two full-build detectors against one temp output folder. Files are added step by
 * step, and after each step the recursive detector's verdict and then the flat one's are compared
 * with the expected pair. True means a full build: nothing found there counted.
 */
package com.nortania.hydra

import java.io.File
import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test

import scala.collection.immutable.Seq
import scala.reflect.io.AbstractFile

class FullBuildDetectorTest {

  val out: File = Files.createTempDirectory("hydra").toFile

  private def create(path: String): Unit = {
    val file = new File(out, path)
    file.getParentFile.mkdirs()
    if (path.endsWith("/")) file.mkdirs() else file.createNewFile()
  }

  private def full: (Boolean, Boolean) = {
    val dirs = Seq(AbstractFile.getDirectory(out.getPath))
    (new FullBuildDetector.Recursive(dirs).isFullBuild, new FullBuildDetector.Flat(dirs).isFullBuild)
  }

  @Test def recursiveFindsAClassFileAnywhereAndFlatOnlyAtTheTopOrByAFolder(): Unit = {
    // With an empty list of folders, the factory picks the recursive detector.
    assertTrue(FullBuildDetector(Seq.empty).isInstanceOf[FullBuildDetector.Recursive])
    create("META-INF/a/b/c/d/e/f/g/h/i/j/Deep.class")
    create("notes.txt")
    create("META-INF/Folder.class/")
    // A plain text file and a folder whose name ends in .class count for neither detector. The
    // class file eleven folders deep is not counted by the recursive one either.
    assertEquals((true, true), full)
    create("META-INF/a/Nested.class")
    // A class file two folders down turns only the recursive detector.
    assertEquals((false, true), full)
    create("p/")
    assertEquals((false, false), full)
    // With the folder removed, only the top-level class file is left to turn the flat detector.
    new File(out, "p").delete()
    create("Top.class")
    assertEquals((false, false), full)
  }
}
