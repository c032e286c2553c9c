/*
 * Mixes in a logger named after the runtime class, created on first use.
 */
package com.nortania.hydra.logging

import org.slf4j._

trait LazyLogging {

  protected lazy val logger: Logger = LoggerFactory.getLogger(getClass.getName)
}
