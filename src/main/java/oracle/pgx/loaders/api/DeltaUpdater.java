/*
 * Declares an AutoCloseable contract to initialize from a delta location, fetch and count changes,
 * manage a cache, and derive an updated graph.
 */
package oracle.pgx.loaders.api;

import oracle.pgx.runtime.GmGraphWithProperties;

public interface DeltaUpdater extends AutoCloseable {

    long INVALID_CHANGES_CACHE = -1;

    void initialize(String deltaLocation);

    String getVersion();

    long fetchChanges();

    boolean isCacheValid();

    long getChangesCount();

    GmGraphWithProperties deltaUpdate(GmGraphWithProperties oldGraph);

    void clearCache();
}
