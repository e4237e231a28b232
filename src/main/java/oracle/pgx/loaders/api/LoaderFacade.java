package oracle.pgx.loaders.api;

import java.util.List;

import javax.annotation.Nullable;

import oracle.pgx.api.DataListener;
import oracle.pgx.common.Pair;
import oracle.pgx.common.Plugin;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.loaders.location.GraphLocation;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;

/**
 * Plugin that supplies loaders, storers, format detectors and delta updaters for the graph sources
 * it recognizes.
 */
public interface LoaderFacade extends Plugin {

  /**
   * Tells whether this facade handles the given config; callers use it to pick one facade among
   * the registered plugins.
   */
  public boolean matches(GraphConfig config);

  /**
   * Same check as the config overload, for a bare location that has no config yet.
   */
  public boolean matches(GraphLocation graphLocation);

  /**
   * Creates a new loader for the given context, listeners and graph config. The returned instance
   * is new and will not be reused on subsequent invocations.
   * 
   * @param ctx
   *          the task context to create the loader for
   * @param listeners
   *          the data listeners that determine whether the loader loads certain data blocks
   * @param config
   *          the graph config used for the loader
   * @return the new loader instance.
   */
  public Loader getLoader(TaskContext ctx, List<GraphBuilderListener> listeners, GraphConfig config);

  /**
   * Creates a new loader for the given graph config. The returned instance is new and will not be
   * reused on subsequent invocations. Listeners are not used with this loader.
   * 
   * @param config
   *          the graph config used for the loader
   * @return the new loader instance.
   */
  public Loader getLoader(GraphConfig config);

  /**
   * Creates a new storer for the given context and graph config. The returned instance is new and
   * will not be reused on subsequent invocations.
   * 
   * @param ctx
   *          the task context to create the storer for
   * @param config
   *          the graph config used for the storer
   * @return the new storer instance.
   */
  public Storer getStorer(TaskContext ctx, GraphConfig config);

  /**
   * Creates a new storer for the given graph config. The returned instance is new and will not be
   * reused on subsequent invocations.
   * 
   * @param config
   *          the graph config used for the storer
   * @return the new storer instance.
   */
  public Storer getStorer(GraphConfig config);

  /**
   * Gets the format detector for the given graphLocation. If the type does not match, the method
   * returns null.
   * 
   * @param graphLocation
   *          the location of the graph to be detected
   * @return a format detection instance or null
   */
  public @Nullable FormatDetector<? extends GraphLocation> getFormatDetector(
      GraphLocation graphLocation);

  /**
   * Checks if the given config supports delta update.
   * 
   * @param config
   *          the graph config to be checked
   * @return true if the type matches and the given config supports delta updates.
   */
  public boolean supportsDeltaUpdate(GraphConfig config);

  /**
   * Gets the delta updater for the given config. If the type does not match, the method returns
   * null.
   * 
   * @param config
   *          the graph config used for the delta updater
   * @return the new delta updater instance or null
   */
  public DeltaUpdater getUpdater(GraphConfig config);

  /**
   * Prepares the config for loading and performs custom setup as necessary
   *
   * @param ctx
   *          the task context used for preparation
   * @param config
   *          the graph config to be prepared
   * @param cacheBypass
   *          flag that indicates a cache bypass
   * @return a Pair that contains a list of desired and required data listeners
   */
  public Pair<List<DataListener>, List<DataListener>> prepare(TaskContext ctx, GraphConfig config,
      boolean cacheBypass);

  /**
   * Clears the cache for the given config.
   * 
   * @param config
   *          the graph config whose cache is cleared
   */
  public void clearCache(GraphConfig config);

}
