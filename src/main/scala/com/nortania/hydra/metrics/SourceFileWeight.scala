/*
 * Exposes a source file's path and its total time as an Int.
 */
package com.nortania.hydra.metrics

import java.nio.file.Path

trait SourceFileWeight {
  def filePath: Path
  def totalTime: Int
}
