package oracle.pgx.loaders.api;

import oracle.pgx.config.GraphTableConfig;
import oracle.pgx.runtime.LoaderException;

/**
 * Generic table parsing context. This context defines the basic API to prepare parsing of a single table, both in
 * separated mode and in consolidated mode. A parse instance is returned by the loader for a particular table and used
 * by the job to distribute the work among a number of parsing threads. As it applies to both separated and consolidated
 * mode, this context does not contain essential parts of the parse context which are specific to either one of the parse
 * methods, such as the association between the table data and the concrete parse format.
 */
public abstract class TableParsingContext<ConfigType extends GraphTableConfig> {

    /**
     * Set once at construction and shared by every batch of the parsing session.
     */
    private final ConfigType tableConfig;

    /**
     * Subclasses must still call initialize before parsing; the constructor only records the
     * config.
     */
    public TableParsingContext(ConfigType tableConfig) {
        this.tableConfig = tableConfig;
    }

    /**
     * TableLoadingContext reads this config to build its own base context.
     */
    public ConfigType getTableConfig() {
        return tableConfig;
    }

    /**
     * This method initializes a context so it's ready for parsing.
     */
    public abstract void initialize(FilterContext filterContext) throws LoaderException;

    /**
     * Returns the number of buckets to load for this parsing session.
     * @return the number of buckets
     */
    public abstract int getNumPartitions() throws LoaderException;

    /**
     * Initializes the parsing context for a specified batch. Different batches consist of disjoint sets of buckets, so that none of
     * the buckets in a batch is the predecessor or successor of another one in the batch.
     * @param offset index of the first partition in the batch
     * @param count number of buckets in the batch
     * @throws LoaderException if an error occurs when trying to split the file into partitions
     */
    public abstract void initializeBatch(int offset, int count) throws LoaderException;

}
