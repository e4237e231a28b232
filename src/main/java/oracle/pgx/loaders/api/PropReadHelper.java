package oracle.pgx.loaders.api;

import java.text.DateFormat;
import java.time.format.DateTimeFormatter;
import java.util.List;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.common.util.UnboxedDefaultValue;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.PgxObjectParser;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.string.IndexedStringPool;
import oracle.pgx.runtime.string.LocalIndexedStringPool;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Buffers the values of one property while a graph is loaded, then copies them into a graph
 * property. Every value row must go through either `addValue` or `addDefault`, so that all readers
 * of one load end with equal `size()` and indices line up.
 */
public abstract class PropReadHelper implements MemoryResource {

  private static final Logger LOG = LoggerFactory.getLogger(PropReadHelper.class);

  private final String propertyName;
  private final PgxObjectParser.ErrorHandlingConfig errorHandlingConfig;
  protected final UnboxedDefaultValue defVal;
  protected final PgxObjectParser objectParser;

  public static PropReadHelper createPropReader(PropertyType propType, int dimension,
                                                String propertyName, UnboxedDefaultValue defVal, IdType vertexKeyType,
                                                PgxObjectParser.ErrorHandlingConfig errorHandlingConfig,
                                                DateFormat dateFormat, List<DateTimeFormatter> formats,
                                                IndexedStringPool globalStringPool,
                                                Character vectorComponentDelimiter, DataStructureFactory dataStructureFactory)
      throws LoaderException {

    // A dimension of 0 means a scalar property, a positive dimension means a vector with that many
    // components, and a negative one is rejected. This check runs before the type dispatch, so a
    // vector of any type other than DOUBLE, FLOAT, INTEGER or LONG, VERTEX included, fails with
    // INVALID_VECTOR_TYPE.
    if (dimension < 0) {
      throw new LoaderException(ErrorMessages.getMessage("INVALID_VECTOR_DIMENSION"));
    } else if (dimension > 0) {
      return createVectorPropReader(propType, dimension, propertyName, defVal, vectorComponentDelimiter,
                                    errorHandlingConfig, dataStructureFactory);
    }

    // A VERTEX property holds vertex keys, so its reader is chosen by `vertexKeyType`, not by
    // `propType`. A null `vertexKeyType` throws a `NullPointerException` in the switch.
    if (propType == PropertyType.VERTEX) {
      // use the graph's vertex key type for the vertex type prop reader
      switch (vertexKeyType) {
        case INTEGER:
          return new PropReadHelperInteger(propertyName, defVal, errorHandlingConfig, dataStructureFactory);
        case LONG:
          return new PropReadHelperLong(propertyName, defVal, errorHandlingConfig, dataStructureFactory);
        case STRING:
          return getPropReadHelperString(propertyName, defVal, errorHandlingConfig, globalStringPool, dataStructureFactory);
        default:
          throw new UnsupportedOperationException(ErrorMessages.getMessage("UNSUPPORTED_NODE_KEY_TYPE", vertexKeyType));
      }
    } else {
      return createPropReader(propType, propertyName, defVal, errorHandlingConfig, dateFormat, formats, globalStringPool,
                              dataStructureFactory);
    }
  }

  private static PropReadHelper createPropReader(PropertyType propType, String propertyName,
                                                 UnboxedDefaultValue defVal, PgxObjectParser.ErrorHandlingConfig errorHandlingConfig,
                                                 DateFormat dateFormat, List<DateTimeFormatter> formats,
                                                 IndexedStringPool globalStringPool, DataStructureFactory dataStructureFactory)
      throws LoaderException {

    switch (propType) {
      case BOOLEAN:
        return new PropReadHelperBoolean(propertyName, defVal, errorHandlingConfig, dataStructureFactory);

      case DATE:
        return new PropReadHelperDate(propertyName, defVal, errorHandlingConfig, dateFormat, dataStructureFactory);

      case LOCAL_DATE:
        return new PropReadHelperLocalDate(propertyName, defVal, errorHandlingConfig, formats, dataStructureFactory);

      case TIME:
        return new PropReadHelperTime(propertyName, defVal, errorHandlingConfig, formats, dataStructureFactory);

      case TIMESTAMP:
        return new PropReadHelperTimestamp(propertyName, defVal, errorHandlingConfig, formats, dataStructureFactory);

      case TIME_WITH_TIMEZONE:
        return new PropReadHelperTimeWithTimezone(propertyName, defVal, errorHandlingConfig, formats, dataStructureFactory);

      case TIMESTAMP_WITH_TIMEZONE:
        return new PropReadHelperTimestampWithTimezone(propertyName, defVal, errorHandlingConfig, formats, dataStructureFactory);

      case POINT2D:
        return new PropReadHelperPoint2D(propertyName, defVal, errorHandlingConfig, dataStructureFactory);

      case DOUBLE:
        return new PropReadHelperDouble(propertyName, defVal, errorHandlingConfig, dataStructureFactory);

      case FLOAT:
        return new PropReadHelperFloat(propertyName, defVal, errorHandlingConfig, dataStructureFactory);

      case INTEGER:
        return new PropReadHelperInteger(propertyName, defVal, errorHandlingConfig, dataStructureFactory);

      // Edge references are stored as long values, the same as LONG.
      case EDGE:
      case LONG:
        return new PropReadHelperLong(propertyName, defVal, errorHandlingConfig, dataStructureFactory);

      case STRING:
        return getPropReadHelperString(propertyName, defVal, errorHandlingConfig, globalStringPool, dataStructureFactory);

      // String sets use neither the global string pool nor the data structure factory.
      case RO_STRING_SET:
        return new PropReadHelperStringSet(propertyName, defVal, errorHandlingConfig);

      // VERTEX never reaches this switch because it is handled above. Any type not listed here
      // fails with UNSUPPORTED_PROPERTY_TYPE.
      default:
        throw new LoaderException(ErrorMessages.getMessage("UNSUPPORTED_PROPERTY_TYPE", propType.toString()));
    }
  }

  private static PropReadHelper createVectorPropReader(PropertyType propType, int dimension,
                                                       String propertyName, UnboxedDefaultValue defVal, Character vectorComponentDelimiter,
                                                       PgxObjectParser.ErrorHandlingConfig errorHandlingConfig, DataStructureFactory dataStructureFactory) throws
                                                                                                                                           LoaderException {
    switch (propType) {
      case DOUBLE:
        return new VectorPropReadHelperDouble(dimension, propertyName, defVal, vectorComponentDelimiter, errorHandlingConfig, dataStructureFactory);

      case FLOAT:
        return new VectorPropReadHelperFloat(dimension, propertyName, defVal, vectorComponentDelimiter, errorHandlingConfig, dataStructureFactory);

      case INTEGER:
        return new VectorPropReadHelperInteger(dimension, propertyName, defVal, vectorComponentDelimiter, errorHandlingConfig, dataStructureFactory);

      case LONG:
        return new VectorPropReadHelperLong(dimension, propertyName, defVal, vectorComponentDelimiter, errorHandlingConfig, dataStructureFactory);

      default:
        throw new LoaderException(ErrorMessages.getMessage("INVALID_VECTOR_TYPE", propType.toString()));
    }
  }

  private static PropReadHelper getPropReadHelperString(String propertyName, UnboxedDefaultValue defVal,
                                                        PgxObjectParser.ErrorHandlingConfig errorHandlingConfig, IndexedStringPool globalStringPool,
                                                        DataStructureFactory dataStructureFactory) {
    // Without a global pool, strings are kept on heap. With one, each reader gets its own local
    // pool layered on the shared global pool.
    if (globalStringPool == null) {
      return new PropReadHelperOnHeapString(propertyName, defVal, errorHandlingConfig);
    } else {
      LocalIndexedStringPool localStringPool = new LocalIndexedStringPool(globalStringPool);
      return new PropReadHelperIndexPooledString(propertyName, defVal, errorHandlingConfig, localStringPool, dataStructureFactory);
    }
  }

  /**
   * -1 stands in for an unknown line number in parse errors.
   */
  public void addValue(Object obj) throws LoaderException {
    addValue(obj, -1);
  }

  /**
   * Add a value for this property. Unless a type mismatch occurs, this should always succeed.
   *
   * @param obj
   *      value object from the parser
   * @param lineNumber
   *      current line number
   *
   * @throws LoaderException
   *      if the line could not be parsed
   */
  public abstract void addValue(Object obj, long lineNumber) throws LoaderException;

  /**
   * Add the default value for this property. Together with addValue, this must ensure that readers will always have
   * the same size after reading.
   */
  public abstract void addDefault();

  /**
   * @return
   *      number of added values in this reader. Must be equal over all readers at the end of reading.
   */
  public abstract long size();

  /**
   * Prepare for copying.
   * @param destination the property to copy into
   */
  public abstract void prepareCopy(GmProperty<?> destination);

  /**
   * Copy the value for srcIdx into destIdx in the destination property.
   * This method can only be called if prepareCopy has been called before.
   *
   * @param srcIdx
   *      index into this property value list
   * @param destIdx
   *      index into destination array
   */
  public abstract void copyElement(long srcIdx, long destIdx);

  /**
   * Copy a value for the next index in the ids array
   * This method can only be called if prepareCopy has been called before, so it enforces copying in order.
   *
   * @param destIdx
   *      index into the destination property
   */
  public abstract void copyNextElement(long destIdx);

  /**
   * Returns the value to use for obj, substituting the default value for null where applicable.
   * @param obj the potentially null, unboxed, value
   * @return the boxed value
   */
  public abstract Object getValueFor(Object obj) throws LoaderException;

  /**
   * Each reader owns a parser bound to its name, default and error handling. Subclasses may
   * configure it further, such as the date format, before any value is added.
   */
  PropReadHelper(String propertyName, UnboxedDefaultValue defVal, PgxObjectParser.ErrorHandlingConfig errorHandlingConfig) {
    this.propertyName = propertyName;
    this.defVal = defVal;
    this.errorHandlingConfig = errorHandlingConfig;
    this.objectParser = new PgxObjectParser(propertyName, defVal, errorHandlingConfig);
  }

}
