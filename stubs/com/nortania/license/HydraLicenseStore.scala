// Stand-in for the maker's licence store and activation server, which can't be had. The store is
// a properties file; the activation server always refuses, and no licence text ever validates
// against HYDRA_PUBLIC_KEY, since no private key exists for it.
package com.nortania.license

import java.io.IOException
import java.net.URL
import java.nio.file.{Files, Path, Paths}
import java.util.Properties

import com.license4j.{License, LicenseValidator}

class HydraLicenseStore(activationServerUrl: URL, location: Path) {
  import HydraLicenseStore._

  @throws[IOException]
  def loadProperties(): Properties = {
    val in = Files.newInputStream(location)
    try {
      val props = new Properties
      props.load(in)
      props
    } finally in.close()
  }

  /** The activation server's answer: the stand-in refuses, so the licence it gives is invalid. */
  def activate(key: String): License =
    LicenseValidator.validate(key, HYDRA_PUBLIC_KEY, PRODUCT_ID, null, null, null, null)

  /** Drops the activated licence from the store. */
  @throws[IOException]
  def deactivate(notifyServer: Boolean): Unit = {
    val props = loadProperties()
    props.remove(ACTIVATED_LICENSE)
    val out = Files.newOutputStream(location)
    try props.store(out, null) finally out.close()
  }

  override def toString: String = location.toString
}

object HydraLicenseStore {
  val DEFAULT_LICENSE_STORE: Path = Paths.get(sys.props("user.home"), ".nortania", "hydra.license")
  val DEFAULT_ACTIVATION_SERVER = "https://activation.vendor.example/"

  val ACTIVATED_LICENSE = "activatedLicense"
  val FLOATING_KEY = "floatingKey"
  val LICENSE_KEY = "licenseKey"

  val MAX_CORES = "maxCores"
  val MIN_SCALA_VERSION = "minScalaVersion"

  val PRODUCT_ID = "hydra"
  val HYDRA_PUBLIC_KEY = "stand-in public key: no private key exists for it"
}
