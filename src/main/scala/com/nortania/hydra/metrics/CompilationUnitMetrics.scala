/*
 * Records per-file compilation measurements and renders them as comma-separated rows whose columns
 * match the companion's header. Metrics can be re-rooted to a relative path, and the implicit
 * ordering sorts them so the slowest files come first.
 */
package com.nortania.hydra.metrics

import java.nio.file.Path

import scala.util.Try

case class CompilationUnitMetrics(workerId: Int,
                                  filePath: Path,
                                  totalTime: Int,
                                  lateFile: Boolean,
                                  totalSpans: Int,
                                  parserNodesCount: Int,
                                  typerNodesCount: Int,
                                  loc: Int,
                                  compiledLocPerSecond: Int) extends SourceFileWeight {

  def mkString =
    s"${workerId}, ${filePath}, ${totalTime}, ${lateFile}, ${totalSpans}, ${parserNodesCount}, " +
    s"${typerNodesCount}, ${loc}, ${compiledLocPerSecond}"

  /**
   * If relativize throws, for example when one path is absolute and the other relative, the copy
   * keeps the original path.
   */
  def relativize(rootDirectory: Path): CompilationUnitMetrics =
    this.copy(filePath = Try { rootDirectory.relativize(filePath) }.getOrElse(filePath))

}

object CompilationUnitMetrics {

  val header: String = "Worker ID, File, Total Time (ms), lateFile?, totalSpans, parser nodes, typer nodes, LoC, LoC/s"

  implicit object DecreasingTotalTime extends Ordering[CompilationUnitMetrics] {
    /**
     * Negating the comparison sorts in descending order: totalTime 500 versus 200 compares as
     * negative, so 500 comes first.
     */
    override def compare(x: CompilationUnitMetrics, y: CompilationUnitMetrics) = -x.totalTime.compareTo(y.totalTime)
  }

}
