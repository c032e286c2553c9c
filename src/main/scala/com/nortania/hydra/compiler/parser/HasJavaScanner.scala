package com.nortania.hydra.compiler.parser

import scala.reflect.internal.util.{Position, SourceFile}
import scala.tools.nsc.Reporting.WarningCategory
import scala.tools.nsc.util.JavaCharArrayReader

/** Java scanner is visible only within a Global instance,
  *   which is why this trait requires the parsers cake as its self type
  */
trait HasJavaScanner { self: JavaOutlineParsers =>

  class JavaSourceScanner(source: SourceFile) extends syntaxAnalyzer.JavaScanner {
    override implicit def g2p(pos: Int): Position = Position.offset(source, pos)

    /**
     * Scanner errors are only logged, not passed to the compiler reporter.
     */
    def error  (pos: Int, msg: String): Unit = logPositionedError(pos, msg)
    def incompleteInputError(pos: Int, msg: String): Unit = logPositionedError(pos, msg)
    def deprecationWarning(pos: Int, msg: String, since: String) {} //ignore deprecations
    def warning(pos: Int, msg: String, category: WarningCategory): Unit = logPositionedError(pos, msg)

    // read characters from the given source and start scanning
    in = new JavaCharArrayReader(source.content, !settings.nouescape.value, syntaxError)
    // init() starts scanning from in, so it must run after in is assigned.
    init()
  }
}
