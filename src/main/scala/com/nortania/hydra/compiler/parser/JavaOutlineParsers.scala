/*
 * Adds to the compiler a Java parser that reads only the outline of a Java source. It scans with
 * the JavaSourceScanner from HasJavaScanner, which sends its errors to the logger, and it skips
 * every class body so members are never parsed.
 */
package com.nortania.hydra.compiler.parser

import com.nortania.hydra.compiler.HydraLogicalPackages
import com.nortania.hydra.logging.LazyLogging
import scala.reflect.internal.util.{Position, SourceFile}
import scala.tools.nsc.Global

trait JavaOutlineParsers extends Global
  with HydraLogicalPackages with HasJavaScanner with LazyLogging {

  def logPositionedError(pos: Position, msg: String): Unit = {
    logger.error(Position.formatMessage(pos, msg, shortenFile = false))
  }

  class JavaOutlineParser(source: SourceFile) extends syntaxAnalyzer.JavaParser {
    /**
     * The scanner starts reading the source as soon as it is constructed.
     */
    val in = new JavaSourceScanner(source)

    override implicit def i2p(offset: Int): Position = Position.offset(source, offset)

    def freshName(prefix: String): Name = {
      // The exception is logged only for its stack trace, which shows the caller; parsing
      // continues with NO_NAME.
      logger.error(s"""Not implemented: call to freshName("$prefix") from:""", new Exception("not implemented"))
      nme.NO_NAME
    }

    def deprecationWarning(off: Int, msg: String, since: String) {} //ignore deprecations

    /**
     * Unlike scanner errors, which are only logged, parser warnings and errors go to the compiler
     * reporter.
     */
    def warning(pos: Int, msg: String) = reporter.warning(pos, msg)
    def syntaxError(pos: Int, msg: String) = reporter.error(pos, msg)

    /**
     * Both returned lists hold only EmptyTree, so each type keeps its header but gets no members.
     */
    override def typeBody(leadingToken: Int, parentName: Name): (List[Tree], List[Tree]) = {
      //skips body of the class -- everything between the outermost { ... }
      skip()
      (EmptyTree.asList, EmptyTree.asList)
    }
  }

}
