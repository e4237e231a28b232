package oracle.pgx.loaders.api;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import oracle.pgx.common.types.IdType;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.config.OnMissingVertex;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.util.collections.lists.BigIntSegmentList;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMappingBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A base class for creating edge ReaderTasks, evaluated in parallel.
 */
public abstract class AbstractEdgeIterTask extends AbstractReaderTask {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractEdgeIterTask.class);

    /**
     * Marks an endpoint whose key was not found and whose creation is deferred; distinct from -1,
     * which means the endpoint is not imported.
     */
    public static final int DEFERRED_VERTEX_PLACEHOLDER = -2;

    /**
     * Parallel lists: entry i of srcs and dests are the endpoints of the same edge, so every edge
     * must append to both.
     */
    protected final BigIntSegmentList srcs;
    protected final BigIntSegmentList dests;
    protected final PropReadHelper[] ePropHelpers;
    protected final VertexKeyMappingBuilder vertexKeyMappingBuilder;
    protected final List<GraphPropertyConfig> vertexPropertyConfigs;
    protected final List<GraphPropertyConfig> edgePropertyConfigs;
    protected final boolean deferVertexMerging;
    protected final OnMissingVertex onMissingVertex;
    protected final int numEdgeProps;

    private final IdType vertexIdType;

    /**
     * Set after construction; it must be assigned before addDeferredVertices runs with deferred
     * merging enabled, or that call throws NullPointerException.
     */
    protected MissingVerticesAdder missingVerticesAdder;

    private int edgeKeyPropIdx;
    private int edgeLabelPropIdx;

    protected AbstractEdgeIterTask(
            TaskContext origin,
            List<GraphBuilderListener> listeners,
            AtomicLong count,
            VertexKeyMappingBuilder vertexKeyMappingBuilder,
            BigIntSegmentList srcs,
            BigIntSegmentList dests,
            PropReadHelper[] ePropHelpers,
            GraphConfig config,
            boolean deferVertexMerging,
            Set<String> loggedMissedKeys
    ) {
        super(origin, listeners, count, config.getErrorHandling(), loggedMissedKeys);
        this.vertexKeyMappingBuilder = vertexKeyMappingBuilder;
        this.srcs = srcs;
        this.dests = dests;
        this.ePropHelpers = ePropHelpers;
        this.deferVertexMerging = deferVertexMerging;
        this.onMissingVertex = config.getErrorHandling().getOnMissingVertex();
        this.numEdgeProps = config.numEdgeProperties();
        this.vertexIdType = config.getVertexIdType();
        this.vertexPropertyConfigs = config.getVertexProps();
        this.edgePropertyConfigs = config.getEdgeProps();
    }

    @Override
    protected long getFrequency(GraphBuilderListener listener) {
        return listener.edgeCallbackFrequency;
    }

    @Override
    protected void onKLoaded(GraphBuilderListener listener, long k) {
        listener.onKEdgesLoaded(k);
    }

    /**
     * The task size is the number of source endpoints appended so far.
     */
    @Override
    public long size() {
        return srcs.size();
    }

    public void setMissingVerticesAdder(MissingVerticesAdder missingVerticesAdder) {
        this.missingVerticesAdder = missingVerticesAdder;
    }

    public int getEdgeKeyPropIdx() {
        return edgeKeyPropIdx;
    }

    public void setEdgeKeyPropIdx(int edgeKeyPropIdx) {
        this.edgeKeyPropIdx = edgeKeyPropIdx;
    }

    public int getEdgeLabelPropIdx() {
        return edgeLabelPropIdx;
    }

    public void setEdgeLabelPropIdx(int edgeLabelPropIdx) {
        this.edgeLabelPropIdx = edgeLabelPropIdx;
    }

    /**
     * Add the source and destination vertex keys if any is not found during loading and if deferred vertex merging is enabled.
     * @param srcIdx index of source vertex in collections, {@code DEFERRED_VERTEX_PLACEHOLDER} if not found, or {@code -1} if not imported.
     * @param dstIdx index of destination vertex in collections, {@code DEFERRED_VERTEX_PLACEHOLDER} if not found, or {@code -1} if not imported.
     * @param srcKey the src boxed vertex key
     * @param dstKey the destination boxed vertex key
     */
    public final void addDeferredVertices(int srcIdx, int dstIdx, Object srcKey, Object dstKey) {

        // check if deferred vertex merging is enabled and return early if it is not
        if (!deferVertexMerging) {
            return;
        }

        // at least one src or dst key is not found, add them to lists of missing vertices according to which one(s) are missing
        if (dstIdx == DEFERRED_VERTEX_PLACEHOLDER && srcIdx == DEFERRED_VERTEX_PLACEHOLDER) {
            missingVerticesAdder.addMissingBoth(srcKey, dstKey);
        } else if (srcIdx == DEFERRED_VERTEX_PLACEHOLDER) {
            missingVerticesAdder.addMissingSrc(srcKey);
        } else if (dstIdx == DEFERRED_VERTEX_PLACEHOLDER) {
            missingVerticesAdder.addMissingDst(dstKey);
        } else {
            // at this point keys are either skipped or imported so we don't have to add any vertex keys
            missingVerticesAdder.addNoMissingKeys();
        }
    }

    /**
     * Appends to the target list only when the key is known; otherwise handleMissingVertex decides
     * what is appended, such as the deferred placeholder or nothing at all.
     */
    private int checkAndAddVertex(Object vertexKey, BigIntSegmentList targetCollection, Object edge) throws LoaderException {
        // keyToIntId returns -1 for an unknown key.
        int vertexIdx = this.vertexKeyMappingBuilder.keyToIntId(vertexKey);
        if (vertexIdx != -1) {
            targetCollection.add(vertexIdx);
        } else {
            // vertex not found in mapping
            vertexIdx = this.handleMissingVertex(edge, vertexKey.toString(), targetCollection);
        }
        return vertexIdx;
    }

    protected abstract int handleMissingVertex(Object edge, String vertexKey, BigIntSegmentList targetCollection) throws LoaderException;

    /**
     * Check if source vertex key exists in mapping and append it to the vertices collection.
     * @param vertexKey the vertex key
     * @param edge edge object on which the check is performed
     * @return the index of the src vertex, or the result of {@link #handleMissingVertex} if not found
     * @throws LoaderException if handling a missing vertex fails.
     */
    public final int checkAndAddSrcVertex(Object vertexKey, Object edge) throws LoaderException {
        return this.checkAndAddVertex(vertexKey, this.srcs, edge);
    }

    /**
     * Check if destination vertex key exists in mapping and append it to the vertices collection.
     * @param vertexKey the vertex key
     * @param edge edge object on which the check is performed
     * @return the index of the destination vertex, or the result of {@link #handleMissingVertex} if not found
     * @throws LoaderException if handling a missing vertex fails.
     */
    public final int checkAndAddDestVertex(Object vertexKey, Object edge) throws LoaderException {
        return this.checkAndAddVertex(vertexKey, this.dests, edge);
    }
}
