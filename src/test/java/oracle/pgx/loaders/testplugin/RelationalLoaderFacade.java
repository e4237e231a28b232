/*
 * Lets the library's facade lookup pick this facade for relational graph configs, returning a
 * GraphLoader that builds the graph from the config's tables. It never matches a location and
 * supplies no format detector.
 */
package oracle.pgx.loaders.testplugin;

import java.util.List;

import oracle.pgx.config.Format;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.RelationalGraphConfig;
import oracle.pgx.loaders.AbstractLoaderFacade;
import oracle.pgx.loaders.api.FormatDetector;
import oracle.pgx.loaders.api.GraphLoader;
import oracle.pgx.loaders.api.Loader;
import oracle.pgx.loaders.location.GraphLocation;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;

/**
 * Test facade that loads any {@link RelationalGraphConfig} table by table, through a
 * {@link GraphLoader}; no main-code facade creates one.
 */
public class RelationalLoaderFacade extends AbstractLoaderFacade {

  @Override
  protected Format getFormat() {
    return null;
  }

  @Override
  public boolean matches(GraphConfig config) {
    // The choice rests on the config type alone, so any relational config comes here, whatever its
    // tables' format.
    return config instanceof RelationalGraphConfig;
  }

  @Override
  public boolean matches(GraphLocation location) {
    // No location ever selects this facade, so it is reached only through a config.
    return false;
  }

  @Override
  public Loader getLoader(TaskContext origin, List<GraphBuilderListener> listeners, GraphConfig config) {
    return new GraphLoader(origin, listeners, (RelationalGraphConfig) config);
  }

  @Override
  public FormatDetector<? extends GraphLocation> getFormatDetector(GraphLocation location) {
    return null;
  }
}
