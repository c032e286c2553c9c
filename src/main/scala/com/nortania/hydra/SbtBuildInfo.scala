/*
 * Holds fixed build metadata as constants and renders them as one labeled line through toString.
 */
package com.nortania.hydra

case object SbtBuildInfo {
  val name: String = "hydra"
  val version: String = "2.3.7"
  val scalaVersion: String = "2.12.20"
  val sbtVersion: String = "1.2.8"
  val hydracSuffix: String = "-hydra42"
  /**
   * Built once, after the five values above, so each placeholder is filled in field order.
   */
  override val toString: String = "name: %s, version: %s, scalaVersion: %s, sbtVersion: %s, hydracSuffix: %s" format (
    name, version, scalaVersion, sbtVersion, hydracSuffix
  )
}
