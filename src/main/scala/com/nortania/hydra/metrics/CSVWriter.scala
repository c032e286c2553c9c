/*
 * Writes and reads line-based CSV files of compilation-unit metrics. CSVWriter either starts a
 * fresh file with the header or appends to an existing one, then writes all rows in one call and
 * closes it. CSVReader loads every line as UTF-8 and can drop the first one. Metrics joins the
 * two: write makes each record's path relative to a root directory and stores its mkString text.
 * read splits each line on ", " and resolves the path field against the root again.
 */
package com.nortania.hydra.metrics

import java.io._
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}
import java.util.stream.Collectors

import com.nortania.hydra.logging.LazyLogging

import scala.collection.JavaConverters._
import scala.collection.{immutable, mutable}
import scala.util.control.NonFatal

class CSVWriter(file: File, append: Boolean, header: String) extends LazyLogging {
  /**
   * Returns the writer plus a prefix to write first. The prefix is the header and a newline when
   * the file is truncated (it is missing or append is off), and empty when appending, so the
   * header appears only at the start of a file.
   */
  private def ensureWriter(): (Writer, String) = {
    val (stream, text) = if (!file.exists() || !append) {
      Option(file.getParentFile).foreach(_.mkdirs())
      (new FileOutputStream(file, /* append */ false), header + "\n")
    } else (new FileOutputStream(file, /* append */ true), "")

    (new BufferedWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8.name)), text)
  }

  def writeAll(rows: Seq[String]): Unit = try {
    val (writer, text) = ensureWriter()
    try {
      writer.write(text)
      // Every row, the last included, ends with a newline; an empty row sequence still writes a
      // single newline.
      writer.write(rows.mkString("", "\n", "\n"))
    } finally {
      writer.close()
    }
  } catch {
    // Only IOException is caught and logged, after the finally above has closed the writer; other
    // exceptions propagate.
    case e: IOException =>
      logger.error(s"Error writing CSV to file $file: ${e.getMessage}")
  }

  def write(row: String): Unit =
    writeAll(Seq(row))
}

class CSVReader(file: File, skipHeader: Boolean) extends LazyLogging {
  def readAll(): Seq[String] = {
    var reader: Option[BufferedReader] = None
    try {
      val theReader = Files.newBufferedReader(file.toPath, StandardCharsets.UTF_8)
      reader = Option(theReader)
      val lines = theReader.lines().collect(Collectors.toList[String]()).asScala.toSeq
      // On an empty file, tail throws; Metrics.read catches that as NonFatal.
      if (skipHeader) lines.tail else lines
    } finally {
      reader.foreach(_.close())
    }
  }
}

class Metrics(file: File) extends LazyLogging {
  /**
   * append is false, so each write replaces the whole file and starts it again with the header.
   */
  private val csvWriter = new CSVWriter(file, append = false, CompilationUnitMetrics.header)

  def write(data: immutable.Seq[CompilationUnitMetrics], rootDirectory: Path): Unit = {
    val prettyData = data.map(_.relativize(rootDirectory))

    csvWriter.writeAll(prettyData.map(_.mkString))
  }

  //reads CSV data to a sequence of CompilationUnitMetrics
  def read(rootDirectory: Path): immutable.Seq[CompilationUnitMetrics] = try {
    logger.info(s"Deserializing ${file.getName}.")
    val reader = new CSVReader(file, skipHeader = true)
    val buffer = mutable.ListBuffer.empty[CompilationUnitMetrics]
    for {
      line <- reader.readAll()
      fields = line.split(", ")
    } {
      // A record needs exactly nine fields separated by comma and space, in the order of the
      // constructor arguments below; other lines are logged at info and skipped.
      if (fields.length != 9)
        logger.info(s"""Couldn't deserialize "$line" into ${CompilationUnitMetrics.getClass.getSimpleName}.""")
      else {
        val data = CompilationUnitMetrics(
          workerId = fields(0).toInt,
          filePath = rootDirectory.resolve(fields(1)),
          totalTime = fields(2).toInt,
          lateFile = fields(3).toBoolean,
          totalSpans = fields(4).toInt,
          parserNodesCount = fields(5).toInt,
          typerNodesCount = fields(6).toInt,
          loc = fields(7).toInt,
          compiledLocPerSecond = fields(8).toInt
        )
        buffer += data
      }
    }
    buffer.result()
  } catch {
    // Any non-fatal failure, such as a field that is not a valid Int or Boolean, drops every
    // record parsed so far and returns an empty sequence.
    case NonFatal(e) =>
      logger.error(s"Couldn't deserialize data in ${file.getPath} into ${CompilationUnitMetrics.getClass.getSimpleName} value.", e)
      immutable.Seq.empty
  }
}
