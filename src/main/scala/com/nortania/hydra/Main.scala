/*
 * Runs the compiler from the command line: it validates the arguments, prints the version when
 * asked, or compiles the sources with a Global that mixes in HydraGlobal. Each outcome becomes an
 * exit code.
 */
package com.nortania.hydra

import com.nortania.hydra.compiler.HydraGlobal

import scala.tools.nsc.Global

object Main {

  def main(args: Array[String]): Unit = {
    val exitCode = compile(args)
    System.exit(exitCode)
  }

  def compile(args: Array[String]): Int = {
    val stream = Console.err
    val scalaSettings = new HydraSettings(stream.println)
    val command = new scala.tools.nsc.CompilerCommand(args.toList, scalaSettings)

    Hydra.validateArguments(command) match {
      case Left(error) =>
        scalaSettings.errorFn(error.cause)
        1
      case Right(Hydra.PlainSources(rawSources)) =>

        // Asking for the version still returns 1, so the process exits nonzero.
        if (scalaSettings.version.value) {
          println(versionString)
          1
        } else {
          // Paths that getFile resolves to null are dropped silently rather than reported.
          val sources = rawSources.map(x => scala.tools.nsc.io.AbstractFile.getFile(x)).filter(_ ne null)

          new Hydra().compile[HydraGlobal](
            Hydra.Sources(sources),
            command,
            reporter => new Global(scalaSettings, reporter) with HydraGlobal,
            global => new global.HydraRun()
          ) match {
            case Left(error) => 1
            // Exit code 0 only when the compile finished and reported no errors.
            case Right(hasErrors) => if (hasErrors) 1 else 0
          }
        }
    }
  }

  val versionString = s"Acme Hydra Compiler ${SbtBuildInfo.version} (Scala version: ${SbtBuildInfo.scalaVersion}${SbtBuildInfo.hydracSuffix})"
}
