/*
 * Adapts the HydraLogger interface to an SLF4J logger fetched by name, translating its numeric
 * levels to SLF4J calls and back.
 */
package com.nortania.hydra.compiler

import com.nortania.scalac.HydraLogger

class HydraFileLogger(loggerName: String) extends HydraLogger {

  val logger = org.slf4j.LoggerFactory.getLogger(loggerName)

  // 0 = trace, 1 = debug, 2 = info, 3 = warn, 4 = error
  override def logLevel: HydraLogger.Level = {
    // Reports the finest level SLF4J has enabled; when none is enabled it falls back to 2, info.
    if (logger.isTraceEnabled) 0
    else if (logger.isDebugEnabled) 1
    else if (logger.isInfoEnabled) 2
    else if (logger.isWarnEnabled) 3
    else if (logger.isErrorEnabled) 4
    else 2
  }

  /**
   * Delegates with a null throwable.
   */
  override def log(level: HydraLogger.Level, message: String) = log(level, message, null)

  override def log(level: HydraLogger.Level, message: String, throwable: Throwable) = {
    level match {
      case 0 => logger.trace(message, throwable)
      case 1 => logger.debug(message, throwable)
      case 2 => logger.info(message, throwable)
      case 3 => logger.warn(message, throwable)
      case 4 => logger.error(message, throwable)
      // Levels outside 0 to 4 are logged at info.
      case _ => logger.info(message, throwable)
    }
  }
}
