package oracle.pgx.loaders.api;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import oracle.pgx.api.filter.FilterType;
import oracle.pgx.common.ObjectHolder;
import oracle.pgx.common.mutations.MutationStrategy;
import oracle.pgx.common.mutations.PickingStrategy;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.config.FilterExpressionConfig;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.filter.evaluation.FilterTarget;
import oracle.pgx.filter.evaluation.loading.IntermediateLoadingResult;
import oracle.pgx.filter.evaluation.loading.LoadingFilter;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.mutation.MutationResult;
import oracle.pgx.runtime.mutation.Simplifier;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the loading filter state for one graph config; the configured expression decides vertex
 * versus edge filters, while initializeFilters decides stream and post targets.
 */
public class FilterContext {

    protected static final Logger LOG = LoggerFactory.getLogger(FilterContext.class);

    private final DataStructureFactory dataStructureFactory;
    private final GraphConfig graphConfig;

    protected GraphFilters graphFilters;
    /**
     * Empty until initializeFilters runs, so hasPostFilter and the stream checks report false
     * before that.
     */
    protected Set<FilterTarget> availableFilters = EnumSet.noneOf(FilterTarget.class);

    /**
     * Create a new filter context for the configured graph.
     *
     * @param graphConfig the desired graph configuration
     */
    public FilterContext(DataStructureFactory dataStructureFactory, GraphConfig graphConfig) {
        this.dataStructureFactory = dataStructureFactory;
        this.graphConfig = graphConfig;
    }

    /**
     * @return whether this filter context has any sort of filter expression configured
     */
    public boolean hasFilterExpression() {
        return hasVertexFilterExpression() || hasEdgeFilterExpression();
    }

    /**
     * Initialize the state of this filter context with the provided filter extractor.
     *
     * @param filterExtractor the desired filter extractor
     */
    public void initializeFilters(GraphFilterExtractor filterExtractor) {
        this.graphFilters = filterExtractor.extractFilters(graphConfig);
        this.availableFilters = graphFilters.getAvailableFilters();
        LOG.debug("Initialized filter context with the following filter types: {}", availableFilters);
    }

    /**
     * @return whether this filter context has a configured vertices filter expression
     */
    public boolean hasVertexFilterExpression() {
        final FilterExpressionConfig filterConfig = graphConfig.getLoading().getFilter();
        return !filterConfig.isEmpty() && (filterConfig.getType() == FilterType.VERTEX);
    }

    /**
     * @return whether this filter context has a configured edges filter expression
     */
    public boolean hasEdgeFilterExpression() {
        final FilterExpressionConfig filterConfig = graphConfig.getLoading().getFilter();
        return !filterConfig.isEmpty() && (filterConfig.getType() == FilterType.EDGE);
    }

    /**
     * Return the filter targets of this filter context if the configured type of filter matches the passed
     * parameter. An empty set is returned otherwise.
     *
     * @param filterType the filter type that the filters should have
     * @return the filter targets
     */
    public Set<FilterTarget> getFilterTargets(FilterType filterType) {
        // A configured filter of another type yields an empty set, so at most one type has
        // targets.
        if (graphFilters != null && filterType == graphFilters.getFilterType()) {
            return availableFilters;
        }
        return Collections.emptySet();
    }

    /**
     * @return whether this filter context has a post filter, a filter that should be applied on the whole graph
     */
    public boolean hasPostFilter() {
        return availableFilters.contains(FilterTarget.SUB_GRAPH);
    }

    /**
     * @return whether this filter context has a vertex filter that can be applied at the
     * stream level
     */
    public boolean hasVertexStreamFilter() {
        return getFilterTargets(FilterType.VERTEX).contains(FilterTarget.STREAM);
    }

    /**
     * @return whether this filter context has an edge filter that can be applied at the
     * stream level
     */
    public boolean hasEdgeStreamFilter() {
        return getFilterTargets(FilterType.EDGE).contains(FilterTarget.STREAM);
    }

    /**
     * Requires initializeFilters first; graphFilters is null before that.
     */
    public LoadingFilter createStreamFilter(IntermediateLoadingResult result) {
        return graphFilters.createStreamFilter(result);
    }

    /**
     * Apply any post-filters required on the given graph. This modifies the given arguments in-place.
     *
     * @param g          the graph to apply the filter on
     * @param vertexProps the vertex properties of the graph
     * @param edgeProps   the edge properties of the graph
     * @param edgeLabel     the edge labels of the graph
     * @param vertexLabels   the vertex labels of the graph
     *
     * @return the filtered graph
     */
    public GmGraph applyPostFilter(
            GmGraph g,
            PropertyMap vertexProps,
            PropertyMap edgeProps,
            ObjectHolder<GmStringProperty> edgeLabel,
            ObjectHolder<GmSetProperty<String>> vertexLabels
    ) {
        final MutationResult mutationResult = graphFilters.applyPostFilter(
                g,
                graphConfig,
                vertexProps,
                edgeProps,
                edgeLabel,
                vertexLabels
            );

        // The old property and label objects are closed before the maps are refilled from the
        // mutation result; the old graph is closed only after that.
        try (mutationResult) {
            AutoCloseableHelper.closeAll(
                    vertexProps.values(),
                    edgeProps.values(),
                    Arrays.asList(edgeLabel.get(), vertexLabels.get())
            );
            vertexProps.clear();
            vertexProps.putAll(mutationResult.vertexProps);
            edgeProps.clear();
            edgeProps.putAll(mutationResult.edgeProps);
            edgeLabel.set(mutationResult.edgeLabels);
            vertexLabels.set(mutationResult.vertexLabels);

            g.close();
            return mutationResult.getGraph();
        }
    }

    /**
     * Removes duplicate edges via Simplifier, keeping any one; the property maps and the edge label
     * are replaced in place so the edge data stay aligned with the kept edges, and g is closed.
     *
     * @return the simplified graph
     */
    public GmGraph simplifyGraph(GmGraph g, PropertyMap vertexProps, PropertyMap edgeProps,
            ObjectHolder<GmStringProperty> edgeLabel) {
        final MutationResult<GmGraph> mutationResult = Simplifier.simplify(
                g.getArrayFactory(),
                g,
                new MutationStrategy(
                        null,
                        null,
                        true,
                        null,
                        true,
                        new PickingStrategy.PickAnyStrategy(false)
                ),
                vertexProps,
                edgeProps,
                edgeLabel.get(),
                null
            );
        try (mutationResult) {
            vertexProps.clear();
            vertexProps.putAll(mutationResult.vertexProps);
            // the edge data were copied for the kept edges, so the old columns can go
            AutoCloseableHelper.closeAll(edgeProps.values(), Collections.singletonList(edgeLabel.get()));
            edgeProps.clear();
            edgeProps.putAll(mutationResult.edgeProps);
            edgeLabel.set(mutationResult.edgeLabels);
            g.close();
            return mutationResult.getGraph();
        }
    }
}
