package oracle.pgx.common.util;

import java.util.Objects;
import java.util.ServiceLoader;
import java.util.function.Consumer;

import oracle.pgx.common.Plugin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Discovers plug-ins through {@link ServiceLoader} and checks their versions.
 */
public final class Plugins {

  private static final Logger LOG = LoggerFactory.getLogger(Plugins.class);

  private Plugins() {
  }

  /**
   * Loads the providers of pluginClass from the context class loader and hands each one whose
   * version differs from expectedVersion to onVersionMismatch. The loader caches the providers, so
   * iterating the result later yields the same instances.
   */
  public static <T extends Plugin> ServiceLoader<T> loadPlugins(Class<T> pluginClass, String expectedVersion,
      Consumer<T> onVersionMismatch) {
    // Uses the thread's context class loader.
    ServiceLoader<T> plugins = ServiceLoader.load(pluginClass);
    for (T plugin : plugins) {
      LOG.debug("found {} {} version {}", pluginClass.getSimpleName(), plugin.getClass().getName(),
          plugin.getVersion());
      // A mismatch is only reported: the returned loader still yields the mismatched plug-ins.
      if (!Objects.equals(plugin.getVersion(), expectedVersion)) {
        onVersionMismatch.accept(plugin);
      }
    }
    return plugins;
  }
}
