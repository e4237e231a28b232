/*
 * Holds a set of property keys that have already been reported as missed, shared by the readers
 * built on it.
 */
package oracle.pgx.loaders.api;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import oracle.pgx.config.GraphErrorHandlingConfig;
import oracle.pgx.config.OnMismatch;

public class AbstractElementReader {

    protected final Set<String> loggedMissedKeys;

    public AbstractElementReader(GraphErrorHandlingConfig graphErrorHandlingConfig) {
        boolean logMissedKeys = graphErrorHandlingConfig.getOnMissedPropKey() == OnMismatch.LOG_WARN_ONCE;
        // Only the LOG_WARN_ONCE setting creates the set; any other setting leaves it null, so
        // users must check for null first.
        this.loggedMissedKeys = logMissedKeys ? Collections.synchronizedSet(new HashSet<>()) : null;
    }

}
