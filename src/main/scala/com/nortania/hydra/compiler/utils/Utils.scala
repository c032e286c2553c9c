/*
 * Helpers for timing a block, writing a string to a file, and running code against an
 * AutoCloseable that is closed afterwards.
 */
package com.nortania.hydra.compiler.utils

import java.io.{File, FileWriter}

import org.slf4j.Logger

import scala.util.control.NonFatal

object Utils {

  def logTime[T](name: String, logger: Logger)(f: => T): T = {
    val start = System.currentTimeMillis()
    val res = f
    logger.info(s"$name took ${System.currentTimeMillis() - start} ms.")
    res
  }

  def timed[T](f: => T): (Int, T) = {
    val start = System.currentTimeMillis()
    val res = f
    val elapsed = (System.currentTimeMillis() - start).toInt
    (elapsed, res)
  }

  def write(file: File, content: String): Unit = {
    val writer = new FileWriter(file)
    try {
      writer.write(content)
    } finally {
      writer.close()
    }
  }

  def managed[A <: AutoCloseable, B](log: Logger)(_resource: => A)(f: A => B)(catcher: PartialFunction[Throwable, B] = PartialFunction.empty): B = {
    // Stays null until acquisition succeeds, so the finally block closes only a resource that was
    // actually created.
    var resource: A = null.asInstanceOf[A]
    try {
      resource = _resource
      f(resource)
    } catch catcher finally {
      if (resource != null) {
        try {
          resource.close()
        } catch {
          // Close failures are only logged, so they never replace f's result or exception.
          case NonFatal(cause) => log.warn(s"Exception occurred while closing resource.", cause)
        }
      }
    }
  }
}
