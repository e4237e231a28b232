package oracle.pgx.loaders;

import oracle.pgx.config.Format;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.TwoTablesDatastore;
import oracle.pgx.config.TwoTablesGraphConfig;
import oracle.pgx.loaders.location.GraphLocation;

/**
 * A loader facade for graphs in the two tables format, bound to a single datastore type.
 */
public abstract class AbstractTwoTablesLoaderFacade extends AbstractLoaderFacade {

    /**
     * @return the datastore type that matches with the loader.
     */
    protected abstract TwoTablesDatastore getDatastore();

    /**
     * @return {@code true} if the loader can read graphs stored with the requested datastore type.
     */
    protected abstract boolean matchesDatastoreType(GraphLocation location);

    /**
     * @see AbstractLoaderFacade#getFormat
     */
    @Override
    protected final Format getFormat() {
        return Format.TWO_TABLES;
    }

    /**
     * Both the TWO_TABLES format and the subclass's datastore check must hold; final so subclasses
     * cannot loosen it.
     */
    @Override
    public final boolean matches(GraphLocation location) {
        return super.matches(location) && matchesDatastoreType(location);
    }

    @Override
    public final boolean matches(GraphConfig config) {
        // Checking the format first makes the cast below safe; a TWO_TABLES config is assumed to
        // always be a TwoTablesGraphConfig.
        if (config.getFormat() != Format.TWO_TABLES) {
            return false;
        }
        TwoTablesGraphConfig ttConfig = (TwoTablesGraphConfig) config;
        // Only configs naming this facade's single datastore type are accepted.
        return getDatastore() == ttConfig.getDatastore();
    }

}
