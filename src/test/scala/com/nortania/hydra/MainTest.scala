/*
 * Drives Main.compile as the command line would, with system properties aiming the licence store
 * at a file in a temp project and the activation server at a free local port. Stdout and stderr
 * are captured into one string. The tests cover the version and information options, argument
 * errors, and licence failures ending each compile with exit code 1 and an empty output folder.
 * They also check that Hydra.compile stops the same way when called by a build tool.
 */
package com.nortania.hydra

import java.io.{ByteArrayOutputStream, File, PrintStream}
import java.net.ServerSocket
import java.nio.file.Files

import com.nortania.hydra.compiler.HydraGlobal
import org.junit.Assert._
import org.junit.Test

import scala.tools.nsc.Global
import scala.tools.nsc.reporters.StoreReporter

/** The command-line jobs, through Main.compile, with the licence store and activation server set to this machine. */
class MainTest {

  val project = new TestProject(
    "a/A.scala" -> "package a\nclass A\n",
    "c/Misplaced.scala" -> "package a\npackage object b\n")
  val store = new File(project.root, "hydra.license")
  /**
   * Binding port 0 lets the OS pick a free port, and closing the socket at once leaves nothing
   * listening on it.
   */
  val freePort = { val socket = new ServerSocket(0); try socket.getLocalPort finally socket.close() }

  private def main(props: (String, String)*)(args: String*): (Int, String) = {
    val out = new ByteArrayOutputStream
    val stream = new PrintStream(out, true)
    // The caller's pairs come after the defaults and are set in that order, so a caller can
    // replace either default, as the invalid-URL case does.
    val all = Seq("hydra.license.store" -> store.getPath, "hydra.license.activationServerUrl" -> s"http://127.0.0.1:$freePort/") ++ props
    all.foreach { case (key, value) => System.setProperty(key, value) }
    try {
      val code = Console.withOut(stream)(Console.withErr(stream)(Main.compile(args.toArray)))
      (code, out.toString)
    } finally all.foreach { case (key, _) => System.clearProperty(key) }
  }

  private def compileWithStore(content: String): String = {
    // A null content leaves the store file as it is. Each test gets a fresh project, so the first
    // call in compilingStopsAtTheLicenceCheck finds no store file at all.
    if (content != null) Files.write(store.toPath, content.getBytes("UTF-8"))
    val (code, out) = main()(project.args() ++ project.sourceFiles.map(_.getPath) :+ project.src.getPath: _*)
    assertEquals(1, code)
    // The misplaced package object warning shows the sourcepath was outline-parsed even though the
    // licence check then failed.
    assertTrue(out, out.contains("package object b must be placed inside a/b/package.scala"))
    // No INFO log lines may leak into the console output.
    assertFalse(out, out.contains(" INFO "))
    assertEquals(0, project.out.list().length)
    out
  }

  @Test def versionIsPrinted(): Unit =
    assertEquals((1, "Acme Hydra Compiler 2.3.7 (Scala version: 2.12.20-hydra42)\n"), main()("-version"))

  @Test def informationOptionsPrintTheCompilersInformationAndCompileNothing(): Unit = {
    for ((option, text) <- Seq("-help" -> "Usage: scalac <options>", "-X" -> "Possible advanced options",
      "-Y" -> "Possible private options", "-Xshow-phases" -> "typer")) {
      val (code, out) = main()(option +: project.args() :+ project.sourceFiles.head.getPath: _*)
      assertEquals(1, code)
      assertTrue(out, out.contains(text))
    }
    assertEquals(0, project.out.list().length)
  }

  @Test def argumentErrorsAreReported(): Unit = {
    assertEquals((1, "Missing required compiler argument: -sourcepath\n"), main()("A.scala"))
    val (code, out) = main()("-sourcepath", "src", "-nosuchoption")
    assertEquals(1, code)
    assertTrue(out, out.contains("bad option: '-nosuchoption'") && out.contains("Invalid compiler arguments"))
    // An unparsable activation server URL is its own error, also with exit code 1.
    assertEquals((1, "Invalid activation server URL: not-a-url\n"), main("hydra.license.activationServerUrl" -> "not-a-url")("-sourcepath", "src"))
  }

  @Test def compilingStopsAtTheLicenceCheck(): Unit = {
    val missing = compileWithStore(null)
    assertTrue(missing, missing.contains(s"warning: Cannot load license from $store"))
    assertTrue(missing, missing.contains(s"[worker 0]: error: License check: No license key found in $store. Please contact sales@vendor.example"))
    // Each store content yields its own licence-check message: an unactivated key, unreadable
    // activated text, and a floating key with no server listening.
    assertTrue(compileWithStore("licenseKey=AAAA-BBBB").contains("License check: License key needs to be activated before it can be used."))
    assertTrue(compileWithStore("activatedLicense=some text").contains("License check: License is invalid."))
    assertTrue(compileWithStore("floatingKey=AAAA-BBBB").contains("License check: License server is not available."))
  }

  @Test def buildToolsStopAtTheLicenceCheck(): Unit = {
    System.setProperty("hydra.license.store", store.getPath)
    // The property is cleared as soon as the command is built, even when building throws.
    val command = try project.command() finally System.clearProperty("hydra.license.store")
    val reporter = new StoreReporter
    val settings = command.settings
    // Hydra.compile reports the licence failure through the given StoreReporter and returns
    // Right(true).
    assertEquals(Right(true), Hydra.compile((project.sourceFiles :+ project.src).toArray, command, r => new Global(settings, r) with HydraGlobal,
      (g: HydraGlobal) => new g.HydraRun(), reporter))
    assertTrue(reporter.infos.exists(_.msg.startsWith("License check: No license key found")))
  }
}
