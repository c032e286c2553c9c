/*
 * Typed keys for metric values: each handle carries a string name, and its type parameter fixes
 * the value type. Local handles are accepted by LocalRegistry and Global handles by the single
 * GlobalRegistry, which gives their set and get calls static value types.
 */
package com.nortania.hydra.metrics

import scala.concurrent.duration.Duration

sealed trait MetricHandle[A] { def name: String }

object MetricHandle {
  abstract sealed class Local[A](val name: String) extends MetricHandle[A]

  object Local {
    object GarbageCollectionTime extends Local[Duration]("gc-time")
    object CompileTime           extends Local[Int]     ("compile-time")
    object SourcesCount          extends Local[Int]     ("sources-count")
    object CompileStartTime      extends Local[java.util.Date]("compile-start-time")
    object IsFullBuild           extends Local[Boolean]         ("is-full-build")
  }

  abstract sealed class Global[A](val name: String) extends MetricHandle[A]

  object Global {
    object CompilationRunCount extends Global[Int]("compilation-run-count")
  }
}
