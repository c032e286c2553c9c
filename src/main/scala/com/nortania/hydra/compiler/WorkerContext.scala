/*
 * Gives each compiler worker a context that forwards cross-worker questions to one shared
 * HydraContext. The HydraContext holds every registered compiler global, counters for the sbt
 * dependency and api traversals, an optional backend start barrier, the published generated
 * classes and each worker's barrier wait. A WorkerContext points at NoContext until initialize
 * supplies its id and the shared context. Workers meet at awaitStartOfBackend only after
 * installBackendBarrier has set the worker count.
 */
package com.nortania.hydra.compiler

import java.util.concurrent.{CopyOnWriteArrayList, CountDownLatch}
import java.util.concurrent.atomic.AtomicInteger

import tools.nsc.Global
import tools.nsc.backend.jvm.GeneratedCompilationUnit
import tools.nsc.io.AbstractFile
import com.nortania.hydra.compiler.classpath.ClassPathStructure
import com.nortania.scalac.{HydraBaseContext, PickleStore, TypeCacheSymbols}

import scala.collection.concurrent.TrieMap
import scala.collection.JavaConverters._

class WorkerContext extends HydraBaseContext {
  @volatile private var workerId: String = "<no worker>"
  @volatile private var globalContext: HydraContext = NoContext

  @volatile private var cacheModeDisabled: Boolean = false
  @volatile private var sketchModeDisabled: Boolean = false

  /**
   * When the type cache is disabled at initialize, this falls back to mode 0; otherwise it uses
   * the inherited mode.
   */
  override def cachedTypesMode: TypeCacheSymbols.CachedTypesMode =
    if (cacheModeDisabled) 0
    else super.cachedTypesMode

  override def sketchModeEnabled: Boolean = !sketchModeDisabled

  /**
   * The fields are volatile so that values written here are seen by compiler threads that read
   * them later.
   */
  def initialize(workerId: String,
                 globalContext: HydraContext,
                 typeCacheDisabled: Boolean = false,
                 sketchModeDisabled: Boolean = false): Unit = {
    this.workerId = workerId
    this.globalContext = globalContext
    this.cacheModeDisabled = typeCacheDisabled
    this.sketchModeDisabled = sketchModeDisabled
  }

  def classPathStructure: ClassPathStructure = globalContext.classPathStructure

  override def pickleStore: PickleStore = globalContext.pickleStore

  /**
   * Lazy, so workerId is captured on first use; used before initialize, the logger is named "<no
   * worker>".
   */
  override lazy val logger: HydraFileLogger = new HydraFileLogger(workerId)

  override def globalFor(file: AbstractFile): Option[Global] = {
    val res = globalContext.globalFor(file)
    // An empty result is still returned after logging, so callers must handle None.
    if (res.isEmpty) logger.error(s"Could not find global for ${file.path} in any worker.")
    res
  }

  override def hasErrors(): Boolean = globalContext.hasErrors()

  override def allWorkersPastTyper(): Boolean = globalContext.allWorkersPastTyper()

  def notifyWorkerCompletedSbtDependencyPhaseTraversal(): Unit = {
    globalContext.notifyWorkerCompletedSbtDependencyPhaseTraversal(logger)
  }

  def notifyWorkerCompletedSbtApiPhaseTraversal(): Unit = {
    globalContext.notifyWorkerCompletedSbtApiPhaseTraversal(logger)
  }

  def allWorkersCompletedSbtDependencyPhaseTraversal(): Boolean = {
    globalContext.allWorkersCompletedSbtDependencyPhaseTraversal()
  }

  def allWorkersCompletedSbtApiPhaseTraversal(): Boolean = {
    globalContext.allWorkersCompletedSbtApiPhaseTraversal()
  }

  /**
   * Times the barrier wait and stores it under workerId, where WorkerThread subtracts it from the
   * compile time.
   */
  override def awaitStartOfBackend(): Unit = {
    val start = System.currentTimeMillis()
    globalContext.awaitStartOfBackend()
    val duration = System.currentTimeMillis() - start
    logger.info(s"awaitStartOfBackend: $duration millis")
    globalContext.setBackendSyncDelay(workerId, duration.toInt)
  }

  override def publishGeneratedClasses(genClasses: Seq[GeneratedCompilationUnit]): Unit = {
    globalContext.publishGeneratedClasses(genClasses)
  }

  override def allGeneratedUnits: Seq[GeneratedCompilationUnit] = globalContext.allGeneratedUnits
}

class HydraContext(
    val classPathStructure: ClassPathStructure,
    val pickleStore: PickleStore) {

  /**
   * Each counter is compared for equality with the number of registered globals.
   */
  private val workersPastDependency: AtomicInteger = new AtomicInteger(0)
  private val workersPastApi: AtomicInteger = new AtomicInteger(0)
  private val workerGlobals: CopyOnWriteArrayList[HydraGlobal] = new CopyOnWriteArrayList[HydraGlobal]()

  def registerGlobal(global: HydraGlobal): Unit = {
    workerGlobals.add(global)
  }

  @volatile private var workersLatch: Option[CountDownLatch] = None

  /**
   * With no registered globals, this returns false, and allWorkersPastTyper returns true.
   */
  def hasErrors(): Boolean = workerGlobals.asScala.exists(_.reporter.hasErrors)

  def allWorkersPastTyper(): Boolean = workerGlobals.asScala.forall(_.isPastTyper)

  def notifyWorkerCompletedSbtDependencyPhaseTraversal(logger: HydraFileLogger): Unit = {
    notifyWorkerCompletedPhaseTraversal(logger, workersPastDependency)
  }
  def notifyWorkerCompletedSbtApiPhaseTraversal(logger: HydraFileLogger): Unit = {
    notifyWorkerCompletedPhaseTraversal(logger, workersPastApi)
  }

  /**
   * Overshooting the global count only warns. Because the completion checks use equality, a
   * counter that passes the count makes them false from then on.
   */
  private def notifyWorkerCompletedPhaseTraversal(logger: HydraFileLogger, phaseBarrier: AtomicInteger): Unit = {
    val counter = phaseBarrier.incrementAndGet()
    if (counter > workerGlobals.size) logger.warn(
      s"Unless a worker was restarted because of cache invalidation, it's not possible for a phase to be completed more times than the available Hydra workers."
    )
  }

  def allWorkersCompletedSbtDependencyPhaseTraversal(): Boolean = workersPastDependency.get() == workerGlobals.size
  def allWorkersCompletedSbtApiPhaseTraversal(): Boolean = workersPastApi.get() == workerGlobals.size

  /**
   * Picks the first global whose current run compiled the file's canonical path and does not mark
   * the file as late.
   */
  def globalFor(file: AbstractFile): Option[Global] = {
    workerGlobals.asScala.find(g => !g.currentRun.isLateFile(file) && g.currentRun.compiledFiles.contains(file.canonicalPath))
  }

  override def toString(): String = {
    s"""
       |${workerGlobals.size} globals
       |hasErrors: ${workerGlobals.asScala.map(_.reporter.hasErrors)}
       |pastTyper: ${workerGlobals.asScala.map(_.isPastTyper)}
       |completedSbtApi: ${workersPastApi.get}
       |completedSbtDependency: ${workersPastDependency.get}
     """.stripMargin
  }

  /**
   * Must run before any worker reaches awaitStartOfBackend; without it, the wait returns
   * immediately.
   */
  def installBackendBarrier(nrWorkers: Int): Unit = {
    workersLatch = Some(new CountDownLatch(nrWorkers))
  }

  /**
   * Each caller counts down once, then blocks until the count reaches zero. With 3 workers, the
   * first two block until the third arrives.
   */
  final def awaitStartOfBackend(): Unit = {
    workersLatch match {
      case None => ()
      case Some(realLatch) =>
        realLatch.countDown()
        realLatch.await()
    }
  }

  /**
   * Stands in for a crashed worker's countdown, so survivors waiting at the barrier can proceed.
   */
  def workerCrashed(): Unit = workersLatch.foreach(_.countDown())

  /**
   * Guards generatedClasses. Since Vector is immutable, allGeneratedUnits returns a snapshot that
   * later publishes do not change.
   */
  private val lock = new Object()
  private var generatedClasses: Vector[GeneratedCompilationUnit] = Vector.empty
  def publishGeneratedClasses(genClasses: Seq[GeneratedCompilationUnit]): Unit = lock.synchronized {
    generatedClasses ++= genClasses
  }
  def allGeneratedUnits: Seq[GeneratedCompilationUnit] = lock.synchronized {
    generatedClasses
  }

  /**
   * A concurrent map, because each worker thread writes its own delay.
   */
  private val workerDelays = TrieMap.empty[String, Int]

  def setBackendSyncDelay(workerId: String, delayMillis: Int): Unit = {
    workerDelays(workerId) = delayMillis
  }

  def getWorkerDelay(workerId: String): Option[Int] = {
    workerDelays.get(workerId)
  }
}

/** Dummy context that is used to prevent `null` from appearing in [[WorkerContext]]. */
object NoContext extends HydraContext(new ClassPathStructure(Map.empty), new PickleStore(TrieMap.empty)) {
  /**
   * Gives fixed answers, and registerGlobal ignores its argument so this placeholder never
   * collects globals.
   */
  override def hasErrors(): Boolean = false

  override def allWorkersPastTyper(): Boolean = false

  override def registerGlobal(global: HydraGlobal): Unit = ()
}
