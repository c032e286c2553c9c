/*
 * Appends one comma-separated timing row per build to a file headed by BuildInfo.header. BuildInfo
 * pulls start time, source count, compile time and optional GC time from a LocalRegistry, and
 * mkString pads them into columns.
 */
package com.nortania.hydra
package metrics

import scala.concurrent.duration.Duration
import java.io.File
import java.util.Date
import java.text.SimpleDateFormat

import com.nortania.hydra.logging.LazyLogging

/**
 * Utility to save build timings into a file.
 */
class Timings(file: File) extends LazyLogging {
  private val csvWriter = new CSVWriter(file, append = true, BuildInfo.header)

  def writeBuildInfo(info: BuildInfo): Unit = csvWriter.write(info.mkString())
}

case class BuildInfo private (dateTime: Date, tag: String, workers: Int, files: Int, compileDuration: Long, gcTotalDuration: Option[Duration]) {
  /**
   * Fixed widths keep columns aligned: 4 workers prints as "  4", and a tag shorter than 25
   * characters is left-padded with spaces.
   */
  def mkString(): String = "%s, %25s, %3d, %5d, %9d, %s".format(BuildInfo.dateFormat.format(dateTime), tag, workers, files, compileDuration, gcTotalDurationText)
  /**
   * With no GC duration, the column reads Disabled instead of milliseconds.
   */
  private def gcTotalDurationText = gcTotalDuration.map( duration => "%9d".format(duration.toMillis) ).getOrElse("Disabled")
}

object BuildInfo {
  val header = "Time, Tag, Workers, Files, Compilation Duration (ms), GC Duration (ms)"
  val dateFormat: SimpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")

  /**
   * GC time is read with get, so a missing entry gives None.
   */
  def apply(tag: String, workers: Int)(localRegistry: LocalRegistry): BuildInfo = new BuildInfo(
    dateTime = localRegistry(MetricHandle.Local.CompileStartTime),
    tag = tag,
    workers = workers,
    files = localRegistry(MetricHandle.Local.SourcesCount),
    compileDuration = localRegistry(MetricHandle.Local.CompileTime),
    gcTotalDuration = localRegistry.get(MetricHandle.Local.GarbageCollectionTime)
  )
}
