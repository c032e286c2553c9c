/*
 * Spoils the root logger by raising it to TRACE and detaching its FILE appender. It then expects
 * Hydra.reloadLogbackConfiguration to bring back INFO and a FILE appender on .hydra/hydra.log, and
 * expects a line logged afterwards to reach that file.
 */
package com.nortania.hydra

import java.nio.file.{Files, Paths}

import ch.qos.logback.classic.{Level, LoggerContext}
import ch.qos.logback.core.FileAppender
import org.junit.Assert._
import org.junit.Test
import org.slf4j.{Logger, LoggerFactory}

class LoggingTest {

  @Test def loggingIsRebuiltFromLogbackXmlIntoTheHydraLog(): Unit = {
    val context = LoggerFactory.getILoggerFactory.asInstanceOf[LoggerContext]
    context.getLogger(Logger.ROOT_LOGGER_NAME).setLevel(Level.TRACE)
    context.getLogger(Logger.ROOT_LOGGER_NAME).detachAppender("FILE")
    Hydra.reloadLogbackConfiguration()
    val root = context.getLogger(Logger.ROOT_LOGGER_NAME)
    assertEquals(Level.INFO, root.getLevel)
    assertEquals(".hydra/hydra.log", root.getAppender("FILE").asInstanceOf[FileAppender[_]].getFile)
    LoggerFactory.getLogger(getClass).info("logging rebuilt")
    // The path is relative, so it is read from the working directory the tests run in.
    assertTrue(new String(Files.readAllBytes(Paths.get(".hydra/hydra.log"))).contains("logging rebuilt"))
  }
}
