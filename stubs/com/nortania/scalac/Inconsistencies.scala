// Stand-in for the failures by which the Scala compiler extended for Hydra, which can't be had,
// asked for a worker to be respawned. The standard compiler never throws them.
package com.nortania.scalac

object InconsistentCacheReads extends RuntimeException("Inconsistent reads from the type cache")

object InconsistentSuperAccessors extends RuntimeException("Inconsistent super accessors")
