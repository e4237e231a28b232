/*
 * Generic table row identified by a single Object key; equality and hashing use Objects.equals and
 * Objects.hashCode on that key only, so null keys are allowed and two null-keyed rows are equal.
 * clear() nulls the key and every property slot so the instance can be reused.
 */
package oracle.pgx.loaders.api.entity;

import java.util.Objects;

import oracle.pgx.common.types.EntityType;

/**
 * Generic row in table
 */


public final class LoaderRow extends LoaderElement {
    private Object key;

    public LoaderRow(int numProperties) {
        super(numProperties);
    }

    @Override
    public Object getId() {
        return key;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof LoaderRow)) {
            return false;
        }

        LoaderRow that = (LoaderRow) obj;

        return Objects.equals(key, that.key);
    }

    @Override
    public final EntityType getEntityType() {
        return EntityType.ROW;
    }

    public void setKey(Object key) {
        this.key = key;
    }

    public void clear() {
        this.key = null;

        this.clearProperties();

    }
}
