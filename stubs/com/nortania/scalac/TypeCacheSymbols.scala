// Stand-in for the type cache modes of the Scala compiler extended for Hydra, which can't be had.
package com.nortania.scalac

object TypeCacheSymbols {
  /** 0: cached types off, the only mode the standard compiler has. */
  type CachedTypesMode = Int
}
