/*
 * Reports that a backend barrier is needed when the inliner or closure-invocation optimization is
 * enabled.
 */
package com.nortania.hydra

object Compat {
  def shouldInstallBackendBarrier(settings: HydraSettings) =
    settings.optInlinerEnabled || settings.optClosureInvocations
}
