package oracle.pgx.loaders.api;

import java.util.List;
import java.util.Optional;
import java.util.ServiceLoader;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.Plugins;
import oracle.pgx.common.util.Versions;
import oracle.pgx.config.GraphTableConfig;
import oracle.pgx.loaders.api.heterogeneous.TableLoader;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is a wrapper around all available {@link TableLoader} and {@link TableStorer} providers as they are discovered
 * using Java's {@link ServiceLoader} mechanism.
 * <p>
 * Applications or modules may call any of the static methods directly, i.e.,
 * {@link TableIo#loadVertexTable(GraphTableConfig)} or
 * {@link TableIo#loadVertexTable(TaskContext, List, GraphTableConfig)}. Also see the documentation of
 * {@link TableLoaderFacade}.
 *
 */
public final class TableIo {
    private static final Logger LOG = LoggerFactory.getLogger(TableIo.class);

    /**
     * Facades are discovered once, when the class is first initialized; a version mismatch thrown
     * here surfaces as a failure to initialize TableIo itself, and every later use of the class
     * fails as well.
     */
    private static final ServiceLoader<TableLoaderFacade> FACADES = initFacades();

    private TableIo() {
        // hide
    }

    /**
     * Loads the facade plugins and requires each to report the same version as the runtime that
     * holds GmGraph.
     */
    private static ServiceLoader<TableLoaderFacade> initFacades() {
        final String expectedVersion = Versions.getVersionOf(GmGraph.class);
        LOG.debug("Expected Version: {}", expectedVersion);
        // The callback runs for a plugin whose version differs from the expected one, and it
        // aborts loading by throwing instead of skipping that plugin.
        return Plugins.loadPlugins(TableLoaderFacade.class, expectedVersion, p -> {
            throw new IllegalStateException(ErrorMessages.getMessage("VERSION_MISMATCH_LOADER", p.getClass().getName(),
                    p.getVersion(), expectedVersion));
        });
    }

    /**
     * Get a facade for data given by a graph table configuration.
     *
     * @param config the graph table configuration
     * @return a facade object
     */
    public static Optional<TableLoaderFacade> getFacade(GraphTableConfig config) {
        // Iterates the shared ServiceLoader. Iterating a ServiceLoader instantiates providers
        // lazily and is not thread-safe, so concurrent first lookups share that state.
        for (TableLoaderFacade facade : FACADES) {
            // The first facade in discovery order that matches wins, so when two plugins both
            // accept a config, the classpath order decides which one is used.
            if (facade.matches(config)) {
                return Optional.of(facade);
            }
        }
        // Empty means no plugin accepts this config; callers that need a facade should use
        // findFacade, which turns this into an exception.
        return Optional.empty();
    }

    /**
     * Get a facade for data given by a graph table configuration.
     * <p>
     * Unlike {@link #getFacade} this method will throw an exception if no facade is available.
     * </p>
     *
     * @param config the graph table configuration
     * @return a facade object
     */
    public static TableLoaderFacade findFacade(GraphTableConfig config) {
        Optional<TableLoaderFacade> facade = getFacade(config);
        if (facade.isPresent()) {
            return facade.get();
        }
        // The message includes config.toString(), so the unsupported configuration is visible in
        // the error.
        throw new UnsupportedOperationException(
                ErrorMessages.getMessage("UNSUPPORTED_TABLE_CONFIG", config.toString()));
    }

    /**
     * Get a table loader for data given by a graph table configuration.
     *
     * @param config the graph table config
     * @return a table loader object
     */
    public static TableLoader findTableLoader(GraphTableConfig config) {
        // Without a task context or listeners, the facade alone decides how the loader is set up.
        return findFacade(config).getTableLoader(config);
    }

    /**
     * Get a table loader for data given by a graph table configuration.
     *
     * @param origin the origin task context
     * @param listeners optional graph builder listeners
     * @param config the graph table configuration
     * @return a table loader object
     */
    public static TableLoader findTableLoader(TaskContext origin, List<GraphBuilderListener> listeners,
            GraphTableConfig config) {
        // Listeners may be null or empty, as the facade contract allows.
        return findFacade(config).getTableLoader(origin, listeners, config);
    }

    /**
     * Load a vertex table given by a graph table configuration.
     *
     * @param config the graph table configuration
     * @return the resulting vertex table
     * @throws InterruptedException if the operation was interrupted
     * @throws LoaderException if raw data could not be read
     */
    public static GmVertexTableWithProperties loadVertexTable(GraphTableConfig config)
            throws InterruptedException, LoaderException {
        return findTableLoader(config).loadVertexTable();
    }

    /**
     * Load a vertex table given by a graph table configuration.
     *
     * @param origin the origin task context
     * @param listeners optional graph builder listeners
     * @param config the graph table configuration
     * @return the resulting vertex table
     * @throws InterruptedException if the operation was interrupted
     * @throws LoaderException if raw data could not be read
     */
    public static GmVertexTableWithProperties loadVertexTable(TaskContext origin, List<GraphBuilderListener> listeners,
            GraphTableConfig config) throws InterruptedException, LoaderException {
        return findTableLoader(origin, listeners, config).loadVertexTable();
    }

    /**
     * Load an edge table given by a graph table configuration.
     *
     * @param config the graph table configuration
     * @param sourceVertexTable source vertex keys that can be checked for
     * @param destinationVertexTable destination vertex keys that can be checked for
     * @return the resulting edge table
     * @throws InterruptedException if the operation was interrupted
     * @throws LoaderException if raw data could not be read
     */
    public static GmEdgeTableWithProperties loadEdgeTable(GraphTableConfig config,
            GmVertexTableWithProperties sourceVertexTable, GmVertexTableWithProperties destinationVertexTable)
            throws InterruptedException, LoaderException {
        // The vertex tables are passed through so the loader can check edge endpoints against
        // known keys.
        return findTableLoader(config).loadEdgeTable(sourceVertexTable, destinationVertexTable);
    }

    /**
     * Load an edge table given by a graph table configuration.
     *
     * @param origin the origin task context
     * @param listeners optional graph builder listeners
     * @param config the graph table configuration
     * @param sourceVertexTable source vertex keys that can be checked for
     * @param destinationVertexTable destination vertex keys that can be checked for
     * @return the resulting edge table
     * @throws InterruptedException if the operation was interrupted
     * @throws LoaderException if raw data could not be read
     */
    public static GmEdgeTableWithProperties loadEdgeTable(TaskContext origin,
            List<GraphBuilderListener> listeners,
            GraphTableConfig config,
            GmVertexTableWithProperties sourceVertexTable,
            GmVertexTableWithProperties destinationVertexTable) throws InterruptedException, LoaderException {
        return findTableLoader(origin, listeners, config).loadEdgeTable(sourceVertexTable, destinationVertexTable);
    }

    /**
     * Load a row table given by a graph table configuration.
     *
     * @param config the graph table configuration
     * @return the resulting row table
     * @throws InterruptedException if the operation was interrupted
     * @throws LoaderException if raw data could not be read
     */
    public static GmRowTableWithProperties loadRowTable(GraphTableConfig config)
            throws InterruptedException, LoaderException {
        return findTableLoader(config).loadRowTable();
    }

    /**
     * Load a row table given by a graph table configuration.
     *
     * @param origin the origin task context
     * @param listeners optional graph builder listeners
     * @param config the graph table configuration
     * @return the resulting row table
     * @throws InterruptedException if the operation was interrupted
     * @throws LoaderException if raw data could not be read
     */
    public static GmRowTableWithProperties loadRowTable(TaskContext origin, List<GraphBuilderListener> listeners,
            GraphTableConfig config) throws InterruptedException, LoaderException {
        return findTableLoader(origin, listeners, config).loadRowTable();
    }

    /**
     * Get a table storer for data given by a graph table configuration.
     *
     * @param config the graph table configuration
     * @return a table storer object
     */
    public static TableStorer findTableStorer(GraphTableConfig config) {
        return findFacade(config).getTableStorer(config);
    }

    /**
     * Get a table storer for data given by a graph table configuration.
     *
     * @param origin the origin task context
     * @param config the graph table configuration
     * @return a table storer object
     */
    public static TableStorer findTableStorer(TaskContext origin, GraphTableConfig config) {
        return findFacade(config).getTableStorer(origin, config);
    }

    /**
     * Store a vertex table given by a graph table configuration.
     *
     * @param config the graph table configuration
     * @param vertexTable vertex table to be stored
     * @param overwrite override existing resources
     * @throws StorerException if the operation was not successful
     */
    public static void storeVertexTable(GraphTableConfig config, GmVertexTableWithProperties vertexTable, boolean overwrite)
            throws StorerException {
        // try-with-resources closes the storer even when storing throws. If both store and close
        // fail, the close exception is attached as suppressed to the store exception.
        try (TableStorer storer = findTableStorer(config)) {
            storer.storeVertexTable(vertexTable, overwrite);
        }
    }

    /**
     * Store a vertex table given by a graph table configuration.
     *
     * @param origin the origin task context
     * @param config the graph table configuration
     * @param vertexTable vertex table to be stored
     * @param overwrite override existing resources
     * @throws StorerException if the operation was not successful
     */
    public static void storeVertexTable(TaskContext origin, GraphTableConfig config,
            GmVertexTableWithProperties vertexTable, boolean overwrite) throws StorerException {
        // Same as the variant without a context, but the storer is created for the given task.
        try (TableStorer storer = findTableStorer(origin, config)) {
            storer.storeVertexTable(vertexTable, overwrite);
        }
    }

    /**
     * Store an edge table given by a graph table configuration.
     *
     * @param config the graph table configuration
     * @param edgeTable edge table to be stored
     * @param overwrite override existing resources
     * @throws StorerException if the operation was not successful
     */
    public static void storeEdgeTable(GraphTableConfig config, GmEdgeTableWithProperties edgeTable, boolean overwrite)
            throws StorerException {
        // The storer is opened and closed per call, so storing vertex and edge tables separately
        // uses two storers.
        try (TableStorer storer = findTableStorer(config)) {
            storer.storeEdgeTable(edgeTable, overwrite);
        }
    }

    /**
     * Store an edge table given by a graph table configuration.
     *
     * @param origin the origin task context
     * @param config the graph table configuration
     * @param edgeTable edge table to be stored
     * @param overwrite override existing resources
     * @throws StorerException if the operation was not successful
     */
    public static void storeEdgeTable(TaskContext origin, GraphTableConfig config, GmEdgeTableWithProperties edgeTable,
            boolean overwrite) throws StorerException {
        try (TableStorer storer = findTableStorer(origin, config)) {
            storer.storeEdgeTable(edgeTable, overwrite);
        }
    }

    /**
     * Store a row table given by a graph table configuration.
     *
     * @param config the graph table configuration
     * @param rowTable row table to be stored
     * @param overwrite override existing resources
     * @throws StorerException if the operation was not successful
     */
    public static void storeRowTable(GraphTableConfig config, GmRowTableWithProperties rowTable, boolean overwrite)
            throws StorerException {
        // overwrite is passed unchanged; the storer decides what counts as an existing resource.
        try (TableStorer storer = findTableStorer(config)) {
            storer.storeRowTable(rowTable, overwrite);
        }
    }

    /**
     * Store a row table given by a graph table configuration.
     *
     * @param origin the origin task context
     * @param config the graph table configuration
     * @param rowTable row table to be stored
     * @param overwrite override existing resources
     * @throws StorerException if the operation was not successful
     */
    public static void storeRowTable(TaskContext origin, GraphTableConfig config, GmRowTableWithProperties rowTable,
            boolean overwrite) throws StorerException {
        try (TableStorer storer = findTableStorer(origin, config)) {
            storer.storeRowTable(rowTable, overwrite);
        }
    }

}
