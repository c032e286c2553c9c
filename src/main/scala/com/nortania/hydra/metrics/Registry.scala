/*
 * Keeps metric values in a concurrent map keyed by handle name. Each subclass narrows
 * HandledMetric to one handle kind, so a registry accepts only its own handles, with values typed
 * by the handle.
 */
package com.nortania.hydra.metrics

import java.util.concurrent.ConcurrentHashMap

sealed abstract class Registry {
  private[this] val store = new ConcurrentHashMap[String, AnyRef]()

  protected type HandledMetric[_] <: MetricHandle[_]

  def set[Value](metric: HandledMetric[Value], value: Value): Unit =
    // Only the name is the key, so handles with equal names share one slot; ConcurrentHashMap
    // rejects a null value with NullPointerException.
    store.put(metric.name, value.asInstanceOf[AnyRef])

  def get[Value](metric: HandledMetric[Value]): Option[Value] = Option(apply(metric))

  /**
   * When unset, this returns null, which a caller reading a primitive such as Int sees as its
   * zero; get wraps the same null into None.
   */
  def apply[Value](metric: HandledMetric[Value]): Value =
    store.get(metric.name).asInstanceOf[Value]
}

sealed class LocalRegistry extends Registry {
  override protected type HandledMetric[A] = MetricHandle.Local[A]
}

object GlobalRegistry extends Registry {
  override protected type HandledMetric[A] = MetricHandle.Global[A]
}
