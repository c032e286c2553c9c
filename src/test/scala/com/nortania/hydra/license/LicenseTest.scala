/*
 * Exercises HydraLicenseChecker against a store file in a temp folder and a local activation
 * server URL, and checks the Version parser. It covers which store entry loadLicense prefers, the
 * warning for an unreadable store, the message for each refused licence kind, refused reactivation
 * and version ordering.
 */
package com.nortania.hydra
package license

import java.io.File
import java.net.URL
import java.nio.file.{Files, Path}

import com.license4j.ValidationStatus
import com.nortania.license.HydraLicenseStore
import org.junit.Assert._
import org.junit.Test

import scala.tools.nsc.reporters.StoreReporter

class LicenseTest {

  /**
   * The store file is not created here, so a test that never writes it finds the store unreadable.
   */
  val store: Path = new File(Files.createTempDirectory("hydra").toFile, "hydra.license").toPath
  val server = new URL("http://127.0.0.1:9/")
  val reporter = new StoreReporter
  val checker = new HydraLicenseChecker(reporter, server, store)

  private def storeHolding(lines: String*): Unit = Files.write(store, lines.mkString("\n").getBytes("UTF-8"))

  /**
   * Collects the message of every report the StoreReporter kept, in order.
   */
  private def messages = reporter.infos.toList.map(_.msg)

  @Test def loadLicensePrefersActivatedTextThenFloatingKeyThenLicenseKey(): Unit = {
    // Activated text wins over a floating key, which wins over a licence key, whatever the order
    // of the lines.
    storeHolding("licenseKey=K", "floatingKey=F", "activatedLicense=T")
    assertEquals(ActivatedLicenseText("T", server), checker.loadLicense())
    storeHolding("licenseKey=K", "floatingKey=F")
    assertEquals(FloatingInternetLicenseKey("F", server), checker.loadLicense())
    storeHolding("licenseKey=K")
    assertEquals(InactiveLicenseKey("K"), checker.loadLicense())
    storeHolding("other=O")
    // With no known key the result is MissingOrInvalidKey, and loading reports nothing.
    assertEquals(MissingOrInvalidKey, checker.loadLicense())
    assertTrue(messages.isEmpty)
  }

  @Test def anUnreadableStoreGivesNoLicenceAndAWarning(): Unit = {
    assertEquals(MissingOrInvalidKey, checker.loadLicense())
    // The warning repeats the store path: once in the message and once as the text of the
    // exception, which here is the path.
    assertEquals(List(s"Cannot load license from $store. $store"), messages)
  }

  @Test def checkRefusesEveryLicenceThatIsNotValid(): Unit = {
    // validate throws, so the last expected message shows the error text being reported as a
    // refusal.
    val throwing = new HydraLicense {
      def validate(): ValidationStatus = throw new IllegalStateException("broken")
      def isValid(): Boolean = false
      def maximumAllowedCores: Int = 1
      def minAllowedScalaVersion: String = ""
    }
    // Every kind is refused and adds exactly one message, in the order listed.
    for (license <- Seq(MissingOrInvalidKey, InactiveLicenseKey("K"), ActivatedLicenseText("T", server), FloatingInternetLicenseKey("F", server), throwing))
      assertFalse(checker.checkHydraLicense(license))
    assertEquals(List(
      s"License check: No license key found in $store. Please contact sales@vendor.example",
      "License check: License key needs to be activated before it can be used. Please activate your license. See https://docs.vendor.example/license/#license-key-activation",
      "License check: License is invalid.",
      "License check: License server is not available.",
      "License check: Error checking Hydra license: broken"), messages)
  }

  @Test def reactivationIsRefused(): Unit = {
    // Without a store file, reactivation fails with the exception text. With activated text but no
    // key, it reports the missing key. With a key, it reports the reactivated licence as invalid.
    assertTrue(checker.reactivateLicense().left.get.startsWith("Exception while re-activating license: "))
    storeHolding("activatedLicense=T")
    assertEquals(Left(s"Could not find license key in $store."), checker.reactivateLicense())
    storeHolding("licenseKey=K", "activatedLicense=T")
    assertEquals(Left("Re-activated license is invalid."), checker.reactivateLicense())
    // The store held activated text before the refused reactivation and holds none after it.
    assertNull(new HydraLicenseStore(server, store).loadProperties().getProperty(HydraLicenseStore.ACTIVATED_LICENSE))
  }

  @Test def versionsParseAndCompare(): Unit = {
    assertEquals(Version(1, 2, 0, Some("M1")), Version.parse("1.2-M1"))
    // Parts compare as numbers, so 20 beats 8.
    assertTrue(Version.parse("2.12.20") > Version.parse("2.12.8"))
    // A qualifier ranks below the same version without one.
    assertTrue(Version.parse("1.0.0-SNAPSHOT") < Version.parse("1.0.0"))
    // Qualifiers compare as text, so M10 sorts before M2.
    assertTrue(Version.parse("1.0.0-M10") < Version.parse("1.0.0-M2"))
    // A missing minor or patch part counts as zero.
    assertEquals(0, Version.parse("3").compare(Version.parse("3.0.0")))
    // Non-numeric text, a fourth part and an eleven-digit number each fail with
    // InvalidVersionNumberException.
    for (invalid <- Seq("abc", "1.2.3.4", "99999999999"))
      assertTrue(scala.util.Try(Version.parse(invalid)).failed.get.isInstanceOf[Version.InvalidVersionNumberException])
  }
}
