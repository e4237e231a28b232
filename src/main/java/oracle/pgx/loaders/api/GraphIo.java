package oracle.pgx.loaders.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;

import oracle.pgx.common.util.AutoCloseableCollection;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.Plugins;
import oracle.pgx.common.util.Versions;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.loaders.location.GraphLocation;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point to dynamically obtain {@link GraphIo#getFacade loader facades} and thus
 * {@link Loader graph loaders} and {@link Storer graph storers} for various requests. This class also
 * provides convenience methods to directly chain steps (for obtaining a loader or a storer,
 * describing its graph configuration, loading/storing a graph).
 */
@SuppressWarnings("checkstyle:utilityclass")
public final class GraphIo {

  private static final Logger LOG = LoggerFactory.getLogger(GraphIo.class);

  /**
   * Loaded once when the class initializes; a facade with a mismatched version makes
   * initialization fail through the callback in initFacades.
   */
  private static final ServiceLoader<LoaderFacade> FACADES = initFacades();

  private GraphIo() {
  }

  /**
   * Every facade plugin must report the same version as the runtime's GmGraph class; any other
   * version raises IllegalStateException naming the plugin class and both versions.
   */
  private static ServiceLoader<LoaderFacade> initFacades() {
    String expectedVersion = Versions.getVersionOf(GmGraph.class);
    LOG.debug("Expected Version: {}", expectedVersion);
    return Plugins.loadPlugins(
      LoaderFacade.class, expectedVersion,
      (LoaderFacade f) -> {
        throw new IllegalStateException(
          ErrorMessages.getMessage(
            "VERSION_MISMATCH_LOADER",
            f.getClass().getName(),
            f.getVersion(),
            expectedVersion
          )
        );
      }
    );
  }

  /**
   * Gets the single {@link LoaderFacade} for the given {@link GraphConfig}. If there are several
   * possible facades that can handle the GraphConfig, an {@link IllegalStateException} is thrown.
   *
   * @param config Graph configuration to be loaded
   * @return the {@link LoaderFacade} or {@code null} if none is found
   * @throws java.lang.IllegalStateException if several candidates are found
   */
  @Nullable
  public static LoaderFacade getFacade(GraphConfig config) {
    // A supplier so the plugin list can be streamed again: a stream can be consumed only once, and
    // it is needed for the count, then for the names or the single match.
    Supplier<Stream<LoaderFacade>> matchedFacades = () ->
      StreamSupport.stream(Spliterators.spliteratorUnknownSize(FACADES.iterator(), Spliterator.ORDERED), false)
        .filter(loaderFacade -> loaderFacade.matches(config));
    long matchedFacadesCount = matchedFacades.get().count();
    // Ambiguity is an error rather than first-match, so the outcome never depends on plugin
    // discovery order.
    if (matchedFacadesCount > 1) {
      String matchedFacadesNames = matchedFacades.get()
        .map(f -> f.getClass().getName())
        .collect(Collectors.joining(", "));
      throw new IllegalStateException(ErrorMessages.getMessage(
        "INVALID_NUMBER_OF_LOADERS",
        config.toString(),
        matchedFacadesCount,
        matchedFacadesNames
      ));
    } else if (matchedFacadesCount == 1) {
      // Safe to unwrap because the count just checked is exactly one.
      return matchedFacades.get().findFirst().get();
    } else {
      return null;
    }
  }

  /**
   * Find the {@link LoaderFacade} for the given {@link GraphConfig}. If there are several possible
   * facades that can handle the GraphConfig, an {@link IllegalStateException} is thrown.
   *
   * @param config GraphConfig to be loaded
   * @return the corresponding {@link LoaderFacade}
   * @throws java.lang.UnsupportedOperationException if no facade can handle the GraphConfig
   */
  public static LoaderFacade findFacade(GraphConfig config) {
    // Converts the nullable lookup into an exception for callers that require a facade.
    LoaderFacade facade = getFacade(config);
    if (facade == null) {
      throw new UnsupportedOperationException(ErrorMessages.getMessage("UNSUPPORTED_GRAPH_CONFIG", config.toString()));
    }
    return facade;
  }

  /**
   * Find the {@link Loader} for the given {@link GraphConfig}. If there are several possible
   * loaders that can handle the GraphConfig, an {@link IllegalStateException} is thrown.
   *
   * @param config GraphConfig to be loaded
   * @return the corresponding {@link Loader}
   */
  public static Loader findLoader(GraphConfig config) {
    return findFacade(config).getLoader(config);
  }

  /**
   * Find the {@link Loader} for the given {@link GraphConfig}. If there are several possible
   * loaders that can handle the GraphConfig, an {@link IllegalStateException} is thrown.
   *
   * @param origin context of the task asking the loader, used to handler interrupts
   * @param listeners what to do on graph loading events
   * @param config GraphConfig to be loaded
   * @return the corresponding {@link Loader}
   */
  public static Loader findLoader(TaskContext origin, List<GraphBuilderListener> listeners, GraphConfig config) {
    return findFacade(config).getLoader(origin, listeners, config);
  }

  /**
   * Find the {@link Storer} for the given {@link GraphConfig}. If there are several possible
   * storers that can handle the GraphConfig, an {@link IllegalStateException} is thrown.
   *
   * @param config GraphConfig to be stored
   * @return the corresponding {@link Storer}
   */
  public static Storer findStorer(GraphConfig config) {
    return findFacade(config).getStorer(config);
  }

  /**
   * Find the {@link Storer} for the given {@link GraphConfig}. If there are several possible
   * storers that can handle the GraphConfig, an {@link IllegalStateException} is thrown.
   *
   * @param origin context of the task asking the storer, used to handler interrupts
   * @param config GraphConfig to be stored
   * @return the corresponding {@link Storer}
   */
  public static Storer findStorer(TaskContext origin, GraphConfig config) {
    return findFacade(config).getStorer(origin, config);
  }

  /**
   * Retrieve a registered {@link FormatDetector} able to describe the given location.
   *
   * @param location The graph location that needs to be described. It wraps a format, an input stream
   *                 or a file separator (to be used to read all the input files).
   * @return the corresponding {@link FormatDetector} or {@code null} if none is found
   */
  @Nullable
  public static FormatDetector getFormatDetector(GraphLocation location) throws LoaderException {
    // With no explicit format each facade is asked to probe the location; with a format the first
    // facade matching the location wins.
    if (location.getFormat() == null) {
      List<FormatDetector> detectors = new ArrayList<>();
      // Every detector created during probing is registered here so the ones not returned are
      // closed when the block exits; the one returned is taken out of the list first, as its caller
      // still analyzes it and closes it. An IOException on closing becomes a LoaderException.
      try (AutoCloseableCollection<IOException> resourceTracker = new AutoCloseableCollection<>(IOException.class)) {
        for (LoaderFacade f : FACADES) {
          FormatDetector fd = f.getFormatDetector(location);
          if (fd != null) {
            resourceTracker.add(() -> {
              if (detectors.contains(fd)) {
                fd.close();
              }
            });
            detectors.add(fd);
          }
        }
        // First look for detectors whose "matchesLocation()" function returns true.
        for (FormatDetector fd : detectors) {
          if (fd.matchesLocation()) {
            detectors.remove(fd);
            return fd;
          }
        }
        // If there was no detector that matched by location, we return the detector that matched by contents.
        List<FormatDetector> contentMatchingDetectors = new ArrayList<>();
        for (FormatDetector fd : detectors) {
          if (fd.matchesContents()) {
            contentMatchingDetectors.add(fd);
          }
        }
        // A content match is used only when exactly one detector claims the contents; zero or
        // several give null.
        if (contentMatchingDetectors.size() == 1) {
          detectors.remove(contentMatchingDetectors.get(0));
          return contentMatchingDetectors.get(0);
        } else {
          return null;
        }
      } catch (IOException e) {
        throw new LoaderException(e);
      }
    } else {
      for (LoaderFacade loaderFacade : FACADES) {
        if (loaderFacade.matches(location)) {
          // May be null if the matching facade offers no detector; that null is returned without
          // trying later facades.
          return loaderFacade.getFormatDetector(location);
        }
      }
      return null;
    }
  }

  /**
   * Retrieve a registered {@link FormatDetector} able to describe the given location.
   *
   * @param location The graph location that needs to be described. It wraps a format, an input stream
   *                 or a file separator (to be used to read all the input files).
   * @return the corresponding {@link FormatDetector}
   * @throws java.lang.UnsupportedOperationException if no detector can handle this location
   */
  public static FormatDetector findFormatDetector(GraphLocation location) throws LoaderException {
    FormatDetector formatDetector = getFormatDetector(location);
    if (formatDetector == null) {
      throw new UnsupportedOperationException(ErrorMessages.getMessage("UNSUPPORTED_GRAPH_LOCATION", location.toString()));
    }
    return formatDetector;
  }

  /**
   * Analyze a {@link GraphLocation} to obtain the corresponding {@link GraphConfig}.
   *
   * @param location The graph location to analyze, it wraps the format, an input stream or a file separator
   * @return a GraphConfig to load this graph
   * @throws LoaderException if any error occurs
   */
  public static GraphConfig describeGraph(GraphLocation location) throws LoaderException {
    // The detector is closed after analysis, whether it succeeds or throws.
    try (FormatDetector formatDetector = findFormatDetector(location)) {
      return formatDetector.analyze();
    } catch (IOException e) {
      throw new LoaderException(e);
    }
  }

  /**
   * Load a graph based on the provided {@link GraphConfig}. If there are several possible
   * loaders that can handle the GraphConfig, an {@link IllegalStateException} is thrown.
   *
   * @param config GraphConfig to be loaded
   * @return A pair of graph and property maps
   * @throws LoaderException if any error occurs
   */
  public static GmGraphWithProperties loadGraph(GraphConfig config) throws LoaderException {
    // The loader is closed once the graph and properties are returned.
    try (Loader loader = findLoader(config)) {
      return loader.loadGraphAndProperties();
    }
  }

  /**
   * Load a graph based on the provided {@link GraphConfig}. If there are several possible
   * loaders that can handle the GraphConfig, an {@link IllegalStateException} is thrown.
   *
   * @param origin context of the task asking the loader, used to handler interrupts
   * @param listeners what to do on graph loading events
   * @param config GraphConfig to be loaded
   * @return A pair of graph and property maps
   * @throws LoaderException if any error occurs
   */
  public static GmGraphWithProperties loadGraph(
    TaskContext origin,
    List<GraphBuilderListener> listeners,
    GraphConfig config
  ) throws LoaderException {
    try (Loader loader = findLoader(origin, listeners, config)) {
      return loader.loadGraphAndProperties();
    }
  }

  /**
   * Store a graph based on the provided {@link GraphConfig}. If there are several possible
   * storers that can handle the GraphConfig, an {@link IllegalStateException} is thrown.
   *
   * @param config GraphConfig describing the graph to store
   * @param graph A pair of graph and property maps with the graph to to store
   * @throws StorerException if any error occurs
   */
  public static void storeGraph(GraphConfig config, GmGraphWithProperties graph) throws StorerException {
    // The storer is closed after storing, also when storing fails.
    try (Storer storer = findStorer(config)) {
      storer.storeGraphAndProperties(graph);
    }
  }

  /**
   * Store a graph based on the provided {@link GraphConfig}. If there are several possible
   * storers that can handle the GraphConfig, an {@link IllegalStateException} is thrown.
   *
   * @param origin context of the task asking the storer, used to handler interrupts
   * @param config GraphConfig describing the graph to store
   * @param graph graph to store
   * @throws StorerException if any error occurs
   */
  public static void storeGraph(TaskContext origin, GraphConfig config, GmGraphWithProperties graph)
    throws StorerException {
    try (Storer storer = findStorer(origin, config)) {
      storer.storeGraphAndProperties(graph);
    }
  }
}
