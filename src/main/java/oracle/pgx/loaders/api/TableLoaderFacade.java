package oracle.pgx.loaders.api;

import java.util.List;

import oracle.pgx.api.DataListener;
import oracle.pgx.common.Pair;
import oracle.pgx.common.Plugin;
import oracle.pgx.config.GraphTableConfig;
import oracle.pgx.loaders.api.heterogeneous.TableLoader;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;

/**
 * This facade provides all access points of the abstraction around a concrete loader or store for a given data format. An
 * important method to note is {@link #getTableLoader(TaskContext, List, GraphTableConfig)} which allows to specify a set
 * of optional listeners of type {@link oracle.pgx.runtime.graphconstruction.GraphBuilderListener} as well as the
 * graph configuration type {@link GraphTableConfig} that is matched against the inner data source classification.
 * <p>
 * If no listeners are required the following methods can be used as well:
 * {@link #getTableLoader(GraphTableConfig)}, {@link #getTableStorer(TaskContext, GraphTableConfig)},
 * {@link #getTableStorer(GraphTableConfig)}
 * </p>
 * <p>
 * Delta update capabilities are accessed through {@link #supportsDeltaUpdate(GraphTableConfig)} and {@link #getUpdater(GraphTableConfig)}
 * respectively.
 * </p>
 * A preparation step is offered through {@link #prepare(TaskContext, GraphTableConfig, boolean)}.
 * <p>
 * To clear resources associated with this particular facade, use {@link #clearCache(GraphTableConfig)}.
 * </p>
 */
public interface TableLoaderFacade extends Plugin {

    /**
     * Returns true iff this facade matches the given graph table configuration.
     *
     * @param config the graph table configuration
     * @return true iff this facade matches the given graph table configuration
     */
    boolean matches(GraphTableConfig config);

    /**
     * Get a table loader for data given by a graph table configuration.
     *
     * @param task the task context
     * @param listeners optional graph builder listeners, may be null or empty
     * @param config the graph table configuration
     * @return the loader
     */
    TableLoader getTableLoader(TaskContext task, List<GraphBuilderListener> listeners, GraphTableConfig config);

    /**
     * Get a table loader for data given by a graph table configuration without any additional task context and listeners.
     *
     * @param config the graph table configuration
     * @return the loader
     */
    TableLoader getTableLoader(GraphTableConfig config);

    /**
     * Return the table storer for data given by a graph table configuration.
     *
     * @param task the task context for the creation of the storer
     * @param config the graph table configuration
     * @return the storer
     */
    TableStorer getTableStorer(TaskContext task, GraphTableConfig config);

    /**
     * Return the table storer for data given by a graph table configuration without any additional task context.
     *
     * @param config the graph table configuration
     * @return the storer
     */
    TableStorer getTableStorer(GraphTableConfig config);

    /**
     * True iff this facade supports data updates.
     * @param cfg configuration
     * @return true iff this facade supports data updates
     */
    boolean supportsDeltaUpdate(GraphTableConfig cfg);

    /**
     * Return the updater for this data source
     * @param cfg configuration
     * @return the updater for this data source
     * @throws UnsupportedOperationException is thrown for unsupported updates
     */
    DeltaUpdater getUpdater(GraphTableConfig cfg);

    /**
     * Prepares loading a graph configuration.
     *
     * @param  task     the owning task
     * @param  config   the graph configuration
     * @param  isGraph  {@code true} if a graph is being prepared; {@code false} if a collection is being prepared
     * @return          a pair of data listener lists
     */
    Pair<List<DataListener>, List<DataListener>> prepare(TaskContext task,
                                                         GraphTableConfig config,
                                                         boolean isGraph);

    /**
     * Clear any cached information for the data described by {@code cfg}.
     * after this call, the next load will be performed from scratch. this method must be called in two cases:
     * <ol>
     *     <li>whenever data in the data source is modified and caching is enabled in the configuration.</li>
     *     <li>whenever data in the data source is modified and caching is disabled, but {@link #prepare(TaskContext, GraphTableConfig, boolean)}
     *     was called before modifying the data.</li>
     * </ol>
     *
     * @param cfg graph configuration
     */
    void clearCache(GraphTableConfig cfg);

}
