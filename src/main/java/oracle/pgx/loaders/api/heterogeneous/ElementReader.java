/*
 * Base for the table readers, holding the settings every subclass needs: table config, loading
 * context, data-structure factory, property count, string pooling strategy and the size cap for
 * each string pool. Subclasses supply initialization, split setup, pool setup and the label index
 * wiring for read tasks. The shared helpers create one indexed string pool per STRING property,
 * optionally one more pool for labels, and the per-partition arrays of property read helpers.
 * close releases every partition's helper array.
 */
package oracle.pgx.loaders.api.heterogeneous;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.List;
import java.util.function.IntSupplier;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.config.GraphTableConfig;
import oracle.pgx.config.StringPoolingStrategy;
import oracle.pgx.loaders.api.AbstractElementReader;
import oracle.pgx.loaders.api.ElementReaderTask;
import oracle.pgx.loaders.api.PartitionedGetUtils;
import oracle.pgx.loaders.api.PropReadHelper;
import oracle.pgx.loaders.api.TableLoadingContext;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.PgxObjectParser;
import oracle.pgx.runtime.string.InMemIndexedStringPool;
import oracle.pgx.runtime.string.IndexedStringPool;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ElementReader extends AbstractElementReader implements AutoCloseable {
    protected static final Logger LOG = LoggerFactory.getLogger(ElementReader.class);

    private final int maxDistinctStringsPerPool;

    protected final GraphTableConfig tableConfig;

    protected final TableLoadingContext tableLoadingContext;

    protected final DataStructureFactory dataStructureFactory;

    protected final int numProperties;

    protected final StringPoolingStrategy poolingStrategy;

    /**
     * Maps a property column index to its string pool; stays null when no indexed pools are built.
     */
    protected Int2ObjectMap<IndexedStringPool> stringPools;

    protected PropReadHelper[][] propHelpersSplits;
    protected int numPartitions;

    ElementReader(TableLoadingContext tableLoadingContext) {
        super(tableLoadingContext.getTableConfig().getErrorHandling());
        this.tableConfig = tableLoadingContext.getTableConfig();
        this.tableLoadingContext = tableLoadingContext;
        this.dataStructureFactory = tableLoadingContext.getDataStructureFactory();
        this.numProperties = tableConfig.numProperties();
        this.maxDistinctStringsPerPool = tableLoadingContext.getRuntimeConfig().getMaxDistinctStringsPerPool();
        this.poolingStrategy = tableLoadingContext.getRuntimeConfig().getStringPoolingStrategy();
    }

    public PropReadHelper[][] getPropHelpersSplits() {
        return this.propHelpersSplits;
    }

    protected abstract void initialize() throws LoaderException;

    protected abstract void initializeSplits();

    protected abstract void initializeIndexedPools();

    protected abstract void setLabelPropertyIndex(ElementReaderTask readerTask);

    /**
     * The index supplier is called only when labels are enabled, since a label index getter may
     * assert that the feature is on.
     */
    protected void addLabelPoolIfNecessary(Int2ObjectMap<IndexedStringPool> pool, boolean labelsEnabled,
            IntSupplier indexSupplier) {
        if (labelsEnabled) {
            pool.put(indexSupplier.getAsInt(),
                    InMemIndexedStringPool.createIndexedPoolWithMaxSize(this.maxDistinctStringsPerPool));
        }
    }

    protected Int2ObjectMap<IndexedStringPool> createStringPools(List<GraphPropertyConfig> props) {
        Int2ObjectMap<IndexedStringPool> pool = new Int2ObjectOpenHashMap<>();
        // Pools are keyed by property index 0 to numProperties - 1, one per STRING property, each
        // capped at maxDistinctStringsPerPool distinct strings; props must have at least
        // numProperties entries.
        for (int i = 0; i < this.numProperties; i++) {
            if (props.get(i).getType() == PropertyType.STRING) {
                pool.put(i, InMemIndexedStringPool.createIndexedPoolWithMaxSize(this.maxDistinctStringsPerPool));
            }
        }
        return pool;
    }

    protected void createPropReadHelpers(PropReadHelper[][] propHelpersSplits,
            Int2ObjectMap<IndexedStringPool> stringPools, int numProperties,
            int actualPropCount, int partition, boolean vertexProps) throws LoaderException {
        // Error handling configs cover only the configured properties, while the helper array
        // below may be longer; the extra slots are left for subclasses to set up.
        PgxObjectParser.ErrorHandlingConfig[] errorHandlingConfigs = PartitionedGetUtils.createErrorHandlingConfigs(
                this.tableConfig.getErrorHandling(), this.tableConfig.getFormat(), numProperties);

        // Overwrites any helper array already stored for this partition.
        propHelpersSplits[partition] = new PropReadHelper[actualPropCount];

        PartitionedGetUtils.fillPropReadHelpers(propHelpersSplits[partition], errorHandlingConfigs, stringPools,
                this.tableConfig, this.dataStructureFactory);
    }

    @Override
    public void close() {
        AutoCloseableHelper.closeAll(
                this.propHelpersSplits);
    }
}
