package oracle.pgx.loaders.api;

import java.io.IOException;

import oracle.pgx.config.GraphConfig;
import oracle.pgx.loaders.location.GraphLocation;
import oracle.pgx.runtime.LoaderException;

/**
 * Implementations of this class can be used to detect/validate the format of a graph.
 * @param <Location> Format specific {@link GraphLocation} implementation
 *
 */
public abstract class FormatDetector<Location extends GraphLocation> implements AutoCloseable {
    /**
     * Fixed at construction; subclasses read it through getLocation.
     */
    private final Location location;

    protected FormatDetector(Location location) {
        this.location = location;
    }

    protected final Location getLocation() {
        return location;
    }

    /**
     * @return Whether the format detector matches the provided {@link GraphLocation}
     */
    public abstract boolean matchesLocation();

    /**
     * @return Whether the contents of the location match a format.
     * @throws LoaderException if loading or parsing from the underlying format failed
     */
    public abstract boolean matchesContents() throws LoaderException;

    /**
     * Returns the result of format introspection, the graph configuration
     * determined for the given location.
     *
     * @return the graph configuration determined for the given location
     * @throws LoaderException if format introspection failed
     */
    public abstract GraphConfig analyze() throws LoaderException;

    /**
     * Does nothing by default; subclasses holding resources override it.
     */
    @Override
    public void close() throws IOException {

    }
}
