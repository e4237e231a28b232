package oracle.pgx.loaders.api.entity;

import java.util.Arrays;

import oracle.pgx.common.types.EntityType;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Element as row in table
 */


public abstract class LoaderElement {
    protected final Object[] properties;
    protected long lineNumber = -1;

    public LoaderElement(int numProperties) {
        properties = new Object[numProperties];
    }

    /**
     * The id must be in 0..numProperties-1, or the array access throws.
     */
    public Object getProperty(int propId) {
        return properties[propId];
    }

    public void setProperty(int propId, Object value) {
        properties[propId] = value;
    }

    /**
     * Keeps the array and only nulls its slots, so a reused element never carries values over from
     * the previous row.
     */
    protected void clearProperties() {
        Arrays.fill(properties, null);
    }

    public abstract EntityType getEntityType();

    public abstract Object getId();

    public <T> T getProperty(String propKey) {
        throw new NotImplementedException("not implemented");
    }

    /**
     * Set the line number of the row this element was created from.
     *
     * @param lineNumber
     *      the line number
     */
    public final void setLineNumber(long lineNumber) {
        this.lineNumber = lineNumber;
    }

    /**
     * Return the line number the element was created from.
     *
     * @return the line number of this row or -1 if no number was set
     */
    public final long getLineNumber() {
        return lineNumber;
    }
}
