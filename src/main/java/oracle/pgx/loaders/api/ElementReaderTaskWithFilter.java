/*
 * Loads vertices and edges like its parent but tests elements against the one loading filter in
 * the graph config. The filter is built around a single IntermediateLoadingResult. For each
 * element of the filter's type, prepareFilter resets that result and writes in the keys, label and
 * property values, and then evaluate decides whether addVertex or addEdge runs. Elements of the
 * other type skip evaluation and are added, still subject to the skip flags. Row elements are not
 * handled here and stop loading with an exception.
 */
package oracle.pgx.loaders.api;

import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import oracle.pgx.api.filter.FilterType;
import oracle.pgx.api.filter.GraphFilter;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.filter.evaluation.loading.IntermediateLoadingResult;
import oracle.pgx.filter.evaluation.loading.LoadingFilter;
import oracle.pgx.loaders.api.entity.LoaderEdge;
import oracle.pgx.loaders.api.entity.LoaderElement;
import oracle.pgx.loaders.api.entity.LoaderVertex;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.util.collections.lists.BigList;

/**
 * Extends the ElementReaderTask (non-filter version) to support vertex/edge filters
 * while loading.
 *
 */
public final class ElementReaderTaskWithFilter extends ElementReaderTask {

    private final GraphConfig graphConfig;
    /**
     * Scratch state shared by every evaluation; it is reset and refilled for each element of the
     * filtered type.
     */
    private final IntermediateLoadingResult loadingResult;
    private final FilterType filterType;
    private final LoadingFilter filter;

    public ElementReaderTaskWithFilter(
            AtomicLong totalCount,
            BigList vertexKeys,
            BigList sourceVertices,
            BigList destinationVertices,
            PropReadHelper[] vPropHelpers,
            PropReadHelper[] ePropHelpers,
            CombinedVertexEdgeParser parser,
            GraphLoadingContext graphLoadingContext,
            Set<String> loggedMissedKeys
    ) {
        super(totalCount,
                vertexKeys,
                sourceVertices,
                destinationVertices,
                vPropHelpers,
                ePropHelpers,
                parser,
                graphLoadingContext,
                loggedMissedKeys
            );

        this.graphConfig = graphLoadingContext.getGraphConfig();

        // Created before the filter because the filter is made from this instance, and
        // prepareFilter writes into the same instance before each evaluate.
        this.loadingResult = new IntermediateLoadingResult(graphConfig);

        // A single filter with a single type, so a task evaluates either vertices or edges, never
        // both.
        final GraphFilter filter = GraphFilter.createFromFilterExpressionConfig(graphConfig.getLoading().getFilter());
        this.filterType = filter.getType();
        this.filter = LoadingFilter
                      .createFromIntermediateLoadingResult(filter, loadingResult, graphConfig.getFormat());
    }

    @Override
    protected void loadElements() throws Exception {
        try {
            parser.prepareLoading();
            parser.parseHeader();

            while (parser.hasMoreElements()) {
                LoaderElement element = parser.getNextElement();

                if (element == null) {
                    continue;
                }

                switch (element.getEntityType()) {
                    case VERTEX:
                        LoaderVertex loaderVertex = (LoaderVertex) element;
                        // prepareFilter returns early unless this is a vertex filter, so evaluate
                        // always sees values freshly written for this vertex.
                        prepareFilter(loaderVertex);
                        if (filterType == FilterType.VERTEX) {
                            // A rejected vertex is not added, but break only leaves the switch, so
                            // onEntityLoaded is still called for it.
                            if (!filter.evaluate()) {
                                break;
                            }
                        }
                        addVertex(loaderVertex);
                        break;
                    case EDGE:
                        LoaderEdge edge = (LoaderEdge) element;
                        prepareFilter(edge);
                        if (filterType == FilterType.EDGE) {
                            // A rejected edge adds no endpoints or properties, so both endpoint
                            // lists and the edge columns stay equal in length.
                            if (!filter.evaluate()) {
                                break;
                            }
                        }
                        addEdge(edge);
                        break;
                    // Rows and any other type end loading with an exception; the parser is still
                    // closed and onDone is not reached.
                    default:
                        throw new IllegalArgumentException(
                                ErrorMessages.getMessage("UNSUPPORTED_ENTITY_TYPE",
                                        element.getClass().getSimpleName())
                        );
                }
                onEntityLoaded();
            }
        } finally {
            parser.close();
        }
        onDone();
    }

    private void prepareFilter(LoaderVertex loaderVertex) throws LoaderException {
        if (filterType != FilterType.VERTEX) {
            return;
        }

        loadingResult.reset();
        loadingResult.setCurrentSourceNodeKey(loaderVertex.getId());
        // Each raw value, possibly null, is passed to getValueFor of the same helper that would
        // later store it, and is recorded under the property's configured name.
        for (int propertyId = 0; propertyId < vertexPropertyConfigs.size(); propertyId++) {
            final String propertyName = vertexPropertyConfigs.get(propertyId).getName();
            final Object value = loaderVertex.getProperty(propertyId);
            loadingResult.setSourceNodePropertyValue(propertyName, vPropHelpers[propertyId].getValueFor(value));
        }
    }

    private void prepareFilter(LoaderEdge edge) throws LoaderException {
        if (filterType != FilterType.EDGE) {
            return;
        }

        loadingResult.reset();
        // Edge filters get both endpoint keys and the label along with the edge properties; the
        // edge id is not written into the result.
        loadingResult.setCurrentSourceNodeKey(edge.getSourceVertex());
        loadingResult.setCurrentDestinationNodeKey(edge.getDestinationVertex());
        loadingResult.setCurrentEdgeLabel(edge.getLabel());
        for (int propertyId = 0; propertyId < edgePropertyConfigs.size(); propertyId++) {
            final String propertyName = edgePropertyConfigs.get(propertyId).getName();
            final Object value = edge.getProperty(propertyId);
            loadingResult.setEdgePropertyValue(propertyName, ePropHelpers[propertyId].getValueFor(value));
        }
    }
}
