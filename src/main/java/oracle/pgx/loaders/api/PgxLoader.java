/*
 * Loads a graph by reading elements in parallel, merging them and then building the in-memory
 * graph, notifying listeners as each phase is entered. loadGraphAndProperties opens a
 * ParallelElementReader and a GraphDataMerger together. It then runs either the combined or the
 * separated read-and-merge sequence, chosen by the format. createGraph assembles the graph from
 * the merger's results and applies optional semi-sorting, undirecting, reverse edges and
 * filtering. The property maps and label holders passed in are filled as a side effect, and the
 * skip flags and deferred-merge setting are read once at construction.
 */
package oracle.pgx.loaders.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.pgx.common.ObjectHolder;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.StopWatch;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.UndirectedGmGraph;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.mutation.MutationResult;
import oracle.pgx.runtime.mutation.Undirect;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;

public final class PgxLoader extends AbstractLoader {

    private final GraphLoadingContext graphLoadingContext;

    private final FilterContext filterContext;

    /**
     * Read once at construction; when true, vertex merging waits until edges have been read and is
     * then done together with them.
     */
    private final boolean isDeferVertexMergingEnabled;

    private final boolean shouldSkipVertices;

    private final boolean shouldSkipEdges;

    public PgxLoader(GraphLoadingContext loadingContext) {
        super(loadingContext.getTaskContext(), loadingContext.getListeners(), loadingContext.getGraphConfig());
        this.graphLoadingContext = loadingContext;
        this.isDeferVertexMergingEnabled = isDeferVertexMergingEnabled();
        this.filterContext = graphLoadingContext.getFilterContext();
        this.shouldSkipVertices = graphLoadingContext.shouldSkipVertices();
        this.shouldSkipEdges = graphLoadingContext.shouldSkipEdges();
    }

    @Override
    public String getDataSourceVersion() throws LoaderException {
        return graphLoadingContext.getDataSourceVersion();
    }

    /**
     * Fills vertexProps and edgeProps, and sets the label holders when label loading is enabled.
     * The returned graph can be a different object from the one first built, because undirecting
     * and filtering replace it. An InterruptedException from the read or merge work is rethrown as
     * a LoaderException.
     */
    @Override
    public GmGraph loadGraphAndProperties(PropertyMap vertexProps,
            PropertyMap edgeProps,
            ObjectHolder<GmSetProperty<String>> vertexLabels,
            ObjectHolder<GmStringProperty> edgeLabel) throws LoaderException {

        try {
            StopWatch stopWatch = StopWatch.startSummaryWatch("Loading Graph");
            // Try-with-resources closes the merger first and then the reader, so both stay open
            // through graph creation.
            try (ParallelElementReader parallelElementReader = new ParallelElementReader(this, graphLoadingContext);
                    GraphDataMerger graphDataMerger = new GraphDataMerger(parallelElementReader, graphLoadingContext)) {

                // Formats with separate vertex and edge sources go through the vertex-then-edge
                // sequence; all other formats read every element in a single pass.
                if (config.getFormat().hasVerticesAndEdgesSeparatedFormat()) {
                    processSeparatedData(parallelElementReader, graphDataMerger, vertexProps, edgeProps, stopWatch);
                } else {
                    processCombinedData(parallelElementReader, graphDataMerger, vertexProps, edgeProps, stopWatch);
                }
                GmGraph loadedGraph = createGraph(graphDataMerger, vertexProps, edgeProps, vertexLabels, edgeLabel);
                // Records the last split and ends the summary timing.
                stopWatch.splitAndStop("create graph");

                return loadedGraph;
            }
        } catch (InterruptedException e) {
            throw new LoaderException(ErrorMessages.getMessage("INTERRUPTED_DURING_PROCESSING"), e);
        }
    }

    /**
     * Runs one read phase and one merge phase over all elements, each timed as a split.
     */
    private void processCombinedData(ParallelElementReader parallelElementReader,
          GraphDataMerger graphDataMerger,
          PropertyMap vertexProps,
          PropertyMap edgeProps,
          StopWatch stopWatch) throws LoaderException, InterruptedException {
        onPhaseEntered(listeners, Phase.LOAD_ELEMENTS);
        parallelElementReader.readCombinedData(origin, listeners);
        stopWatch.split("read data");
        onPhaseEntered(listeners, Phase.MERGE_ELEMENTS);
        graphDataMerger.mergeData(origin, listeners, vertexProps, edgeProps);
        stopWatch.split("merge data");
    }

    private void processSeparatedData(ParallelElementReader parallelElementReader,
        GraphDataMerger graphDataMerger,
        PropertyMap vertexProps,
        PropertyMap edgeProps,
        StopWatch stopWatch) throws LoaderException, InterruptedException {
        onPhaseEntered(listeners, Phase.LOAD_VERTICES);
        parallelElementReader.readVertexData(origin, listeners);
        stopWatch.split("read vertex data");
        // Normally vertices are merged first, so that edge reading can use the merger's vertex key
        // mapping builder, and edges are then read and merged on their own. When vertex merging is
        // deferred or vertices are skipped, edges are read with a null mapping builder. Vertices
        // and edges are then merged together in one MERGE_ELEMENTS phase.
        if (!isDeferVertexMergingEnabled && !shouldSkipVertices) {
            onPhaseEntered(listeners, Phase.MERGE_VERTICES);
            graphDataMerger.mergeVertexData(origin, listeners, vertexProps);
            stopWatch.split("merge vertex data");
            onPhaseEntered(listeners, Phase.LOAD_EDGES);
            parallelElementReader.readEdgeData(origin, listeners, vertexProps,
                graphDataMerger.getVertexKeyMappingBuilder());
            stopWatch.split("read edge data");
            onPhaseEntered(listeners, Phase.MERGE_EDGES);
            graphDataMerger.mergeEdgeData(origin, listeners, edgeProps);
            stopWatch.split("merge edge data");
        } else {
            onPhaseEntered(listeners, Phase.LOAD_EDGES);
            parallelElementReader.readEdgeData(origin, listeners, vertexProps, null);
            stopWatch.split("read edge data");
            onPhaseEntered(listeners, Phase.MERGE_ELEMENTS);
            graphDataMerger.mergeData(origin, listeners, vertexProps, edgeProps);
            stopWatch.split("merge data");
        }
    }

    /**
     * The order of steps matters. Semi-sorting and undirecting act on the edge properties and
     * label before any filter runs, and reverse edges are built on whatever graph undirecting
     * produced. Several steps reassign g, so each later step works on the latest graph.
     */
    private GmGraph createGraph(GraphDataMerger graphDataMerger, PropertyMap vertexProps,
          PropertyMap edgeProps, ObjectHolder<GmSetProperty<String>> vertexLabels,
          ObjectHolder<GmStringProperty> edgeLabel) {

        onPhaseEntered(listeners, Phase.CREATE_CSR);
        LoaderUtils.logMemoryConsumption(null, "CREATE GRAPH [START]");
        long startTime = System.nanoTime();
        GmGraph g = new GmGraph(getDataStructureFactory());
        // The CSR arrays and the vertex key mapping are taken directly from the merger.
        g.overrideGraphData(graphDataMerger.getBegin(), graphDataMerger.getVertexIndex());
        g.overrideVertexKeyMapping(graphDataMerger.getVertexKeyMappingBuilder());
        // A holder is written only when its element type was loaded and label loading for that
        // type is enabled; otherwise it keeps its previous content.
        if (!shouldSkipVertices && graphLoadingContext.isVertexLabelsLoadingEnabled()) {
            vertexLabels.set(graphDataMerger.getVertexLabels());
        }
        if (!shouldSkipEdges && graphLoadingContext.isEdgeLabelLoadingEnabled()) {
            edgeLabel.set(graphDataMerger.getEdgeLabel());
        }
        if (!shouldSkipEdges && graphLoadingContext.isEdgeKeyMappingEnabled()) {
            g.createEdgeKeyMapping(graphDataMerger.getEdgeKeyMappingArray());
        }

        if (doSemiSort) {
            g.doSemiSort(edgeLabel, new ArrayList<>(edgeProps.values()));
        }
        if (makeUndirected) {
            // The undirected graph has different edges, so the old edge properties and label are
            // closed and the map cleared. The label holder then receives the labels from the
            // mutation result.
            MutationResult<UndirectedGmGraph> mutationResult = Undirect.undirect(g.getArrayFactory(), g, false, false, true);
            g = mutationResult.getGraph();
            // release the edge properties and label once the graph has been made undirected
            AutoCloseableHelper.closeAll(edgeProps.values(), Collections.singletonList(edgeLabel.get()));
            edgeProps.clear();
            edgeLabel.set(mutationResult.edgeLabels);
        }
        if (createReverseEdges) {
            g.makeReverseEdges();
        }
        // The edge-filter simplification and the post filter may each return a new graph. Both are
        // given the property maps and label holders along with the graph.
        if (filterContext.hasEdgeFilterExpression()) {
            g = filterContext.simplifyGraph(g, vertexProps, edgeProps, edgeLabel);
        }
        if (filterContext.hasPostFilter()) {
            g = filterContext.applyPostFilter(g, vertexProps, edgeProps, edgeLabel, vertexLabels);
        }
        LoaderUtils.logTimeAndMemoryConsumption(startTime, System.nanoTime(), null, "CREATE GRAPH [DONE]");
        return g;
    }

    @Override
    public void close() throws LoaderException {
        // nothing to do
    }

    /**
     * Each listener receives the enum constant's name as a String, for example "CREATE_CSR".
     */
    public static void onPhaseEntered(List<GraphBuilderListener> listeners, PgxLoader.Phase phase) {
        LOG.debug("entering phase " + phase);
        for (GraphBuilderListener listener : listeners) {
            listener.onPhaseEntered(phase.name());
        }
    }

    /**
     * The combined path reports LOAD_ELEMENTS and MERGE_ELEMENTS. The separated path reports
     * LOAD_VERTICES, then either MERGE_VERTICES, LOAD_EDGES and MERGE_EDGES, or LOAD_EDGES and
     * MERGE_ELEMENTS. CREATE_CSR marks graph creation.
     */
    public enum Phase {
        LOAD_ELEMENTS,
        LOAD_VERTICES,
        LOAD_EDGES,
        MERGE_ELEMENTS,
        MERGE_VERTICES,
        MERGE_EDGES,
        CREATE_CSR
    }
}
