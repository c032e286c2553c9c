// Stand-in for the logger interface of the Scala compiler extended for Hydra, which can't be had.
package com.nortania.scalac

/** Where a worker's compiler sends its log lines. */
trait HydraLogger {

  def logLevel: HydraLogger.Level

  def log(level: HydraLogger.Level, message: String): Unit

  def log(level: HydraLogger.Level, message: String, throwable: Throwable): Unit

  def info(message: String): Unit = log(HydraLogger.Info, message)

  def warn(message: String): Unit = log(HydraLogger.Warn, message)

  def error(message: String): Unit = log(HydraLogger.Error, message)
}

object HydraLogger {
  /** 0 = trace, 1 = debug, 2 = info, 3 = warn, 4 = error */
  type Level = Int

  val Info: Level = 2
  val Warn: Level = 3
  val Error: Level = 4
}
