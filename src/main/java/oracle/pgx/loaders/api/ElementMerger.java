/*
 * Merges per-split property values into full-size properties, placing each value at an element id
 * chosen by the subclass. Copying starts at getInitialElementId, advances an index by
 * getPropertyMergerIncrement for each value, and getElementId maps that index to the destination
 * slot. mergeProperties allocates each configured property by type and dimension, copies every
 * split in array order, puts the result into the map and checks that all properties have the same
 * number of values. mergeSingleScalarProperty does the same for one scalar property that is
 * returned to the caller instead of being stored.
 */
package oracle.pgx.loaders.api;

import java.util.List;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.Validations;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ElementMerger {

    protected static final Logger LOG = LoggerFactory.getLogger(ElementMerger.class);

    protected final ParallelElementReader parallelElementReader;
    protected final GraphConfig graphConfig;
    protected final DataStructureFactory dataStructureFactory;

    public ElementMerger(
            ParallelElementReader parallelElementReader,
            DataStructureFactory dataStructureFactory,
            GraphConfig graphConfig
    ) {
        this.parallelElementReader = parallelElementReader;
        this.dataStructureFactory = dataStructureFactory;
        this.graphConfig = graphConfig;
    }

    public abstract void merge(TaskContext origin, List<GraphBuilderListener> listeners, PropertyMap properties)
            throws InterruptedException, LoaderException;

    /**
     * Together these define placement: with initial 0, increment 1 and an identity mapping, values
     * land at 0,1,2 and so on across all splits.
     */
    protected abstract long getInitialElementId();

    protected abstract long getElementId(long index);

    protected abstract long getPropertyMergerIncrement();

    protected long mergeProperties(TaskContext origin, PropertyMap properties,
                                   List<GraphPropertyConfig> propertyConfigs,
                                   long numElements,
                                   PropReadHelper[][] propertyHelpersSplits)
            throws InterruptedException, LoaderException {
        // Zero means no reference count yet; the first property with values sets it.
        long propertyValuesCount = 0;
        for (int propertyIndex = 0; propertyIndex < propertyConfigs.size(); ++propertyIndex) {
            AbstractLoader.checkCancelled(origin);
            final String propName = propertyConfigs.get(propertyIndex).getName();
            final GmProperty<?> property = allocateProperty(propertyConfigs, numElements, propertyHelpersSplits, propertyIndex);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Merging property {}", propName);
            }
            long currentPropertyValuesCount = mergeProperty(propertyHelpersSplits,
                    property,
                    propertyIndex);
            // A zero count is treated as unset, so counts [0,5] take 5 as the reference at the
            // second property instead of comparing it against 0.
            if (propertyValuesCount == 0) {
                propertyValuesCount = currentPropertyValuesCount;
            }
            // Each property's value count is compared against the reference so that all properties
            // cover the same elements.
            Validations.assertEquals(propertyValuesCount, currentPropertyValuesCount, "property values");
            // Stored only after its values are copied, so the map receives filled properties.
            properties.put(propName, property);
        }
        // Returns 0 when no properties are configured.
        return propertyValuesCount;
    }

    protected long mergeProperty(PropReadHelper[][] propertyHelpersSplits,
                                 GmProperty<?> property,
                                 int propertyIndex) {
        long propertyValuesCount = 0;
        // The index carries on across splits, so values from later splits continue after earlier
        // ones instead of restarting.
        long index = getInitialElementId();

        for (PropReadHelper[] propertyHelpers : propertyHelpersSplits) {
            final PropReadHelper propertyHelper = propertyHelpers[propertyIndex];

            // The split's size is counted before copying, and the loop copies exactly that many
            // values.
            propertyValuesCount += propertyHelper.size();

            propertyHelper.prepareCopy(property);

            for (long i = 0; i < propertyHelper.size(); i++) {
                long elementId = getElementId(index);
                index += getPropertyMergerIncrement();
                propertyHelper.copyNextElement(elementId);
            }
            // Each helper is closed once its split has been copied.
            propertyHelper.close();
        }

        return propertyValuesCount;
    }

    /**
     * Allocates a scalar property sized to numElements and fills it like mergeProperty; it is not
     * added to any property map.
     */
    protected GmProperty<?> mergeSingleScalarProperty(final PropertyType propertyType,
                                            final long numElements,
                                            final PropReadHelper[][] propertyHelpersSplits,
                                            final int propertyIndex) {
        GmProperty<?> property = LoaderUtils.allocateScalarPropertyForSize(dataStructureFactory, propertyType, numElements,
                propertyHelpersSplits, propertyIndex);

        mergeProperty(propertyHelpersSplits,
                property,
                propertyIndex);
        return property;
    }

    /**
     * Type and dimension come from the config entry at propertyIndex, which must match the helper
     * index in each split.
     */
    private GmProperty<?> allocateProperty(List<GraphPropertyConfig> propertyConfigs,
                                                      long numElements,
                                                      PropReadHelper[][] propertyHelpersSplits,
                                                      int propertyIndex) throws LoaderException {
        final GraphPropertyConfig propertyConfig = propertyConfigs.get(propertyIndex);
        final PropertyType type = propertyConfig.getType();
        final int dimension = propertyConfig.getDimension();
        String name = propertyConfig.getName();
        LOG.debug("Allocate property {} of type {}", name, type);
        return LoaderUtils.allocatePropertyForSize(dataStructureFactory, type, dimension, numElements,
                propertyHelpersSplits, propertyIndex);
    }



}
