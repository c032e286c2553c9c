package com.nortania.hydra.compiler

import com.nortania.hydra.HydraSettings
import com.nortania.hydra.compiler.classpath.HydraFlatClassPathFactory

import scala.tools.nsc.Global
import scala.tools.nsc.symtab.BrowsingLoaders
import scala.tools.nsc.util.ClassPath
import scala.tools.util.PathResolver

trait HydraGlobal extends Global {

  override val hydraContext = new WorkerContext

  def hydraSettings = settings.asInstanceOf[HydraSettings]

  /**
   * Early definitions set global and platform before the BrowsingLoaders and HydraSymbolLoaders
   * initializers run.
   */
  override lazy val loaders: BrowsingLoaders with HydraSymbolLoaders { val global: HydraGlobal.this.type } = new {
    val global: HydraGlobal.this.type = HydraGlobal.this
    val platform: HydraGlobal.this.platform.type = HydraGlobal.this.platform
  } with BrowsingLoaders with HydraSymbolLoaders

  protected class HydraGlobalPlatform extends GlobalPlatform {
    override var currentClassPath: Option[ClassPath] = None

    override def classPath: ClassPath = {
      // Built once and cached; later calls return the same class path.
      if (currentClassPath.isEmpty) {

        val resolver = new PathResolver(settings)
        // PathResolver offers no hook for its class path factory, so it is replaced reflectively
        val factoryField = classOf[PathResolver].getDeclaredField("scala$tools$util$PathResolver$$classPathFactory")
        factoryField.setAccessible(true)
        // Must precede resolver.result so the class path is built through the Hydra factory.
        factoryField.set(resolver, new HydraFlatClassPathFactory(HydraGlobal.this.settings, hydraContext.classPathStructure, global.closeableRegistry))
        currentClassPath = Some(resolver.result)
      }
      currentClassPath.get
    }
  }

  override lazy val platform: ThisPlatform = new HydraGlobalPlatform
}
