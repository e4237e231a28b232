/*
 * Extends the edge reading loop with a stream filter: after the missing-vertex check, each edge's
 * source and destination keys, label, edge property values and endpoint vertex property values are
 * written into an IntermediateLoadingResult. The filter is created over that same result object,
 * so filter.evaluate judges whatever was written last, and the result is reset before each edge.
 * Each task instance creates its own result and filter in the constructor, so their per-edge state
 * is not shared between tasks. Progress is still reported for every non-null edge, including those
 * the filter rejects.
 */
package oracle.pgx.loaders.api;

import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import oracle.pgx.config.GraphConfig;
import oracle.pgx.filter.evaluation.loading.IntermediateLoadingResult;
import oracle.pgx.filter.evaluation.loading.LoadingFilter;
import oracle.pgx.loaders.api.entity.LoaderEdge;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.collections.lists.BigList;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMappingBuilder;

/**
 * This task has been derived from {@link EdgeReaderTask} to evaluate an edge filter for every
 * edge candidate before adding it.
 * <p>
 * Create one {@link IntermediateLoadingResult} and {@link LoadingFilter} per Task, the intermediate loading
 * result is reset after each processed edge.
 */
public final class EdgeReaderTaskWithFilter extends EdgeReaderTask {

    private final GraphConfig graphConfig;
    /**
     * The filter reads from this object, so all values for an edge must be set before
     * filter.evaluate is called.
     */
    private final IntermediateLoadingResult loadingResult;
    private final LoadingFilter filter;
    /**
     * Already loaded vertex properties, looked up by integer vertex id for the endpoint values.
     */
    private final PropertyMap vertexProps;

    public EdgeReaderTaskWithFilter(AtomicLong totalCount,
                                    BigList sourceVertices,
                                    BigList destinationVertices,
                                    PropReadHelper[] ePropHelpers,
                                    PropertyMap vertexProps,
                                    SeparatedParser parser,
                                    final GraphLoadingContext graphLoadingContext,
                                    VertexKeyMappingBuilder vertexKeyMappingBuilder,
                                    boolean hasVertexFilter,
                                    Set<String> loggedMissedKeys) {
        super(totalCount,
                sourceVertices,
                destinationVertices,
                ePropHelpers,
                parser,
                graphLoadingContext,
                graphLoadingContext.getGraphConfig().getEdgeProps(),
                vertexKeyMappingBuilder,
                hasVertexFilter,
                loggedMissedKeys);
        this.vertexProps = vertexProps;
        this.graphConfig = graphLoadingContext.getGraphConfig();
        this.loadingResult = new IntermediateLoadingResult(graphConfig);
        this.filter = graphLoadingContext.getFilterContext()
                .createStreamFilter(loadingResult);
    }

    @Override
    protected void loadElements() throws Exception {

        try {
            parser.prepareEdgeLoading();

            parser.parseHeader();

            while (parser.hasMoreElements()) {
                LoaderEdge edge = parser.getNextEdge();
                if (edge == null) {
                    continue;
                }
                // The missing-vertex check runs first, so the filter never sees edges that check
                // rejects.
                if (processMissingVertices(edge)) {
                    prepareFilter(edge);
                    if (filter.evaluate()) {
                        addEdge(edge);
                    }
                }
                // Counted whether or not the filter accepted the edge.
                onEntityLoaded();
            }
        } finally {
            parser.close();
        }
        onDone();
    }

    private void prepareFilter(LoaderEdge edge) throws LoaderException {
        // Reset loading result, features should not share values from former edge candidate
        loadingResult.reset();

        loadingResult.setCurrentSourceNodeKey(edge.getSourceVertex());
        loadingResult.setCurrentDestinationNodeKey(edge.getDestinationVertex());
        loadingResult.setCurrentEdgeLabel(edge.getLabel());
        // Config index i lines up with edge.getProperty(i) and ePropHelpers[i]; getValueFor
        // converts the raw parsed value before it reaches the filter.
        for (int propertyId = 0; propertyId < edgePropertyConfigs.size(); propertyId++) {
            final String propertyName = edgePropertyConfigs.get(propertyId).getName();
            final Object value = edge.getProperty(propertyId);
            loadingResult.setEdgePropertyValue(propertyName, ePropHelpers[propertyId].getValueFor(value));
        }
        // Without both converters no endpoint ids can be resolved, and vertex property values stay
        // as reset left them.
        if (srcVertexKeyMapping != null && dstVertexKeyMapping != null) {
            final int srcId = srcVertexKeyMapping.keyToIntId(edge.getSourceVertex());
            final int dstId = dstVertexKeyMapping.keyToIntId(edge.getDestinationVertex());
            // Every loaded vertex property is offered for each endpoint, keyed by the property's
            // name in the map.
            vertexProps.forEach((propertyName, vertexProp) -> {
                // Vertex ids of vertices that are not loaded (-1) have no property values to look up.
                if (srcId >= 0) {
                    Object propertyValue = vertexProp.GET(srcId);
                    loadingResult.setSourceNodePropertyValue(propertyName, propertyValue);
                }
                if (dstId >= 0) {
                    Object propertyValue = vertexProp.GET(dstId);
                    loadingResult.setDestinationNodePropertyValue(propertyName, propertyValue);
                }
            });
        }
    }
}
