package oracle.pgx.loaders.api;

import java.util.List;

import oracle.pgx.config.GraphErrorHandlingConfig;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * Base class for loading context.
 */
abstract class AbstractLoadingContext {

    protected final TaskContext origin;
    protected final List<GraphBuilderListener> listeners;
    protected final int parallelism;
    protected final DataStructureFactory dataStructureFactory;

    public AbstractLoadingContext(
            TaskContext origin,
            List<GraphBuilderListener> listeners
    ) {
        this.origin = origin;
        this.listeners = listeners;
        // Parallelism and the factory are read once here, so later changes to the task context are
        // not seen; the runtime config, by contrast, is fetched on every call.
        this.parallelism = origin.getParallelism();
        this.dataStructureFactory = origin.getDataStructureFactory();
    }

    /**
     * @return if edge id mapping is enabled
     */
    public abstract boolean isEdgeKeyMappingEnabled();

    /**
     * @return if edge label loading is enabled
     */
    public abstract boolean isEdgeLabelLoadingEnabled();

    /**
     * @return if vertex label loading is enabled
     */
    public abstract boolean isVertexLabelsLoadingEnabled();

    /**
     * @return if passing a vertex property value as a label is enabled.
     */
    public abstract boolean isVertexPropertyAsLabelLoadingEnabled();

    /**
     * @return if deferred merging of vertices is enabled
     */
    public abstract boolean isDeferVertexMergingEnabled();

    /**
     * Returns the data source version.
     *
     * @return the data source version
     *
     * @throws LoaderException if a problem occurs while retrieving the data source version
     */
    public abstract String getDataSourceVersion() throws LoaderException;

    /**
     * Returns the error handling configuration associated with the source.
     * @return the error handling configuration
     */
    public abstract GraphErrorHandlingConfig getErrorHandlingConfig();

    /**
     * @return the property value delimiter
     */
    public abstract String getPropertyValueDelimiter();

    public final DataStructureFactory getDataStructureFactory() {
        return this.dataStructureFactory;
    }

    public final RuntimeConfig getRuntimeConfig() {
        return this.origin.getRuntimeConfig();
    }

    public final TaskContext getTaskContext() { return this.origin; }

    public final List<GraphBuilderListener> getListeners() {
        return this.listeners;
    }

    /**
     * None of the vertices, edges or rows are skipped by default; subclasses override these to
     * skip parts of the input.
     */
    public boolean shouldSkipVertices() {
        return false;
    }

    public boolean shouldSkipEdges() {
        return false;
    }

    public boolean shouldSkipRows() {
        return false;
    }
}
