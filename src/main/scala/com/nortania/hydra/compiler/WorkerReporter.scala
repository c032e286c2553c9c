/*
 * Prefixes each printed message with the worker id in brackets, e.g. "[worker 0]: msg".
 */
package com.nortania.hydra.compiler

import scala.tools.nsc.Settings
import scala.tools.nsc.reporters.ConsoleReporter

class WorkerReporter(id: String, settings: Settings) extends ConsoleReporter(settings) {
  override def printMessage(msg: String) = {
    super.printMessage(s"[$id]: $msg")
  }
}
