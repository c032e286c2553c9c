/*
 * Models the license states behind one trait: a license text checked offline against a public key,
 * a floating key leased from an activation server, a key that still needs activation, and a
 * missing or invalid key. Callers ask each variant for its validation status, core limit and
 * minimum Scala version. Each license4j validation runs lazily on first use and is then cached for
 * the object's life. The trait's defaults cover the no-op cases, and only the floating variant
 * overrides release() to hand its lease back.
 */
package com.nortania.hydra.license

import java.net.URL
import com.license4j.{DefaultFloatingLicenseCheckTimerHandler, LicenseValidator, ValidationStatus}
import com.nortania.hydra.compiler.utils.Utils
import com.nortania.hydra.logging.LazyLogging
import com.nortania.license.HydraLicenseStore.{HYDRA_PUBLIC_KEY, MAX_CORES, MIN_SCALA_VERSION, PRODUCT_ID}

import scala.concurrent.Future
import scala.util.{Failure, Success, Try}

trait HydraLicense {

  def validate(): ValidationStatus

  def isValid(): Boolean

  def release(): Unit = ()

  def needsActivation: Boolean = false

  def supportsActivation: Boolean = true

  def maximumAllowedCores: Int

  def minAllowedScalaVersion: String

  def daysUntilExpiration: Int = 0

  def reportUsageInfo(): Unit = ()
}

case class ActivatedLicenseText(value: String, activationServerUrl: URL) extends HydraLicense
    with LazyLogging {

  import HydraLicenseChecker.license4jThreadPool

  /**
   * Validated once, on first access by any member. The time taken is logged, and the four trailing
   * nulls are passed to LicenseValidator unchanged.
   */
  private lazy val license = Utils.logTime("ActivatedLicenseText.validate", logger) {
    LicenseValidator.validate(
      value,
      HYDRA_PUBLIC_KEY,
      PRODUCT_ID,
      null, null, null, null
    )
  }

  override def reportUsageInfo(): Unit = {
    // Runs on license4jThreadPool, so the caller never waits on the server; the outcome is only
    // logged by onComplete.
    val reportFuture = Future {
      LicenseValidator.updateLicenseUseInfo(
        HYDRA_PUBLIC_KEY,
        license,
        activationServerUrl.toExternalForm,
        5000
      )
    }

    reportFuture.onComplete {
      case Success(_) => logger.info(s"Usage information reported successfully.")
      case Failure(e) => logger.error(s"Failed to report usage information", e)
    }
  }

  override def validate(): ValidationStatus = license.getValidationStatus

  override def isValid(): Boolean = license.getValidationStatus == ValidationStatus.LICENSE_VALID

  def maximumAllowedCores: Int = {
    // A missing feature or a non-numeric value such as "abc" throws inside Try and falls back to 1
    // core.
    Try {
      license.getLicenseText.getCustomSignedFeature(MAX_CORES).toInt
    }.getOrElse(1)
  }

  override def minAllowedScalaVersion: String = {
    // Option turns a null feature into "" and Try turns a thrown lookup into "", so callers never
    // see null.
    Try(Option(license.getLicenseText.getCustomSignedFeature(MIN_SCALA_VERSION)).getOrElse("")).getOrElse("")
  }

  override def daysUntilExpiration: Int = license.getLicenseText.getLicenseExpireDaysRemaining(null)
}

case class FloatingInternetLicenseKey(value: String, activationServerUrl: URL) extends HydraLicense
    with LazyLogging {

  /**
   * The first member call that touches license pays the network round trip to activationServerUrl.
   */
  private lazy val license = {
    logger.info("Obtaining an Internet floating license.")
    Utils.logTime("validateOnlineLicenseKey", logger) {
      LicenseValidator.validateOnlineLicenseKey(
        value,
        HYDRA_PUBLIC_KEY,
        PRODUCT_ID,
        null, null,
        activationServerUrl.toExternalForm,
        new DefaultFloatingLicenseCheckTimerHandler()
      )
    }
  }

  override def validate(): ValidationStatus = license.getValidationStatus

  override def isValid(): Boolean = license.getValidationStatus == ValidationStatus.LICENSE_VALID

  override def release(): Unit = license.releaseFloatingLicense()

  // A single core is still allowed while all floating licenses are in use
  def maximumAllowedCores: Int = {
    // For example, a valid lease with MAX_CORES "8" gives 8 cores, a full pool gives 1, and any
    // other status such as invalid or expired gives 0.
    validate() match {
      case ValidationStatus.LICENSE_VALID => Try(
        license.getLicenseText.getCustomSignedFeature(MAX_CORES).toInt
      ).getOrElse(1)
      case ValidationStatus.FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE => 1
      case _ => 0
    }
  }

  override def minAllowedScalaVersion: String = ""

  override def daysUntilExpiration: Int = license.getLicenseText.getLicenseExpireDaysRemaining(null)

  override def supportsActivation: Boolean = false
}

case class InactiveLicenseKey(value: String) extends HydraLicense {

  /**
   * Unlike ActivatedLicenseText, this validation is neither timed nor logged.
   */
  private lazy val license = LicenseValidator.validate(
    value,
    HYDRA_PUBLIC_KEY,
    PRODUCT_ID,
    null, null, null, null
  )

  override def validate(): ValidationStatus = license.getValidationStatus

  override def needsActivation: Boolean = true

  override def isValid(): Boolean = validate() == ValidationStatus.LICENSE_VALID

  /**
   * Stays at 1 core whatever validate() returns.
   */
  def maximumAllowedCores: Int = 1

  override def minAllowedScalaVersion: String = ""
}

/**
 * Fallback used when there is no usable key: it is always invalid, allows 1 core and cannot be
 * activated.
 */
case object MissingOrInvalidKey extends HydraLicense {

  override def validate(): ValidationStatus = ValidationStatus.LICENSE_INVALID

  def maximumAllowedCores = 1

  override def minAllowedScalaVersion: String = ""

  override def isValid(): Boolean = false

  override def supportsActivation: Boolean = false
}
