/*
 * Turns an amount over elapsed milliseconds into a rounded per-second rate, or None when elapsedMs
 * is zero or negative.
 */
package com.nortania.hydra

package object metrics {
  def computeThroughputInSeconds(amount: Int, elapsedMs: Int): Option[Int] =
    if (elapsedMs <= 0) None
    else {
      val elapsedSeconds = elapsedMs.toDouble / 1000
      // For example, 500 over 2000 ms gives 500 / 2.0 = 250.
      val throughput = math.round(amount / elapsedSeconds)
      Some(throughput.toInt)
    }
}
