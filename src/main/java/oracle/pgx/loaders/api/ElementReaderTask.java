/*
 * Reads elements from a CombinedVertexEdgeParser and stores them column by column. Keys go into
 * BigList key lists through KeyHolderUtils, and property values go into one PropReadHelper per
 * configured property. The graph constructors fill vertex keys, edge source and destination keys
 * and their property helpers, while the table constructor fills only row keys and row helpers and
 * passes null for the rest. call runs loadElements, which prepares the parser, reads the header,
 * sends each element to addVertex, addEdge or addRow, and calls onEntityLoaded after each one.
 * When label or edge-key loading is on, the matching index setter must be called before call.
 */
package oracle.pgx.loaders.api;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.loaders.api.entity.LoaderEdge;
import oracle.pgx.loaders.api.entity.LoaderElement;
import oracle.pgx.loaders.api.entity.LoaderRow;
import oracle.pgx.loaders.api.entity.LoaderVertex;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.util.collections.lists.BigList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the task to read the elements (i.e. nodes/edges/rows) and populate
 * the property arrays and the key lists accordingly. Here we also take care
 * of the edge's source and destination for key resolution.
 *
 */
public class ElementReaderTask extends AbstractReaderTask {

    private static final Logger LOG = LoggerFactory.getLogger(ElementReaderTask.class);

    /**
     * One helper per configured property, indexed like the matching property config list and the
     * element's property positions; vPropHelpers also receives the label column at
     * vertexLabelsPropertyIndex, and ePropHelpers the label and edge-id columns at their set
     * indices.
     */
    protected final PropReadHelper[] vPropHelpers;
    protected final PropReadHelper[] ePropHelpers;
    protected final PropReadHelper[] rPropHelpers;
    private final AbstractLoadingContext loadingContext;

    /**
     * Not final: the public constructors assign it after delegating and the protected ones leave
     * it null, so a subclass using those must set it before call.
     */
    protected CombinedVertexEdgeParser parser;

    protected final List<GraphPropertyConfig> vertexPropertyConfigs;
    protected final List<GraphPropertyConfig> edgePropertyConfigs;
    protected final List<GraphPropertyConfig> rowPropertyConfigs;

    /**
     * Filled in element order; sourceVertices and destinationVertices each get one entry per added
     * edge, so position i in both lists describes the same edge.
     */
    protected final BigList vertexKeys;
    protected final BigList sourceVertices;
    protected final BigList destinationVertices;
    protected final BigList rowKeys;

    /**
     * Read once from the loading context at construction; when true, the add method for that kind
     * returns before any key or property is stored, though loadElements still calls onEntityLoaded
     * for the element.
     */
    protected final boolean shouldSkipVertices;
    protected final boolean shouldSkipEdges;
    protected final boolean shouldSkipRows;

    /**
     * These stay 0 until the matching setter is called, and they pick which helper receives vertex
     * labels, edge labels or edge ids.
     */
    private int vertexLabelsPropertyIndex;
    private int edgeLabelPropertyIndex;
    private int edgeKeyPropertyIndex;

    /**
     * Row-only setup: vertex and edge lists, helpers and configs are passed as null, and the row
     * configs come from the table config, so property position i of a row maps to rPropHelpers[i].
     */
    public ElementReaderTask(
            AtomicLong totalCount,
            BigList rowKeys,
            PropReadHelper[] rPropHelpers,
            CombinedVertexEdgeParser parser,
            TableLoadingContext<?> tableLoadingContext,
            Set<String> loggedMissedKeys
    ) {
        this(totalCount,
                null,
                null,
                null,
                rowKeys,
                null,
                null,
                rPropHelpers,
                tableLoadingContext,
                null,
                null,
                tableLoadingContext.getTableConfig().getProps(),
                loggedMissedKeys
            );
        // Assigned here because the delegated constructor takes no parser.
        this.parser = parser;
    }

    /**
     * Graph setup: row keys, row helpers and row configs are null, and the vertex and edge
     * property configs come from the graph config.
     */
    public ElementReaderTask(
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
        this(totalCount,
                    vertexKeys,
                    sourceVertices,
                    destinationVertices,
                    null,
                    vPropHelpers,
                    ePropHelpers,
                    null,
                    graphLoadingContext,
                    graphLoadingContext.getGraphConfig().getVertexProps(),
                    graphLoadingContext.getGraphConfig().getEdgeProps(),
                    null,
                    loggedMissedKeys
                );
        this.parser = parser;
    }

    /**
     * For subclasses that supply their own property config lists; no parser is set here, so it
     * must be assigned before call.
     */
    protected ElementReaderTask(
            AtomicLong totalCount,
            BigList vertexKeys,
            BigList sourceVertices,
            BigList destinationVertices,
            PropReadHelper[] vPropHelpers,
            PropReadHelper[] ePropHelpers,
            AbstractLoadingContext loadingContext,
            List<GraphPropertyConfig> vertexPropertyConfigs,
            List<GraphPropertyConfig> edgePropertyConfigs,
            Set<String> loggedMissedKeys
    ) {
        this(totalCount,
                    vertexKeys,
                    sourceVertices,
                    destinationVertices,
                    null,
                    vPropHelpers,
                    ePropHelpers,
                    null,
                    loadingContext,
                    vertexPropertyConfigs,
                    edgePropertyConfigs,
                    null,
                    loggedMissedKeys
                );
    }

    /**
     * Every other constructor ends here; the task context, listeners and error handling config for
     * the base class all come from the loading context.
     */
    protected ElementReaderTask(
            AtomicLong totalCount,
            BigList vertexKeys,
            BigList sourceVertices,
            BigList destinationVertices,
            BigList rowKeys,
            PropReadHelper[] vPropHelpers,
            PropReadHelper[] ePropHelpers,
            PropReadHelper[] rPropHelpers,
            AbstractLoadingContext loadingContext,
            List<GraphPropertyConfig> vertexPropertyConfigs,
            List<GraphPropertyConfig> edgePropertyConfigs,
            List<GraphPropertyConfig> rowPropertyConfigs,
            Set<String> loggedMissedKeys
    ) {
        super(loadingContext.getTaskContext(),
                loadingContext.getListeners(),
                totalCount,
                loadingContext.getErrorHandlingConfig(),
                loggedMissedKeys
        );
        this.vertexKeys = vertexKeys;
        this.sourceVertices = sourceVertices;
        this.destinationVertices = destinationVertices;
        this.rowKeys = rowKeys;
        this.vPropHelpers = vPropHelpers;
        this.ePropHelpers = ePropHelpers;
        this.rPropHelpers = rPropHelpers;

        this.loadingContext = loadingContext;

        this.vertexPropertyConfigs = vertexPropertyConfigs;
        this.edgePropertyConfigs = edgePropertyConfigs;
        this.rowPropertyConfigs = rowPropertyConfigs;

        this.shouldSkipVertices = loadingContext.shouldSkipVertices();
        this.shouldSkipEdges = loadingContext.shouldSkipEdges();
        this.shouldSkipRows = loadingContext.shouldSkipRows();
    }

    @Override
    protected long getFrequency(GraphBuilderListener listener) {
        return listener.vertexCallbackFrequency;
    }

    @Override
    protected void onKLoaded(GraphBuilderListener listener, long k) {
        listener.onKVerticesLoaded(k);
    }

    /**
     * One entry in sourceVertices per added edge, so 10 stored vertices and 25 stored edges give a
     * size of 35.
     */
    @Override
    public long size() {
        return vertexKeys.size() + sourceVertices.size();
    }

    @Override
    public Void call() throws Exception {
        loadElements();
        return null;
    }

    /**
     * Parser setup and header parsing must come before the element loop; the parser is closed in
     * any case, and onDone is called only when the loop ends without an exception.
     */
    protected void loadElements() throws Exception {
        try {
            parser.prepareLoading();
            parser.parseHeader();
            while (parser.hasMoreElements()) {
                LoaderElement element = parser.getNextElement();

                // A null element is skipped before onEntityLoaded, so it is not counted as loaded.
                if (element == null) {
                    continue;
                }

                switch (element.getEntityType()) {
                    case VERTEX:
                        addVertex((LoaderVertex) element);
                        break;
                    case EDGE:
                        addEdge((LoaderEdge) element);
                        break;
                    case ROW:
                        addRow((LoaderRow) element);
                        break;
                    // Any other entity type ends loading with an exception; the finally block
                    // still closes the parser and onDone is not reached.
                    default:
                        throw new IllegalArgumentException(
                                ErrorMessages.getMessage("UNSUPPORTED_ENTITY_TYPE",
                                        element.getClass().getSimpleName())
                        );
                }
                // Also reached for skipped vertices, edges and rows, because the skip checks
                // happen inside the add methods.
                onEntityLoaded();
            }
        } finally {
            parser.close();
        }
        onDone();
    }

    protected final void addVertex(LoaderVertex vertex) throws LoaderException {
        if (shouldSkipVertices) {
            return;
        }
        // Key and properties are appended together, so entry n of vertexKeys lines up with entry n
        // of every vertex helper.
        KeyHolderUtils.addKey(vertexKeys, vertex.getId());
        addVertexProperties(vertex);
    }

    protected final void addEdge(LoaderEdge edge) throws LoaderException {
        if (shouldSkipEdges) {
            return;
        }
        // Both endpoints are appended for every edge, keeping the two lists the same length.
        KeyHolderUtils.addKey(sourceVertices, edge.getSourceVertex());
        KeyHolderUtils.addKey(destinationVertices, edge.getDestinationVertex());
        addEdgeProperties(edge);
    }

    protected final void addRow(LoaderRow row) throws LoaderException {
        if (shouldSkipRows) {
            return;
        }
        // Rows may be loaded without a key list; their properties are still appended.
        if (rowKeys != null) {
            KeyHolderUtils.addKey(rowKeys, row.getId());
        }
        addRowProperties(row);
    }

    private void addVertexProperties(LoaderVertex vertex) throws LoaderException {
        // Each helper gets exactly one entry per vertex, either a default or a value, so all
        // vertex columns stay the same length as vertexKeys.
        for (int propertyId = 0; propertyId < vertexPropertyConfigs.size(); propertyId++) {
            String propName = vertexPropertyConfigs.get(propertyId).getName();
            Object propValue = vertex.getProperty(propertyId);
            if (propValue == null) {
                // The vertex id and property name go to handleMissingVertexPropKey first, and then
                // the default fills the slot.
                handleMissingVertexPropKey(vertex.getId(), propName);
                // if no default value then, create with null property
                vPropHelpers[propertyId].addDefault();
            } else {
                vPropHelpers[propertyId].addValue(propValue, vertex.getLineNumber());
            }
        }
        // Labels come after the regular properties and go into the helper at
        // vertexLabelsPropertyIndex.
        addVertexLabels(vertex);
    }

    private void addVertexLabels(LoaderVertex vertex) throws LoaderException {
        // With label loading off, no label entry is appended and the label helper is left
        // untouched.
        if (!loadingContext.isVertexLabelsLoadingEnabled()) {
            return;
        }
        Set<Object> vertexLabels = vertex.getLabels();
        // Here the label column holds a single label: an empty set stores the default, and
        // otherwise the first label in the set's iteration order is stored, so for {A, B}
        // whichever the set yields first is kept. Without either option the whole set is stored as
        // one value, even when it is empty.
        if (loadingContext.isVertexPropertyAsLabelLoadingEnabled()
            || loadingContext.getPropertyValueDelimiter() != null) {
            if (vertexLabels.isEmpty()) {
                // if no labels, use default value
                vPropHelpers[vertexLabelsPropertyIndex].addDefault();
            } else {
                // if property as label or label splitting used, pick first label
                vPropHelpers[vertexLabelsPropertyIndex]
                    .addValue(vertexLabels.iterator().next(), vertex.getLineNumber());
            }
        } else {
            // otherwise the whole label set is added as one value
            vPropHelpers[vertexLabelsPropertyIndex].addValue(vertexLabels, vertex.getLineNumber());
        }
    }

    private void addEdgeProperties(LoaderEdge edge) throws LoaderException {
        // Each edge helper gets one entry per edge, either a default or a value, so edge columns
        // stay aligned with sourceVertices.
        for (int propertyId = 0; propertyId < edgePropertyConfigs.size(); propertyId++) {
            String propName = edgePropertyConfigs.get(propertyId).getName();
            Object propValue = edge.getProperty(propertyId);
            if (propValue == null) {
                handleMissingEdgePropKey(edge.getId(), propName);
                // if no default value then, create with null property
                ePropHelpers[propertyId].addDefault();
            } else {
                ePropHelpers[propertyId].addValue(propValue, edge.getLineNumber());
            }
        }

        // The label and edge id are appended after the regular properties, each into the helper at
        // its set index, and passed as they are, with no default fallback.
        if (loadingContext.isEdgeLabelLoadingEnabled()) {
            ePropHelpers[edgeLabelPropertyIndex].addValue(edge.getLabel(), edge.getLineNumber());
        }
        if (loadingContext.isEdgeKeyMappingEnabled()) {
            ePropHelpers[edgeKeyPropertyIndex].addValue(edge.getId(), edge.getLineNumber());
        }
    }

    /**
     * Row values are added without a line number, unlike vertex and edge values.
     */
    private void addRowProperties(LoaderRow row) throws LoaderException {
        for (int propertyId = 0; propertyId < rowPropertyConfigs.size(); propertyId++) {
            String propName = rowPropertyConfigs.get(propertyId).getName();
            Object propValue = row.getProperty(propertyId);
            if (propValue == null) {
                handleMissingRowPropKey(row.getId(), propName);
                // if no default value then, create with null property
                rPropHelpers[propertyId].addDefault();
            } else {
                rPropHelpers[propertyId].addValue(propValue);
            }
        }
    }

    /**
     * Must be set before call when vertex label loading is enabled; otherwise the labels go into
     * helper 0.
     */
    public final void setVertexLabelsPropertyIndex(int vertexLabelsPropertyIndex) {
        this.vertexLabelsPropertyIndex = vertexLabelsPropertyIndex;
    }

    /**
     * Must be set before call when edge label loading is enabled; otherwise the labels go into
     * helper 0.
     */
    public final void setEdgeLabelPropertyIndex(int edgeLabelPropertyIndex) {
        this.edgeLabelPropertyIndex = edgeLabelPropertyIndex;
    }

    /**
     * Must be set before call when edge key mapping is enabled; otherwise the edge ids go into
     * helper 0.
     */
    public final void setEdgeKeyPropertyIndex(int edgeKeyPropertyIndex) {
        this.edgeKeyPropertyIndex = edgeKeyPropertyIndex;
    }
}
