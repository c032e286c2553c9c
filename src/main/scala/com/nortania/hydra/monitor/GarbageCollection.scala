package com.nortania.hydra
package monitor

import com.nortania.hydra.logging.LazyLogging
import com.nortania.hydra.metrics.{LocalRegistry, MetricHandle}

import java.lang.management.ManagementFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import javax.management.{Notification, NotificationListener}
import com.sun.management.GarbageCollectionNotificationInfo

import scala.collection.JavaConverters._
import scala.concurrent.duration.FiniteDuration
import scala.reflect.internal.util.NoPosition
import scala.tools.nsc.reporters.Reporter

class GarbageCollection private(reporter: Reporter, startTimeMs: Long, val initialTotalGcTimeMs: Long) extends NotificationListener with LazyLogging {

  import GarbageCollection.Stats

  override def handleNotification(notification: Notification, handback: AnyRef): Unit =
    if (GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION == notification.getType) {
      val currentTime = System.currentTimeMillis
      val monitoredExecutionTimeMs = currentTime - startTimeMs
      // We give compiler at least 5 seconds before we start reacting - unless configured to something else via system properties
      if (monitoredExecutionTimeMs > GarbageCollection.MonitoredExecutionMinTimeMs) {
        // The baseline taken at construction is subtracted, so only GC time during the monitored
        // body counts.
        val currentGcTime = GarbageCollection.totalGCTimeMs() - initialTotalGcTimeMs
        // Above half the elapsed time is reported once; above a third logs a warning on every
        // notification. For example, after 12000 ms elapsed, 6500 ms of GC is reported, while 4500
        // ms only warns.
        if (currentGcTime > monitoredExecutionTimeMs / 2) reportTooMuchGc(Stats(currentGcTime, monitoredExecutionTimeMs))
        else if (currentGcTime > monitoredExecutionTimeMs / 3) {
          logger.warn(s"Suspicious memory usage: $currentGcTime was spent GC-ing out of a total execution time of $monitoredExecutionTimeMs.")
        }
      }
    } else {
      logger.debug("Ignoring {} notification.", Array[AnyRef](notification.getType): _*)
    }

  private val tooMuchGcReported = new AtomicBoolean(false)

  // Calls reporter only once
  private def reportTooMuchGc(stats: GarbageCollection.Stats): Unit = {
    // Notifications from several collectors may arrive on different threads, and the
    // compare-and-set lets only the first caller report.
    if (tooMuchGcReported.compareAndSet(false, true)) {
      val message =
        s"Garbage collection overhead above 50%: GC time was ${stats.gcDurationMs} milliseconds out of a total compilation time of ${stats.monitoredExecutionDurationMs} milliseconds. Hint: Increase the heap memory via the `-Xmx` JVM option - https://docs.product.example/user-guide/tuning/#too-much-gc-during-compilation"
      reporter.warning(NoPosition, message)
      logger.error(message)
    }
  }
}

object GarbageCollection extends LazyLogging {

  private val MonitoredExecutionMinTimeMs = {
    // The "hydra.metric" property takes precedence over "hydra.metrics"
    val alias = java.lang.Long.getLong("hydra.metric.gcThresholdMs")
    if(alias != null) alias
    else java.lang.Long.getLong("hydra.metrics.gcThresholdMs", 5000L)
  }
  private case class Stats(gcDurationMs: Long, monitoredExecutionDurationMs: Long)

  private def apply(reporter: Reporter): GarbageCollection = new GarbageCollection(reporter, System.currentTimeMillis, totalGCTimeMs())

  private def totalGCTimeMs(): Long = ManagementFactory.getGarbageCollectorMXBeans.asScala.foldLeft(0L) {
    (total, mbean) => total + mbean.getCollectionTime // Milliseconds or -1 if n/a
  }

  /**
    * Executes the body within a monitored section - with garbage collection events being observed in order to
    * produce warnings if significant portion of processing is spent on GC.
    */
  def monitoredExecution[R](registry: LocalRegistry, reporter: Reporter)(body: => R): R =
    // A threshold of zero or less turns monitoring off: no listener is added and no metric is
    // recorded.
    if (MonitoredExecutionMinTimeMs <= 0L) body else {
      val mbeans = ManagementFactory.getGarbageCollectorMXBeans.asScala
      // Only beans that emit notifications can take the listener, but all beans still count in
      // totalGCTimeMs.
      val emitters = mbeans.collect { case emitter: javax.management.NotificationEmitter => emitter }

      val listener = apply(reporter) // listener is stateful and must be used only for monitored body

      // You can safely add the same listener if you also use different (or null) handback objects!
      emitters.foreach(_.addNotificationListener(listener, null, null))

      val result = try body finally emitters.foreach(_.removeNotificationListener(listener))

      // This uses the same baseline as the listener, so it covers only the body.
      val gcDuration = FiniteDuration(totalGCTimeMs() - listener.initialTotalGcTimeMs, TimeUnit.MILLISECONDS)
      logger.info(s"Garbage collection duration: $gcDuration")
      registry.set(MetricHandle.Local.GarbageCollectionTime, gcDuration)

      result
    }

}
