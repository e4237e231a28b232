/*
 * Vertex row with an Object key, a set of labels and the inherited property slots; equality and
 * hashing use only the key, null-tolerant. clear() empties the key, the labels and the properties
 * for reuse.
 */
package oracle.pgx.loaders.api.entity;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import oracle.pgx.common.types.EntityType;

/**
 * Vertex as row in table
 */


public class LoaderVertex extends LoaderElement {
    private final Set<Object> labels = new HashSet<>();
    private Object vertexKey;

    public LoaderVertex(int numProperties) {
        super(numProperties);
    }

    @Override
    public Object getId() {
        return vertexKey;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(vertexKey);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof LoaderVertex)) {
            return false;
        }

        LoaderVertex that = (LoaderVertex) obj;

        return Objects.equals(vertexKey, that.vertexKey);
    }

    @Override
    public final EntityType getEntityType() {
        return EntityType.VERTEX;
    }

    public void setVertexKey(Object vertexKey) {
        this.vertexKey = vertexKey;
    }

    /**
     * Null labels are dropped, and a repeated label is stored once because the labels are kept in
     * a set.
     */
    public void addLabel(Object label) {
        if (label != null) {
            labels.add(label);
        }
    }

    /**
     * A new HashSet is returned, so changes made by the caller never reach this vertex's labels.
     */
    public Set<Object> getLabels() {
        return new HashSet<>(labels);
    }

    public void clear() {
        this.vertexKey = null;
        this.labels.clear();

        this.clearProperties();

    }
}
