/*
 * Sends Hydra warnings and errors to the logger, and also echoes them with a suggestion through
 * the Scala compiler reporter unless the hydraWarnings setting is "off". Both methods log first,
 * then echo the message and the suggestion joined by a space.
 */
package com.nortania.hydra.metrics

import com.nortania.hydra.HydraSettings
import com.nortania.hydra.logging.LazyLogging
import tools.nsc.reporters.Reporter

class HydraReporter(hydraSettings: HydraSettings, scalaReporter: Reporter) extends LazyLogging {
  val quiet = hydraSettings.hydraWarnings.value == "off"

  private val defaultSuggestion: String = """Open the Hydra Dashboard to see details. To disable this warning, add -YhydraWarnings:off to compiler settings."""

  def warning(msg: String, suggestion: String = defaultSuggestion): Unit = {
    logger.warn(msg)
    if (!quiet) scalaReporter.echo(s"$msg $suggestion")
  }

  def error(msg: String, suggestion: String = defaultSuggestion): Unit = {
    logger.error(msg)
    if (!quiet) scalaReporter.echo(s"$msg $suggestion")
  }
}
