/*
 * Merges property data that reader tasks collected per partition into a single property per
 * configured column. The constructor takes its collaborators from the loading context and sizes a
 * PropertyMap to the configured property count. Subclasses decide where the running element index
 * starts, how that index maps to an element id, and how far it steps. mergeProperties handles the
 * configured properties in order: it allocates each one for the total element count, copies every
 * partition's values into it, and stores it under its configured name.
 */
package oracle.pgx.loaders.api.heterogeneous;

import java.util.List;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.config.GraphTableConfig;
import oracle.pgx.loaders.api.AbstractLoader;
import oracle.pgx.loaders.api.LoaderUtils;
import oracle.pgx.loaders.api.PropReadHelper;
import oracle.pgx.loaders.api.TableLoadingContext;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class EntityTableMerger {

    protected static final Logger LOG = LoggerFactory.getLogger(EntityTableMerger.class);

    protected final TableLoadingContext tableLoadingContext;

    protected final DataStructureFactory dataStructureFactory;

    protected final GraphTableConfig tableConfig;

    protected final TaskContext origin;

    protected final List<GraphBuilderListener> listeners;

    /**
     * Filled by mergeProperties and keyed by property name, so a repeated name replaces the
     * earlier entry.
     */
    protected final PropertyMap properties;

    protected final List<GraphPropertyConfig> propertyConfigs;

    protected final String tableLabel;

    public EntityTableMerger(TableLoadingContext tableLoadingContext) {
        this.tableLoadingContext = tableLoadingContext;
        this.dataStructureFactory = tableLoadingContext.getDataStructureFactory();
        this.tableConfig = tableLoadingContext.getTableConfig();
        this.origin = tableLoadingContext.getTaskContext();
        this.listeners = tableLoadingContext.getListeners();

        propertyConfigs = tableConfig.getProps();
        properties = new PropertyMap(propertyConfigs.size());

        tableLabel = tableConfig.getName();
    }

    /**
     * Start value of the running index in mergeProperty.
     */
    protected abstract long getInitialElementId();

    /**
     * Maps the running index to the id of the element that receives the next copied value.
     */
    protected abstract long getElementId(long index);

    /**
     * Amount added to the running index after each copied value.
     */
    protected abstract long getPropertyMergerIncrement();

    /**
     * The position ip indexes both propertyConfigs and the inner arrays of propHelpersSplits, so
     * each partition's helpers must follow configuration order. Cancellation is checked once per
     * property, so a cancel takes effect between properties and not during a copy.
     */
    protected void mergeProperties(long numElements, PropReadHelper[][] propHelpersSplits)
            throws InterruptedException, LoaderException {
        for (int ip = 0; ip < propertyConfigs.size(); ++ip) {
            AbstractLoader.checkCancelled(origin);
            GmProperty<?> property = allocateProperty(numElements, propHelpersSplits, ip);
            String propertyName = propertyConfigs.get(ip).getName();
            LOG.debug("Merging property {}", propertyName);
            mergeProperty(propHelpersSplits, property, ip);
            properties.put(propertyName, property);
        }
    }

    /**
     * The counter runs across all partitions without resetting, so the order of propHelpersSplits
     * decides placement. For example, with start 0 and step 1, partitions of sizes 3 and 2 write
     * to getElementId(0..2) and then getElementId(3..4). Each helper is closed right after its
     * rows are copied.
     */
    protected void mergeProperty(PropReadHelper[][] propHelpersSplits, GmProperty<?> property, int ip) {
        long v = getInitialElementId();
        for (PropReadHelper[] propHelper : propHelpersSplits) {
            PropReadHelper propReadHelper = propHelper[ip];
            propReadHelper.prepareCopy(property);
            for (long h = 0; h < propReadHelper.size(); ++h) {
                long vId = getElementId(v);
                v += getPropertyMergerIncrement();
                propReadHelper.copyNextElement(vId);
            }
            propReadHelper.close();
        }
    }

    /**
     * Takes the scalar type from the caller instead of the configuration. It does not store the
     * result in the properties map, so the caller has to keep it.
     */
    protected GmProperty<?> mergeSingleScalarProperty(PropertyType type, long numElements,
            PropReadHelper[][] propHelpersSplits, int ip) {
        GmProperty<?> property =
                LoaderUtils.allocateScalarPropertyForSize(dataStructureFactory, type, numElements, propHelpersSplits, ip);
        mergeProperty(propHelpersSplits, property, ip);
        return property;
    }

    private GmProperty<?> allocateProperty(long numElements, PropReadHelper[][] propHelpersSplits, int ip)
            throws LoaderException {
        // create property for each number of vertices/edges
        GraphPropertyConfig propConfig = propertyConfigs.get(ip);
        PropertyType type = propConfig.getType();
        int dim = propConfig.getDimension();
        String name = propConfig.getName();
        LOG.debug("Allocate property {} of type {}", name, type);
        return LoaderUtils.allocatePropertyForSize(dataStructureFactory, type, dim, numElements, propHelpersSplits, ip);
    }

}
