/*
 * Base for property readers that can route parsed strings through a StringPool and keep a running
 * count of elements added. The pool is created at construction only when pooling is activated, so
 * it may be null. In that case poolString returns its input unchanged and getStringPool is empty.
 */
package oracle.pgx.loaders.api;

import java.util.Optional;

import oracle.pgx.common.util.UnboxedDefaultValue;
import oracle.pgx.runtime.PgxObjectParser.ErrorHandlingConfig;
import oracle.pgx.runtime.string.StringPool;

public abstract class PooledStringPropReadHelper extends PropReadHelper {
    /**
     * Running total that subclasses raise through setElementSize, for example by the size of each
     * stored label set.
     */
    private long elementSize = 0;
    protected final StringPool stringPool;

    PooledStringPropReadHelper(String propertyName, UnboxedDefaultValue defVal, ErrorHandlingConfig errorHandlingConfig) {
        super(propertyName, defVal, errorHandlingConfig);
        this.stringPool = StringPool.createStringPoolIfActivated().orElse(null);
    }

    public final boolean hasStringPool() {
        return stringPool != null;
    }

    public final long getElementSize() {
        return elementSize;
    }

    protected final void setElementSize(long elementSize) {
        this.elementSize = elementSize;
    }

    public final Optional<StringPool> getStringPool() {
        if (hasStringPool()) {
            return Optional.of(stringPool);
        } else {
            return Optional.empty();
        }
    }

    protected String poolString(String string) {
        return stringPool == null ? string : stringPool.store(string);
    }
}
