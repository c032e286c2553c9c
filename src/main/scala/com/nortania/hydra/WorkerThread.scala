/*
 * Runs one ScalaWorker's compile of its sources on a dedicated thread, timing the compile and
 * logging the elapsed milliseconds and the source count. The logged time excludes any backend wait
 * recorded under the worker's prefix in the shared context. Any throwable is kept for logCrash and
 * passed to the context's workerCrashed, which counts down the backend barrier on this worker's
 * behalf.
 */
package com.nortania.hydra

import com.nortania.hydra.compiler.utils.Utils
import com.nortania.hydra.compiler.ScalaWorker
import com.nortania.hydra.logging.LazyLogging
import scala.reflect.io.AbstractFile

class WorkerThread(name: String, sources: List[AbstractFile], val worker: ScalaWorker[_]) extends Thread(name) with LazyLogging {

  import worker.context

  // If a compile failed, keep the error so it can be reported later.

  @volatile
  private var crash: Option[Throwable] = None

  /**
   * Compile time in milliseconds; it stays -1 until run completes the compile, and also if the
   * compile throws.
   */
  @volatile
  private var time: Int = -1

  def compileTime: Int = time
  
  override def run(): Unit = {
    try {
      val (workerTime, _) = Utils.timed {
        worker.compile(sources)
      }
      time = workerTime
      // For example, a 5000 ms compile with a recorded 1200 ms barrier wait logs 3800.
      val workerDelay = context.getWorkerDelay(worker.prefix)
      workerDelay match {
        case Some(waitTime) =>
          // Remove worker wait time from thread compile time
          time -= waitTime 
          logger.info(s"[${worker.prefix}]: $time (not including optimizer latch wait: $waitTime) ms \t${sources.size} sources.")
        case None =>
          logger.info(s"[${worker.prefix}]: $time ms \t${sources.size} sources.")
      }
    } catch {
      // Catching every Throwable keeps the thread from dying silently and ensures the barrier is
      // still counted down.
      case t: Throwable =>
        crash = Some(t)
        worker.context.workerCrashed()
    }
  }

  def crashStackTrace = crash

  def logCrash(): Unit = {
    crash.foreach(x => logger.error(s"[${worker.prefix}]: Worker has crashed. In case there are legitimate compilation errors in this run, this crash can be safely ignored.", x))
  }
}
