// Stand-in for the worker context of the Scala compiler extended for Hydra, which can't be had.
// That compiler called these members to share work between workers; the standard compiler never
// calls them, so they only have plain defaults.
package com.nortania.scalac

import scala.reflect.io.AbstractFile
import scala.tools.nsc.Global
import scala.tools.nsc.backend.jvm.GeneratedCompilationUnit

abstract class HydraBaseContext {

  def cachedTypesMode: TypeCacheSymbols.CachedTypesMode = 0

  def sketchModeEnabled: Boolean = false

  def pickleStore: PickleStore

  def logger: HydraLogger

  def globalFor(file: AbstractFile): Option[Global] = None

  def hasErrors(): Boolean = false

  def allWorkersPastTyper(): Boolean = false

  def awaitStartOfBackend(): Unit = ()

  def publishGeneratedClasses(genClasses: Seq[GeneratedCompilationUnit]): Unit = ()

  def allGeneratedUnits: Seq[GeneratedCompilationUnit] = Seq.empty
}
