package com.nortania.hydra

object Compat {
  /**
   * A barrier is needed when either optimizer flag is enabled.
   */
  def shouldInstallBackedBarrier(settings: HydraSettings) =
    settings.optInlinerEnabled || settings.optClosureInvocations
}
