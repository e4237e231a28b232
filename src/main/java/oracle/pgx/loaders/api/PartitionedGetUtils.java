/*
 * Builds the property reader helpers, and their error-handling settings, that loading uses to
 * parse property columns. The two public fillPropReadHelpers overloads take the property list
 * either from a graph config (vertex or edge side) or from a single table config. Each creates one
 * PropReadHelperBuilder and hands off to a private loop that resets and reconfigures that builder
 * for every index. Single extra readers are placed at a given slot by separate methods, including
 * one that turns a property value into vertex labels. The helper and error-config arrays must
 * already be sized to the property count, which createErrorHandlingConfigs can provide for the
 * latter.
 */
package oracle.pgx.loaders.api;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.text.DateFormat;
import java.util.List;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.CommonLoadableConfig;
import oracle.pgx.config.Format;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphErrorHandlingConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.config.GraphTableConfig;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.PgxObjectParser.ErrorHandlingConfig;
import oracle.pgx.runtime.string.IndexedStringPool;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PartitionedGetUtils {

    private static final Logger LOG = LoggerFactory.getLogger(PartitionedGetUtils.class);

    private PartitionedGetUtils() {
    }

    /**
     * Picks the vertex or edge property list from the graph config according to vertexProps. The
     * graph config itself is passed to the builder and to the loop as the source of shared loading
     * settings.
     */
    public static void fillPropReadHelpers(PropReadHelper[] propReadHelpers,
            ErrorHandlingConfig[] errorHandlingConfigs,
            Int2ObjectMap<IndexedStringPool> globalStringPools,
            boolean vertexProps,
            GraphConfig graphConfig,
            DataStructureFactory dataStructureFactory) throws LoaderException {
        List<GraphPropertyConfig> propConfigs;
        if (vertexProps) {
            propConfigs = graphConfig.getVertexProps();
        } else {
            propConfigs = graphConfig.getEdgeProps();
        }

        // One builder is reused for every property; the private loop resets it before each use.
        PropReadHelperBuilder builder = new PropReadHelperBuilder(dataStructureFactory, graphConfig);

        fillPropReadHelpers(propReadHelpers, errorHandlingConfigs, globalStringPools, propConfigs, builder, graphConfig);
    }

    public static void fillPropReadHelpers(PropReadHelper[] propReadHelpers,
            ErrorHandlingConfig[] errorHandlingConfigs,
            Int2ObjectMap<IndexedStringPool> globalStringPools,
            GraphTableConfig tableConfig,
            DataStructureFactory dataStructureFactory) throws LoaderException {
        PropReadHelperBuilder builder = new PropReadHelperBuilder(dataStructureFactory, tableConfig);
        fillPropReadHelpers(propReadHelpers, errorHandlingConfigs, globalStringPools, tableConfig.getProps(), builder,
                tableConfig);
    }

    /**
     * Index i ties three things together: the i-th property config, errorHandlingConfigs[i] and
     * propReadHelpers[i]. Both arrays need at least propConfigs.size() slots or the loop throws
     * ArrayIndexOutOfBoundsException. An empty property list leaves both arrays untouched.
     */
    private static void fillPropReadHelpers(PropReadHelper[] propReadHelpers,
            ErrorHandlingConfig[] errorHandlingConfigs,
            Int2ObjectMap<IndexedStringPool> globalStringPools,
            List<GraphPropertyConfig> propConfigs,
            PropReadHelperBuilder builder,
            CommonLoadableConfig loadableConfig) throws LoaderException {
        LOG.debug("Filling {} property read helpers", propConfigs.size());
        for (int i = 0; i < propConfigs.size(); ++i) {
            // Clears settings left over from the previous property so they do not carry into the
            // next helper.
            builder.reset();
            builder.setFrom(loadableConfig, propConfigs.get(i)).setErrorHandlingConfig(errorHandlingConfigs[i]);
            // A null map attaches no global string pool; otherwise the builder receives the map
            // together with the property index i.
            if (globalStringPools != null) {
                builder.setGlobalStringPool(globalStringPools, i);
            }
            propReadHelpers[i] = builder.build();
        }
    }

    /**
     * Creates a helper for a property that has no entry in the config list and stores it at index.
     * The builder is configured field by field from the arguments rather than from a property
     * config. Error handling follows the same format-dependent choice as
     * createErrorHandlingConfigs.
     */
    public static void setupExtraPropReader(PropReadHelper[] propReadHelpers, int index, PropertyType propertyType,
            String propertyName, Object defaultValue, GraphErrorHandlingConfig graphErrorHandlingConfig,
            Format format, IdType vertexKeyType, DateFormat dateFormat, IndexedStringPool stringPool,
            DataStructureFactory dataStructureFactory)
            throws LoaderException {
        boolean supportsPropertyConversion = format.supportsPropertyConversion();
        ErrorHandlingConfig errorHandlingConfig = createErrorHandlingConfig(graphErrorHandlingConfig,
                supportsPropertyConversion);
        propReadHelpers[index] = new PropReadHelperBuilder(dataStructureFactory, vertexKeyType, dateFormat)
                .setPropertyType(propertyType)
                .setPropertyName(propertyName)
                .setDefaultValue(defaultValue)
                .setErrorHandlingConfig(errorHandlingConfig)
                .setGlobalStringPool(stringPool)
                .build();
    }

    /**
     * Stores at index a reader that turns one property value into vertex labels. Its error
     * handling is chosen by the format, as for ordinary properties.
     */
    public static void setupPropAsLabelsReader(DataStructureFactory dataStructureFactory,
            PropReadHelper[] propReadHelpers, int index, GraphErrorHandlingConfig graphErrorHandlingConfig,
            Format format, IndexedStringPool stringPool, String delimiter)
            throws LoaderException {
        boolean supportsPropertyConversion = format.supportsPropertyConversion();
        ErrorHandlingConfig errorHandlingConfig = createErrorHandlingConfig(graphErrorHandlingConfig,
                supportsPropertyConversion);
        propReadHelpers[index] = createPropAsLabelsReader(dataStructureFactory, delimiter, errorHandlingConfig,
                stringPool);
    }

    /**
     * With no delimiter the simple variant is used and is given the pool, even when the pool is
     * null. With a delimiter, a null pool selects the reader that keeps String sets, and a
     * non-null pool selects the indexed reader that keeps pool ids per element.
     */
    private static PropReadHelper createPropAsLabelsReader(DataStructureFactory dataStructureFactory, String delimiter,
            ErrorHandlingConfig errorHandlingConfig, IndexedStringPool stringPool) {
        PropReadHelper propAsLabelsReader;
        if (delimiter == null) {
            propAsLabelsReader = new PropAsVertexLabelsReadHelperSimple(dataStructureFactory,
                    errorHandlingConfig, stringPool);
        } else {
            if (stringPool == null) {
                propAsLabelsReader = new PropAsVertexLabelsReadHelper(errorHandlingConfig, delimiter);
            } else {
                propAsLabelsReader = new PropAsVertexLabelsReadHelperIndexed(errorHandlingConfig, delimiter, stringPool);
            }
        }
        return propAsLabelsReader;
    }

    /**
     * Returns numProperties configs, each created separately from the same inputs; the format is
     * queried once, outside the loop. When numProperties is zero the result is an empty array.
     */
    public static ErrorHandlingConfig[] createErrorHandlingConfigs(GraphErrorHandlingConfig graphErrorHandlingConfig,
            Format format, int numProperties) {
        ErrorHandlingConfig[] result = new ErrorHandlingConfig[numProperties];
        boolean supportsPropertyConversion = format.supportsPropertyConversion();
        for (int i = 0; i < numProperties; ++i) {
            result[i] = createErrorHandlingConfig(graphErrorHandlingConfig, supportsPropertyConversion);
        }
        return result;
    }

    /**
     * Formats that support property conversion get the normal graph error handling; all others get
     * the silent variant built from the same graph config.
     */
    private static ErrorHandlingConfig createErrorHandlingConfig(
        GraphErrorHandlingConfig graphErrorHandlingConfig,
        boolean supportsPropertyConversion) {
        ErrorHandlingConfig errorHandlingConfig;
        if (supportsPropertyConversion) {
            errorHandlingConfig = ErrorHandlingConfig.createGraphErrorHandlingConfig(graphErrorHandlingConfig);
        } else {
            errorHandlingConfig = ErrorHandlingConfig.createSilentGraphErrorHandlingConfig(graphErrorHandlingConfig);
        }
        return errorHandlingConfig;
    }
}
