/*
 * Wraps the source files sharing one parent directory, so partitioners can track unallocated
 * groups in a set.
 */
package com.nortania.hydra

import scala.collection.immutable.Seq
import scala.reflect.io.AbstractFile

/**
 * Case-class equality compares the wrapped sequences, so set removal needs the same files in the
 * same order.
 */
final case class PackageDir(files: Seq[AbstractFile]) extends AnyVal
