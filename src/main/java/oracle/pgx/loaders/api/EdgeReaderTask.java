/*
 * Reads edges one by one from a SeparatedParser and adds each edge that passes the missing-vertex
 * check. Endpoints are looked up through key-to-id converters, where -1 means the vertex is not
 * known; the shorter constructor uses one converter for both ends. Progress is reported for every
 * non-null parsed edge, whether or not it was added, through the edge callback frequency of each
 * listener. The parser is closed even when loading fails, and onDone runs only after a loop that
 * completes normally.
 */
package oracle.pgx.loaders.api;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.config.OnMissingVertex;
import oracle.pgx.loaders.api.entity.LoaderEdge;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.util.collections.lists.BigList;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyToIdConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the edges from the parser and adds each edge that passes the missing-vertex handling.
 */
public class EdgeReaderTask extends ElementReaderTask {

    protected static final Logger LOG = LoggerFactory.getLogger(EdgeReaderTask.class);

    protected final SeparatedParser parser;
    protected final VertexKeyToIdConverter srcVertexKeyMapping;
    protected final VertexKeyToIdConverter dstVertexKeyMapping;
    private final OnMissingVertex onMissingVertex;
    // If at least one vertex filter is applied edges MUST be filtered. Otherwise inconsistence may occur
    private final boolean hasVertexFilter;
    /**
     * When set, every edge is accepted without any vertex lookup.
     */
    private final boolean shouldSkipVertices;

    public EdgeReaderTask(AtomicLong totalCount,
                          BigList sourceVertices,
                          BigList destinationVertices,
                          PropReadHelper[] ePropHelpers,
                          SeparatedParser parser,
                          AbstractLoadingContext loadingContext,
                          List<GraphPropertyConfig> edgePropertyConfigs,
                          VertexKeyToIdConverter vertexKeyMapping,
                          boolean hasVertexFilter,
                          Set<String> loggedMissedKeys) {
        // Delegates with the same converter for source and destination keys.
        this(totalCount,
                sourceVertices,
                destinationVertices,
                ePropHelpers,
                parser,
                loadingContext,
                edgePropertyConfigs,
                vertexKeyMapping,
                vertexKeyMapping,
                hasVertexFilter,
                loggedMissedKeys);
    }

    public EdgeReaderTask(AtomicLong totalCount,
                   BigList sourceVertices,
                   BigList destinationVertices,
                   PropReadHelper[] ePropHelpers,
                   SeparatedParser parser,
                   AbstractLoadingContext loadingContext,
                   List<GraphPropertyConfig> edgePropertyConfigs,
                   VertexKeyToIdConverter srcVertexKeyMapping,
                   VertexKeyToIdConverter dstVertexKeyMapping,
                   boolean hasVertexFilter,
                   Set<String> loggedMissedKeys) {
        super(totalCount,
                null,
                sourceVertices,
                destinationVertices,
                null,
                ePropHelpers,
                loadingContext,
                null,
                edgePropertyConfigs, loggedMissedKeys);

        this.parser = parser;
        this.srcVertexKeyMapping = srcVertexKeyMapping;
        this.dstVertexKeyMapping = dstVertexKeyMapping;
        this.hasVertexFilter = hasVertexFilter;
        // The skip flag and missing-vertex policy are read once here and stay fixed for the task's
        // lifetime.
        this.shouldSkipVertices = loadingContext.shouldSkipVertices();
        this.onMissingVertex = loadingContext.getErrorHandlingConfig().getOnMissingVertex();
    }

    @Override
    protected final long getFrequency(final GraphBuilderListener listener) {
        return listener.edgeCallbackFrequency;
    }

    @Override
    protected final void onKLoaded(final GraphBuilderListener listener, final long k) {
        listener.onKEdgesLoaded(k);
    }

    @Override
    public final long size() {
        // Counted from the source vertex list rather than from the parser.
        return sourceVertices.size();
    }

    @Override
    protected void loadElements() throws Exception {

        try {
            // Edge loading must be prepared before the header is parsed and before any edge is
            // requested.
            parser.prepareEdgeLoading();

            parser.parseHeader();

            while (parser.hasMoreElements()) {
                LoaderEdge edge = parser.getNextEdge();
                // Null results are skipped without a progress callback.
                if (edge == null) {
                    continue;
                }
                if (processMissingVertices(edge)) {
                    addEdge(edge);
                }
                // Called for accepted and rejected edges alike, so progress reflects parsed edges,
                // not added ones.
                onEntityLoaded();
            }
        } finally {
            parser.close();
        }
        // Reached only if parsing did not throw; the finally block has already closed the parser.
        onDone();
    }

    /**
     * Returns whether the edge should be added. With a vertex filter, a missing endpoint always
     * rejects the edge; without one, the policy decides: CREATE_VERTEX accepts, IGNORE_EDGE
     * rejects, ERROR throws. An edge whose two endpoints both resolve is accepted.
     */
    protected boolean processMissingVertices(LoaderEdge edge) throws LoaderException {
        if (shouldSkipVertices) {
            return true;
        }
        // Shortcut that skips both lookups when the result would be acceptance anyway.
        if (onMissingVertex == OnMissingVertex.CREATE_VERTEX && !hasVertexFilter) {
            return true;
        }
        if (missingSourceVertex(edge) || missingDestinationVertex(edge)) {
            // A missing endpoint may have been removed by the vertex filter, so the edge is
            // dropped whatever the policy.
            if (hasVertexFilter) {
                return false;
            }
            switch (onMissingVertex) {
                case CREATE_VERTEX:
                    return true;
                case IGNORE_EDGE:
                    return false;
                case ERROR:
                    // The source is checked first, so when both endpoints are missing the error
                    // names the source key.
                    if (missingSourceVertex(edge)) {
                        throw new LoaderException(ErrorMessages.getMessage("UNKNOWN_SOURCE_NODE_KEY",
                                edge.getSourceVertex(),
                                edge.getId()));
                    }
                    if (missingDestinationVertex(edge)) {
                        throw new LoaderException(ErrorMessages.getMessage("UNKNOWN_DESTINATION_NODE_KEY",
                                edge.getDestinationVertex(),
                                edge.getId()));
                    }
                default:
                    // this is a can't-happen case that we want to catch if the enum gets extended
                    throw new IllegalArgumentException(onMissingVertex.toString());
            }
        }
        return true;
    }

    /**
     * The converter returns -1 for a key with no assigned vertex id.
     */
    private boolean missingSourceVertex(LoaderEdge edge) {
        return this.srcVertexKeyMapping.keyToIntId(edge.getSourceVertex()) == -1;
    }

    private boolean missingDestinationVertex(LoaderEdge edge) {
        return this.dstVertexKeyMapping.keyToIntId(edge.getDestinationVertex()) == -1;
    }

}
