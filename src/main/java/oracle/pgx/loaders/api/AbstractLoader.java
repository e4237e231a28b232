/*
 * Base for graph loaders: it keeps the config, task context, listeners and runtime config, plus
 * three build flags set through final setters. The public loadGraphAndProperties makes empty
 * vertex and edge property maps and two label holders, lets the subclass fill them while it builds
 * the graph, and wraps graph, labels and maps in one result. Small predicates read loading and
 * error-handling options from the config, so subclasses query the flags in one place.
 */
package oracle.pgx.loaders.api;

import java.util.List;

import oracle.pgx.common.ObjectHolder;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.OnMissingVertex;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLoader implements Loader {

    protected static final Logger LOG = LoggerFactory.getLogger(AbstractLoader.class);

    protected final GraphConfig config;
    protected final TaskContext origin;
    protected final List<GraphBuilderListener> listeners;
    protected final RuntimeConfig runtimeConfig;

    protected boolean doSemiSort;
    protected boolean createReverseEdges;
    protected boolean makeUndirected;

    public AbstractLoader(TaskContext origin, List<GraphBuilderListener> listeners, GraphConfig config) {
        this.origin = origin;
        // Read once, so origin must be non-null at construction; later calls to getRuntimeConfig
        // return this stored value.
        this.runtimeConfig = origin.getRuntimeConfig();
        this.listeners = listeners;
        this.config = config;
        // A new loader semi-sorts and creates reverse edges, and keeps edges directed, until the
        // setters below change it.
        this.doSemiSort = true;
        this.createReverseEdges = true;
        this.makeUndirected = false;
    }

    public DataStructureFactory getDataStructureFactory() {
        return origin.getDataStructureFactory();
    }

    /**
     * A null origin counts as not cancelled. The exception has no message and only signals that
     * loading should stop.
     */
    public static void checkCancelled(TaskContext origin) throws InterruptedException {
        if (origin != null && origin.isCancelled()) {
            throw new InterruptedException();
        }
    }

    @Override
    public final GmGraphWithProperties loadGraphAndProperties() throws LoaderException {
        PropertyMap vertexProps = new PropertyMap();
        PropertyMap edgeProps = new PropertyMap();
        ObjectHolder<GmSetProperty<String>> vertexLabelsHolder = new ObjectHolder<>();
        ObjectHolder<GmStringProperty> edgeLabelHolder = new ObjectHolder<>();
        // The subclass adds properties to both maps and may fill the holders. A holder it never
        // sets passes its initial content on as that label property.
        GmGraph g = this.loadGraphAndProperties(vertexProps, edgeProps, vertexLabelsHolder, edgeLabelHolder);
        return new GmGraphWithProperties(g, vertexLabelsHolder.get(), edgeLabelHolder.get(), vertexProps, edgeProps);
    }

    protected abstract GmGraph loadGraphAndProperties(PropertyMap vertexProps, PropertyMap edgeProps, ObjectHolder<GmSetProperty<String>> vertexLabelsHolder, ObjectHolder<GmStringProperty> edgeLabelHolder) throws LoaderException;

    @Override
    public final void doSemiSort(boolean doSemiSort) {
        this.doSemiSort = doSemiSort;
    }

    @Override
    public final void createReverseEdges(boolean createReverseEdges) {
        this.createReverseEdges = createReverseEdges;
    }

    @Override
    public final void makeUndirected(boolean undirected) {
        this.makeUndirected = undirected;
    }

    /**
     * True when either an edge id index or an edge id mapping is requested. This is the same test
     * as isEdgeKeyMappingEnabled.
     */
    protected boolean createEdgeIndexOrMapping() {
        return this.config.getLoading().isCreateEdgeIdIndex() || this.config.getLoading().isCreateEdgeIdMapping();
    }

    protected boolean loadEdgeLabel() {
        return this.config.getLoading().loadEdgeLabel();
    }

    protected boolean loadVertexLabels() {
        return this.config.getLoading().loadVertexLabels();
    }

    protected boolean isEdgeKeyMappingEnabled() {
        return config.getLoading().isCreateEdgeIdIndex() || config.getLoading().isCreateEdgeIdMapping();
    }

    protected boolean isEdgeLabelLoadingEnabled() {
        return config.getLoading().loadEdgeLabel();
    }

    protected boolean isVertexLabelsLoadingEnabled() {
        return config.getLoading().loadVertexLabels();
    }

    protected boolean isDeferVertexMergingEnabled() {
        // Deferred merging is turned on only by CREATE_VERTEX. Any other missing-vertex policy
        // turns it off.
        return config.getErrorHandling().getOnMissingVertex() == OnMissingVertex.CREATE_VERTEX;
    }

    public RuntimeConfig getRuntimeConfig() {
        return runtimeConfig;
    }

}
