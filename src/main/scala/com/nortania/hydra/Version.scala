package com.nortania.hydra

import scala.util.control.Exception

trait Version extends Ordered[Version] {

  /** The major version number. */
  def major: Int

  /** The minor version number. */
  def minor: Int

  /** The patch version number. */
  def patch: Int

  /** The text that comes after the patch number, if present. */
  def qualifier: Option[String]

  /**
    * Returns version consisting of only the major and minor version numbers, e.g. `1.2.0`
    */
  def minorVersion: Version = Version(major, minor, 0)

  /** Returns true if both version objects have the same major and minor version numbers, false otherwise. */
  def hasSameMinorVersion(that: Version): Boolean =
    this.major == that.major &&
    this.minor == that.minor

  /** Returns true if both version objects have the same major, minor and patch version numbers, false otherwise. */
  def hasSamePatchVersion(that: Version): Boolean =
    this.hasSameMinorVersion(that) &&
    this.patch == that.patch

  /** Returns a version number string representation. */
  def show: String = {
    // Missing parts show as zeros, so parse("1").show gives "1.0.0".
    val prefix = s"$major.$minor.$patch"
    qualifier.map(prefix + "-" + _)
      .getOrElse(prefix)
  }

  override def toString(): String = show
}

private[hydra] object Version {
  class InvalidVersionNumberException(version: String) extends RuntimeException(s"Invalid version number: $version")

  /** Parses the string as one to three period-separated integers, followed by an optional dash-prefixed qualifier. */
  private val VersionRegex = """(\d+)(\.\d+)?(\.\d+)?(-\S+)?""".r
  /**
    * Parses a string as a `Version` object.
    * @throws InvalidVersionNumberException if the string can't be parsed.
    */
  def parse(version: String): Version =
    version match {
      // The whole string must match. Groups that are absent bind as null, so each is wrapped in
      // Option below.
      case VersionRegex(major, minor, patch, qualifier) =>
        // Digit runs too large for Int, such as "99999999999", raise NumberFormatException. This
        // turns into None and then into InvalidVersionNumberException.
        Exception.failAsValue(classOf[NumberFormatException])(None: Option[Version]) {
          // The tail drops the leading period, so "1.2" parses as minor 2 and patch 0.
          val m = Option(minor).map(_.tail.toInt).getOrElse(0)
          val p = Option(patch).map(_.tail.toInt).getOrElse(0)
          // The tail drops the dash, so "1.0-M1" gets the qualifier "M1".
          val qual = Option(qualifier).map(_.tail)
          Some(new SemanticVersion(major.toInt, m, p, qual))
        } getOrElse {
          throw new InvalidVersionNumberException(version)
        }
      case _ =>
        throw new InvalidVersionNumberException(version)
    }

  /**
    * Creates a new `Version` object.
    * @param   major       the major version number.
    * @param   minor       the minor version number.
    * @param   patch       the patch version number.
    * @param   qualifier   optional text qualifier, e.g. `SNAPSHOT` or `M1`.
    *
    */
  def apply(major: Int, minor: Int, patch: Int, qualifier: Option[String] = None): Version =
    new SemanticVersion(major, minor, patch, qualifier)
}

private[hydra] case class SemanticVersion(
  major: Int,
  minor: Int,
  patch: Int,
  qualifier: Option[String]
) extends Version {

  override def compare(that: Version): Int = {
    val majorCompare = Integer.compare(this.major, that.major)
    if (majorCompare != 0) return majorCompare

    val minorCompare = Integer.compare(this.minor, that.minor)
    if (minorCompare != 0) return minorCompare

    val patchCompare = Integer.compare(this.patch, that.patch)
    if (patchCompare != 0) return patchCompare

    (this.qualifier, that.qualifier) match {
      case (None, Some(_)) =>
        // Absence of a qualifier implies a "release" version
        // without a qualifier; thus 1.0.0-SNAPSHOT < 1.0.0
        return +1
      case (Some(_), None) =>
        // Absence of a qualifier implies a "release" version
        // without a qualifier; thus 1.0.0 > 1.0.0-SNAPSHOT
        return -1
      case other =>
        // Qualifiers are compared as plain strings, so "M10" sorts before "M2".
        return Ordering.Option(Ordering.String).compare(this.qualifier, that.qualifier)
    }
  }

  // Render as in Version.show
  override def toString(): String = super.toString()
}
