/*
 * Gathers the settings for one PropReadHelper and hands them all to
 * PropReadHelper.createPropReader in build. The data structure factory, vertex key type and date
 * format are fixed per builder and come from a graph or table config. The per-property fields are
 * filled by setFrom or the individual setters, and reset clears them so one builder can serve many
 * properties. The property type must be set first, because setGlobalStringPool and
 * setDefaultValue(Object) both check it.
 */
package oracle.pgx.loaders.api;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.text.DateFormat;
import java.time.format.DateTimeFormatter;
import java.util.List;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.Constants;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.UnboxedDefaultValue;
import oracle.pgx.config.CommonLoadableConfig;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphFormatConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.config.GraphTableConfig;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.PgxObjectParser;
import oracle.pgx.runtime.string.IndexedStringPool;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public final class PropReadHelperBuilder {

  private final DataStructureFactory dataStructureFactory;
  private final IdType vertexKeyType;
  private final DateFormat dateFormat;
  private PropertyType propertyType;
  /**
   * Zero builds a scalar reader, a positive value builds a vector reader, and a negative value
   * makes build throw. reset does not clear it.
   */
  private int dimension;
  private String propertyName;
  private UnboxedDefaultValue defaultValue;
  private PgxObjectParser.ErrorHandlingConfig errorHandlingConfig;
  private List<DateTimeFormatter> dateFormats;
  private IndexedStringPool globalStringPool;
  /**
   * reset does not restore this field, so a delimiter set for one property carries over to the
   * next until it is replaced.
   */
  private Character vectorComponentDelimiter = Constants.DEFAULT_VECTOR_COMPONENTS_DELIMITER;

  public PropReadHelperBuilder(DataStructureFactory dataStructureFactory, GraphConfig graphConfig) {
    this(dataStructureFactory, graphConfig.getVertexIdType(), graphConfig.createDateFormat());
  }

  public PropReadHelperBuilder(DataStructureFactory dataStructureFactory, GraphTableConfig tableConfig) {
    this(dataStructureFactory, tableConfig.getIdType(), tableConfig.createDateFormat());
  }

  PropReadHelperBuilder(DataStructureFactory dataStructureFactory, IdType vertexKeyType, DateFormat dateFormat) {
    this.dataStructureFactory = dataStructureFactory;
    this.vertexKeyType = vertexKeyType;
    this.dateFormat = dateFormat;
  }

  /**
   * Only these fields are cleared. dimension and vectorComponentDelimiter keep their last values.
   */
  public PropReadHelperBuilder reset() {
    propertyType = null;
    propertyName = null;
    defaultValue = null;
    errorHandlingConfig = null;
    dateFormats = null;
    globalStringPool = null;
    return this;
  }

  /**
   * The property config is applied first, because the fallback below needs the propertyType it
   * sets. A temporal property that lists no formats of its own then gets the loadable's default
   * formats.
   */
  public PropReadHelperBuilder setFrom(CommonLoadableConfig loadable, GraphPropertyConfig property) {
    setFrom(property);
    setVectorComponentDelimiter(loadable.getVectorComponentDelimiter());
    if (propertyType.isTemporalType() && property.getFormat().size() == 0) {
      dateFormats = GraphFormatConfig.getDefaultFormats(loadable, propertyType);
    }
    return this;
  }

  /**
   * The raw default is converted using the builder's vertex key type. A non-temporal type drops
   * stale formats. A temporal type without its own formats leaves dateFormats unchanged here, and
   * the public setFrom then replaces it.
   */
  private void setFrom(GraphPropertyConfig property) {
    propertyType = property.getType();
    setDimension(property.getDimension());
    propertyName = property.getName();
    this.defaultValue = new UnboxedDefaultValue(propertyType, vertexKeyType, property.getParsedDefaultValue());
    if (!propertyType.isTemporalType()) {
      dateFormats = null;
    } else if (property.getFormat().size() != 0) {
      dateFormats = GraphFormatConfig.getFormats(property);
    }
  }

  public PropReadHelperBuilder setErrorHandlingConfig(PgxObjectParser.ErrorHandlingConfig errorHandlingConfig) {
    this.errorHandlingConfig = errorHandlingConfig;
    return this;
  }


  /**
   * Sets the global string pool to use for the property identified by propertyName.
   * @param globalStringPool global string pool
   * @return this builder
   */
  public PropReadHelperBuilder setGlobalStringPool(IndexedStringPool globalStringPool) {
    // Throws only when a non-null pool is given for a known type other than STRING or
    // RO_STRING_SET. A null pool always passes, and so does any pool while propertyType is still
    // unset.
    if (globalStringPool != null && propertyType != null && propertyType != PropertyType.STRING &&
        propertyType != PropertyType.RO_STRING_SET) {
      throw new IllegalStateException(ErrorMessages.getMessage("CANNOT_SET_GLOBAL_POOL_FOR_NON_STRING_PROPERTIES"));
    }
    this.globalStringPool = globalStringPool;
    return this;
  }

  /**
   * Sets the global string pool to use for the given property id. The global string pool is only set if the current
   * property type is a string property.
   *
   * @param globalStringPools map from property id to globalStringPool
   * @return this builder
   */
  public PropReadHelperBuilder setGlobalStringPool(Int2ObjectMap<IndexedStringPool> globalStringPools, int propertyId) {
    // Unlike the single-pool setter, only STRING takes a pool here. With a null pool, build
    // creates a string reader that keeps its values on the heap.
    if (propertyType == PropertyType.STRING) {
      this.globalStringPool = globalStringPools.get(propertyId);
    } else {
      // treat all non-string properties as being associated to no global pool
      this.globalStringPool = null;
    }
    return this;
  }

  public PropReadHelperBuilder setPropertyType(PropertyType type) {
    this.propertyType = type;
    return this;
  }

  public PropReadHelperBuilder setDimension(int dimension) {
    this.dimension = dimension;
    return this;
  }

  public PropReadHelperBuilder setVectorComponentDelimiter(Character delimiter) {
    this.vectorComponentDelimiter = delimiter;
    return this;
  }

  public PropReadHelperBuilder setPropertyName(String propertyName) {
    this.propertyName = propertyName;
    return this;
  }

  public PropReadHelperBuilder setDefaultValue(UnboxedDefaultValue defaultValue) {
    this.defaultValue = defaultValue;
    return this;
  }


  public PropReadHelperBuilder setDefaultValue(Object defaultValue) {
    // The type must already be known, because the raw object is converted into an unboxed default
    // for that type and for the vertex key type.
    ErrorMessages.requireNonNull(propertyType, "propertyType");
    this.defaultValue = new UnboxedDefaultValue(propertyType, vertexKeyType, defaultValue);
    return this;
  }

  public PropReadHelperBuilder setDateFormats(List<DateTimeFormatter> dateFormats) {
    this.dateFormats = dateFormats;
    return this;
  }

  public PropReadHelper build() throws LoaderException {
    // For a VERTEX property the reader is chosen by vertexKeyType rather than by the property
    // type. A positive dimension switches to a vector reader.
    return PropReadHelper.createPropReader(propertyType, dimension, propertyName, defaultValue, vertexKeyType,
                                           errorHandlingConfig, dateFormat, dateFormats, globalStringPool, vectorComponentDelimiter,
                                           dataStructureFactory);
  }

}
