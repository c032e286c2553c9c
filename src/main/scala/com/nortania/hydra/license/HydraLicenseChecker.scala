/*
 * Loads the Hydra license from a license store, validates it, reports problems through the
 * compiler reporter, and reactivates licenses nearing expiry in the background. loadLicense picks
 * the first property present among activated license, floating key and plain key, falling back to
 * MissingOrInvalidKey. checkHydraLicense validates that result and, when it is valid, may call
 * maybeReactivate, which runs reactivateLicense on a two-thread pool guarded by a shared volatile
 * flag. The companion object caches the last activated license object keyed by its text, so
 * repeated loads of the same text reuse one instance.
 */
package com.nortania.hydra.license

import java.net.URL
import java.nio.file.Path
import java.util.concurrent.Executors

import com.license4j.ValidationStatus
import com.nortania.hydra.Hydra
import com.nortania.hydra.logging.LazyLogging
import com.nortania.license.{HydraLicenseStore, LicenseMessages}

import scala.concurrent.{ExecutionContext, ExecutionContextExecutor, Future}
import scala.reflect.internal.util.NoPosition
import scala.tools.nsc.reporters.Reporter
import scala.util.control.NonFatal

object HydraLicenseChecker extends LazyLogging {
  val DefaultActivationServer: URL = new URL(HydraLicenseStore.DEFAULT_ACTIVATION_SERVER)

  /**
   * Lazy, so the threads are created only when a reactivation task is first scheduled.
   */
  implicit lazy val license4jThreadPool: ExecutionContextExecutor = ExecutionContext.fromExecutor(Executors.newFixedThreadPool(2))

  /**
   * Pairs a license text with the object built from it, and is null until the first activated
   * license is loaded.
   */
  @volatile private var cachedLicense: (String, ActivatedLicenseText) = null

  /**
   * Shared by all checker instances and set from inside the background task.
   */
  @volatile var triedToReactivate = false

  /** Returns a cached instance of the activated license, creating and caching a new one
    * when the activated license text differs from the cached one.
    */
  def getCachedLicense(activatedLicense: String, activationServerUrl: URL): ActivatedLicenseText = cachedLicense match {
    // The backticks compare against the parameter's value, so the cache hits only for identical
    // text, and a null cache falls to the default case.
    case (`activatedLicense`, license) =>
      logger.debug("Using cached activated license.")
      license
    case _ =>
      val lic = new ActivatedLicenseText(activatedLicense, activationServerUrl)
      // Replaces the single entry, so only the most recent text is kept.
      cachedLicense = (activatedLicense, lic)
      lic
  }
}

class HydraLicenseChecker(reporter: Reporter, activationServerUrl: URL, licenseStoreLocation: Path) extends LazyLogging {
  import HydraLicenseChecker.license4jThreadPool

  def loadLicense(licenseStore: HydraLicenseStore = new HydraLicenseStore(activationServerUrl, licenseStoreLocation)): HydraLicense =
    try {
      val props = licenseStore.loadProperties()
      val activatedLicense = props.getProperty(HydraLicenseStore.ACTIVATED_LICENSE)
      // An activated license wins over a floating key, which wins over a plain key that has not
      // been activated.
      if (activatedLicense != null) {
        HydraLicenseChecker.getCachedLicense(activatedLicense, activationServerUrl)
      } else {
        val floatingKey = props.getProperty(HydraLicenseStore.FLOATING_KEY)
        if (floatingKey != null) {
          new FloatingInternetLicenseKey(floatingKey, activationServerUrl)
        } else {
          val basicKey = props.getProperty(HydraLicenseStore.LICENSE_KEY)
          if (basicKey != null) {
            new InactiveLicenseKey(basicKey)
          } else {
            MissingOrInvalidKey
          }
        }
      }
    } catch {
      // Only IO failures become a warning plus MissingOrInvalidKey, while other exceptions from
      // the store propagate.
      case ex: java.io.IOException =>
        reporter.warning(NoPosition, s"Cannot load license from $licenseStore. ${ex.getMessage}")
        MissingOrInvalidKey
    }

  /** Tries to reactivate the license.
    *
    * @return reactivated license or error message
    */
  def reactivateLicense(): Either[String, HydraLicense] = try {
    val store = new HydraLicenseStore(activationServerUrl, licenseStoreLocation)
    val props = store.loadProperties()
    val basicKey = props.getProperty(HydraLicenseStore.LICENSE_KEY)
    if (basicKey == null) Left(s"Could not find license key in $licenseStoreLocation.")
    else {
      // Drops the current activation first, then activates the stored plain key again.
      store.deactivate(false)
      val license = store.activate(basicKey)
      license.getValidationStatus match {
        // On success the license is reread through the same store, so the new activated text
        // passes through getCachedLicense.
        case ValidationStatus.LICENSE_VALID => Right(loadLicense(store))
        case ValidationStatus.LICENSE_INVALID => Left("Re-activated license is invalid.")
        case ValidationStatus.LICENSE_EXPIRED => Left("Re-activated license is expired.")
        case other => Left(s"License validity: $other")
      }
    }
  } catch {
    case NonFatal(ex) => Left(s"Exception while re-activating license: ${ex.getMessage}")
  }

  private def reportInfo(license: HydraLicense): Unit = {
    val validity = license.daysUntilExpiration
    logger.info(s"Days until license expiration: $validity. Maximum cores: ${license.maximumAllowedCores}")
    // With 5 days left, the contact message is echoed, with 10 days a plain notice, and with 20
    // days only the log line appears.
    if (validity < 7)
      reporter.echo(s"License will expire in $validity days. Please contact ${Hydra.SalesEmail}.")
    else if (validity < 15)
      reporter.echo(NoPosition, s"License will expire in $validity days.")
  }

  private def licenseError(msg: String): Boolean = {
    logger.error(msg)
    reporter.error(NoPosition, s"License check: $msg")
    false
  }

  /** Returns true if some valid license is found.
    *
    * @param license the license to check
    * @return true if valid, false otherwise
    */
  def checkHydraLicense(license: HydraLicense): Boolean = {
    try license match {
      case InactiveLicenseKey(_) =>
        licenseError("License key needs to be activated before it can be used. Please activate your license. See https://docs.vendor.example/license/#license-key-activation")

      case MissingOrInvalidKey =>
        licenseError(s"No license key found in $licenseStoreLocation. Please contact ${Hydra.SalesEmail}")

      // Any other license kind is checked by its own validate.
      case activeLicense =>
        activeLicense.validate() match {
          case ValidationStatus.LICENSE_VALID =>
            maybeReactivate(activeLicense)
            reportInfo(activeLicense)
            true

          // Returns true so the check passes, only echoing that a single worker will be used.
          case ValidationStatus.FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE =>
            reporter.echo(s"All floating licenses are in use. Using a single worker.")
            true

          case other =>
            licenseError(LicenseMessages.validationMessage(other))
        }
    } catch {
      // Failures from validation or the reactivation check become a reported error and false
      // instead of propagating.
      case NonFatal(ex) => licenseError(s"Error checking Hydra license: ${ex.getMessage}")
    }
  }

  private def maybeReactivate(license: HydraLicense): Unit = {
    val daysLeft = license.daysUntilExpiration
    // A license with 20 days left that supports activation schedules an attempt, while 40 days
    // left or a set flag schedules nothing.
    if (daysLeft < 30 && license.supportsActivation && !HydraLicenseChecker.triedToReactivate) {
      logger.info(s"Trying to reactivate license close to expiration date. Days left: $daysLeft")
      // Runs on license4jThreadPool, so the check returns immediately and the outcome is only
      // logged.
      Future {
        // The flag is set once the task starts, so later checks skip scheduling whatever the
        // outcome.
        HydraLicenseChecker.triedToReactivate = true
        reactivateLicense() match {
          case Left(err) => logger.error(s"Error reactivating license: $err")
          case Right(license) => logger.info(s"Successfully reactivated license, new days left: ${license.daysUntilExpiration}")
        }
      }
    }
  }
}
