/*
 * Holds one edge row while a table is loaded: a long edge key, a label, source and destination
 * vertex keys of any type, and the inherited property slots. Equality and hashing use only the
 * edge key, so edges with the same key compare equal whatever their endpoints or label. clear()
 * resets every field so one instance can be reused for the next row.
 */
package oracle.pgx.loaders.api.entity;

import java.util.Objects;

import oracle.pgx.common.types.EntityType;

/**
 * Edge as row in table
 */


public class LoaderEdge extends LoaderElement {
    private long edgeKey;
    private String edgeLabel;
    private Object sourceVertexKey;
    private Object destinationVertexKey;

    public LoaderEdge(int numProperties) {
        super(numProperties);
    }

    @Override
    public Long getId() {
        return edgeKey;
    }

    public String getLabel() {
        return edgeLabel;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(edgeKey);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof LoaderEdge)) {
            return false;
        }

        LoaderEdge that = (LoaderEdge) obj;

        return edgeKey == that.edgeKey;
    }

    @Override
    public final EntityType getEntityType() {
        return EntityType.EDGE;
    }

    public void setEdgeKey(long edgeKey) {
        this.edgeKey = edgeKey;
    }

    /**
     * A null label is stored as the empty string, so getLabel returns null only on an instance
     * whose label was never set or cleared.
     */
    public void setEdgeLabel(String edgeLabel) {
        if (edgeLabel != null) {
            this.edgeLabel = edgeLabel;
        } else {
            this.edgeLabel = "";
        }
    }

    public void setSourceVertex(Object sourceVertexKey) {
        this.sourceVertexKey = sourceVertexKey;
    }

    public void setDestinationVertex(Object destinationVertexKey) {
        this.destinationVertexKey = destinationVertexKey;
    }

    public Object getSourceVertex() {
        return sourceVertexKey;
    }

    public Object getDestinationVertex() {
        return destinationVertexKey;
    }

    public void clear() {
        // After a reset the key is -1, whereas a fresh instance starts at 0 because the field has
        // no initializer.
        this.edgeKey = -1;
        this.edgeLabel = "";
        this.sourceVertexKey = null;
        this.destinationVertexKey = null;

        this.clearProperties();
    }
}
