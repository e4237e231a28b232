/*
 * Base for readers that load one entity type in partitions, as given by the subclass. It holds
 * per-split property read helpers, per-property error-handling configs, a count of loaded elements
 * and optional string pools keyed by property index. initStringPools builds the pools from the
 * subclass's runtime config and property configs. Only string properties get a pool, and only
 * under the INDEXED strategy. getLocalStringPool then gives each caller a new local wrapper over
 * the shared pool for one index, and close releases the property splits.
 */
package oracle.pgx.loaders.api;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.List;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.config.StringPoolingStrategy;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.PgxObjectParser;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.string.InMemIndexedStringPool;
import oracle.pgx.runtime.string.IndexedStringPool;
import oracle.pgx.runtime.string.LocalIndexedStringPool;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public abstract class AbstractPartitionedElementGet<Task extends AbstractReaderTask> extends AbstractElementReader implements MemoryResource {

    protected final GraphConfig graphConfig;

    protected PgxObjectParser.ErrorHandlingConfig[] errorHandlingConfigs;
    protected PropReadHelper[][] propSplits;
    /**
     * Null when no pooling is done. Otherwise it maps a property's position in getPropertyConfigs
     * to that property's shared pool.
     */
    protected Int2ObjectMap<IndexedStringPool> stringPools;
    protected long loadedElementCount;
    protected final DataStructureFactory dataStructureFactory;

    /**
     * String pools are not built here, so stringPools stays null, and getLocalStringPool returns
     * null, until initStringPools runs.
     */
    public AbstractPartitionedElementGet(GraphConfig graphConfig, DataStructureFactory dataStructureFactory) throws LoaderException {
        super(graphConfig.getErrorHandling());
        this.graphConfig = graphConfig;
        this.dataStructureFactory = dataStructureFactory;
    }

    protected final void initStringPools() {
        this.stringPools = createStringPools(this.getRuntimeConfig(), this.getPropertyConfigs());
    }

    protected abstract RuntimeConfig getRuntimeConfig();

    public abstract long getElements(TaskContext origin, List<GraphBuilderListener> listeners) throws LoaderException;

    protected abstract int getNumProperties();

    protected abstract void initializeElementSplits();

    protected abstract PropReadHelper[] createPropReadHelpers() throws LoaderException;

    protected abstract EntityType getEntityType();

    protected abstract List<GraphPropertyConfig> getPropertyConfigs();

    protected abstract PropReadHelper[][] createPropSplits();

    protected abstract void initializeSplits() throws LoaderException;

    public final PropReadHelper[][] getPropSplits() {
        return this.propSplits;
    }

    public final long getLoadedElementCount() {
        return loadedElementCount;
    }

    public final void setLoadedElementCount(long loadedElementCount) {
        this.loadedElementCount = loadedElementCount;
    }

    /**
     * Return a {@link IndexedStringPool} for a given property.
     * @param idx the index of the property.
     * @return a pool if the loading uses pools; {@code null} otherwise.
     */
    protected final IndexedStringPool getLocalStringPool(int idx) {
        if (this.stringPools == null) {
            return null;
        }
        int maxDistinctStringsPerPool = getRuntimeConfig().getMaxDistinctStringsPerPool();
        // A missing index also gets a pool, created on first request with the same size limit, so
        // a caller never gets null for a pooled loader.
        IndexedStringPool globalPool = this.stringPools.computeIfAbsent(
                idx,
                v -> InMemIndexedStringPool.createIndexedPoolWithMaxSize(maxDistinctStringsPerPool)
        );

        // Every call makes a new wrapper, while all wrappers for the same index share one global
        // pool.
        return new LocalIndexedStringPool(globalPool);
    }

    @Override
    public void close() {
        // Closes every split helper array. The string pools are not closed here.
        AutoCloseableHelper.closeAll(this.propSplits);
    }

    private static Int2ObjectMap<IndexedStringPool> createStringPools(RuntimeConfig runtimeConfig, List<GraphPropertyConfig> props) {
        // Any strategy other than INDEXED returns null, which turns pooling off for the whole
        // reader.
        if (runtimeConfig.getStringPoolingStrategy() != StringPoolingStrategy.INDEXED) {
            return null;
        }
        else {
            Int2ObjectMap<IndexedStringPool> map = new Int2ObjectOpenHashMap<>();
            int numProps = props.size();
            int maxDistinctStringsPerPool = runtimeConfig.getMaxDistinctStringsPerPool();

            // For example, properties typed INTEGER, STRING, DOUBLE, STRING get pools under keys 1
            // and 3 only, each capped at maxDistinctStringsPerPool.
            for(int i = 0; i < numProps; ++i) {
                if (props.get(i).getType() == PropertyType.STRING) {
                    map.put(i, InMemIndexedStringPool.createIndexedPoolWithMaxSize(maxDistinctStringsPerPool));
                }
            }

            return map;
        }
    }

}
