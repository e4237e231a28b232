package oracle.pgx.loaders.api;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.xml.stream.Location;

import oracle.pgx.common.GmParseException;
import oracle.pgx.common.MemoryUnit;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.JavaPropertyFactory;
import oracle.pgx.runtime.property.impl.IndexedPooledStringProperty;
import oracle.pgx.runtime.property.impl.SingleValueStringProperty;
import oracle.pgx.runtime.string.IndexedStringPool;
import oracle.pgx.runtime.string.StringPool;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers shared by loaders: error construction, parallel invocation, property allocation
 * and debug logging of time and memory.
 */
public final class LoaderUtils {
  private static final Logger LOG = LoggerFactory.getLogger(LoaderUtils.class);

  private LoaderUtils() {
  }

  /**
   * The line number and offset come from the parse exception, so the message points into the file
   * that failed.
   */
  public static LoaderException createGraphParsingErrorException(String filename,
      GmParseException e) {
    return new LoaderException(ErrorMessages.getMessage("CANNOT_PARSE_GRAPH_FILE", filename,
        e.getLineNumber(), e.getErrorOffset(), e.getMessage()), e);
  }

  /**
   * The message key is supplied by the caller, and the stream index takes the place of a file
   * name.
   */
  public static LoaderException createSparkParsingErrorException(String message, int stream,
      GmParseException e) {
    return new LoaderException(ErrorMessages.getMessage(message, stream, e.getLineNumber(),
        e.getErrorOffset(), e.getMessage()), e);
  }

  /**
   * Used by the streaming XML reader, whose Location gives line and column directly.
   */
  public static String createGraphMLParsingErrorMessage(String filename, String detail,
      Location loc) {
    return ErrorMessages.getMessage("CANNOT_PARSE_GRAPHML_FILE", filename, loc.getLineNumber(),
        loc.getColumnNumber(), detail);
  }

  public static String createGraphMLParsingErrorMessage(String filename, GmParseException e) {
    return ErrorMessages.getMessage("CANNOT_PARSE_GRAPHML_FILE", filename, e.getLineNumber(),
        e.getErrorOffset(), e.getMessage());
  }

  /**
   * Invokes multiple concurrent tasks in parallel.
   *
   * @param ntasks
   *          the child tasks
   * @throws LoaderException
   *           if one of the child tasks throws an exception.
   */
  public static void batchInvoke(List<? extends Callable<?>> ntasks)
      throws LoaderException {
    try {
      Parallel.executeParallel(ntasks);
    } catch (RuntimeException e) {
      throw new LoaderException(e.getMessage(), e);
    }
  }

  /**
   * Invokes multiple concurrent tasks in parallel.
   *
   * @param ntasks
   *          the child tasks
   * @throws StorerException
   *           if one of the child tasks throws an exception.
   */
  public static void batchInvokeStorer(List<? extends Callable<?>> ntasks)
      throws StorerException {
    try {
      Parallel.executeParallel(ntasks);
    } catch (RuntimeException e) {
      throw new StorerException(e.getMessage(), e);
    }
  }

  private static GmProperty<?> allocateStringPropertyForSizeWithStringPool(
      DataStructureFactory dataStructureFactory, long size, StringPool stringPool) {
    if (stringPool.size() == 1000) {
      return JavaPropertyFactory.allocateStringProperty(dataStructureFactory, size, null, true);
    } else {
      return JavaPropertyFactory.allocateStringProperty(dataStructureFactory, size, stringPool, false);
    }
  }

  /**
   * An indexed pool always yields an indexed pooled property; no other choice is made here.
   */
  private static GmProperty<?> allocateStringPropertyForSizeWithStringPool(
      DataStructureFactory dataStructureFactory, long size, IndexedStringPool stringPool) {
    return new IndexedPooledStringProperty(dataStructureFactory, size, stringPool);
  }

  private static GmProperty<?> allocateStringSetPropertyForSizeWithStringPool(long size,
      PropReadHelper[][] splits, int propertyId, StringPool stringPool) {
    for (int i = 0; i < splits.length; i++) {
      PropReadHelper helper = splits[i][propertyId];
    }
    if (stringPool.size() == 1000) {
      return JavaPropertyFactory.allocateStringSetProperty(size, null, true);
    } else {
      return JavaPropertyFactory.allocateStringSetProperty(size, stringPool, false);
    }
  }

  /**
   * Returns the string pool associated with the property in the split(s).
   * 
   * @param type
   *          property type
   * @param splits
   *          array of splits
   * @param propertyId
   *          property id
   * @return a {@link StringPool}
   */
  private static Optional<StringPool> getStringPool(PropertyType type, PropReadHelper[][] splits,
      int propertyId) {
    switch (type) {
      case STRING:
        return ((PropReadHelperString<StringPool>) splits[0][propertyId]).getStringPool();
      case RO_STRING_SET:
        return ((PooledStringPropReadHelper) splits[0][propertyId]).getStringPool();
      default:
        return Optional.empty();
    }
  }

  /**
   * Allocates a property for a given size.
   */
  public static GmProperty<?> allocatePropertyForSize(DataStructureFactory dataStructureFactory,
      PropertyType type, int dimension, long size, PropReadHelper[][] splits, int propertyId)
      throws LoaderException {
    if (dimension < 0) {
      throw new LoaderException(ErrorMessages.getMessage("INVALID_VECTOR_DIMENSION"));
    } else if (dimension > 0) {
      return allocateVectorPropertyForSize(dataStructureFactory, type, dimension, size);
    } else { // scalar property
      return allocateScalarPropertyForSize(dataStructureFactory, type, size, splits, propertyId);
    }
  }

  /**
   * Allocates a scalar property for a given size.
   */
  public static GmProperty<?> allocateScalarPropertyForSize(DataStructureFactory dataStructureFactory,
      PropertyType type, long size, PropReadHelper[][] splits, int propertyId) {
    if (type != PropertyType.STRING && type != PropertyType.RO_STRING_SET) {
      return JavaPropertyFactory.allocatePropertyForSize(dataStructureFactory, type, size);
    } else {
      return allocateStringProperty(dataStructureFactory, type, size, splits, propertyId);
    }
  }

  /**
   * Allocates a vector property for a given size.
   */
  private static GmProperty<?> allocateVectorPropertyForSize(DataStructureFactory dataStructureFactory,
      PropertyType type, int dimension, long size) {
    return JavaPropertyFactory.allocateVectorPropertyForSize(dataStructureFactory, type, size, dimension);
  }

  /**
   * Allocate a string property
   * <p/>
   * there are four variants:
   * <ul>
   * <li>there's a single value</li>
   * <li>there's an indexed string pool</li>
   * <li>there's a string pool</li>
   * <li>there's no string pool</li>
   * </ul>
   *
   * @param dataStructureFactory
   *          DataStructureFactory
   * @param type
   *          PropertyType
   * @param size
   *          long
   * @param splits
   *          PropReadHelper[][]
   * @param propertyId
   *          int
   * @return GmProperty
   */
  private static GmProperty<?> allocateStringProperty(DataStructureFactory dataStructureFactory,
      PropertyType type, long size, PropReadHelper[][] splits, int propertyId) {
    // if this is a single value property, create a single value string property
    // a property has a single value if every single value is either empty or contains the same value
    if (type == PropertyType.STRING) {
      // The single value shortcut applies to STRING only; string sets never take it.
      Optional<SingleValueStringProperty> singleValueStringProperty =
          getSingleValueStringPropertyValue(type, splits, propertyId)
              .map(value -> new SingleValueStringProperty(size, value));
      if (singleValueStringProperty.isPresent()) {
        return singleValueStringProperty.get();
      }
    }
    // if this property has an indexed string pool, create an indexed pooled string property
    Optional<IndexedStringPool> indexedStringPool =
        getIndexedStringPool(type, splits, propertyId);
    if (indexedStringPool.isPresent()) {
      return allocateStringPropertyForSizeWithStringPool(dataStructureFactory, size, indexedStringPool.get());
    }

    // if this property has a string pool, create a pooled property
    Optional<StringPool> stringPool = getStringPool(type, splits, propertyId);
    // A present pool with a type that is neither STRING nor RO_STRING_SET falls through to the
    // plain allocation below.
    if (stringPool.isPresent()) {
      if (type == PropertyType.STRING) {
        return allocateStringPropertyForSizeWithStringPool(dataStructureFactory, size, stringPool.get());
      } else if (type == PropertyType.RO_STRING_SET) {
        return allocateStringSetPropertyForSizeWithStringPool(size, splits, propertyId,
            stringPool.get());
      }
    }
    // no string pool: allocate a plain property of the given type
    return JavaPropertyFactory.allocatePropertyForSize(dataStructureFactory, type, size);
  }

  /**
   * Returns the {@link IndexedStringPool} associated with the property in the split (if any).
   * 
   * @param type
   *          property type
   * @param splits
   *          array of splits
   * @param propertyId
   *          property id
   * @return Optional {@link IndexedStringPool}
   */
  private static Optional<IndexedStringPool> getIndexedStringPool(PropertyType type,
      PropReadHelper[][] splits, int propertyId) {

    // Indexed pools exist only for plain strings, so any other type answers empty at once.
    if (type != PropertyType.STRING) {
      return Optional.empty();
    }

    // if there is a pooled string property, return the pool
    if (splits[0][propertyId] instanceof PropReadHelperIndexPooledString) {
      PropReadHelperIndexPooledString pooledStringPropHelper = (PropReadHelperIndexPooledString) splits[0][propertyId];
      return pooledStringPropHelper.getStringPool();
    }

    return Optional.empty();
  }

  /**
   * Returns the single value of the string property if it exists, otherwise Optional.empty().
   * <p/>
   * A single value string property is a property on which all the single values are the same or
   * are empty.
   *
   * @param type
   *          the property type
   * @param splits
   *          the splits
   * @param propertyId
   *          the property id
   * @return Optional of String
   */
  protected static Optional<String> getSingleValueStringPropertyValue(PropertyType type,
      PropReadHelper[][] splits, int propertyId) {
    // splits must hold at least one split, because splits[0] is read before the loop.
    assert (type == PropertyType.STRING);
    assert (splits[0][propertyId] instanceof PropReadHelperString);
    PropReadHelperString<?> firstPropReadHelper = ((PropReadHelperString<?>) splits[0][propertyId]);
    // A global pool already knows whether there is one value for all splits, so the per split scan
    // is skipped when it reports one.
    if (firstPropReadHelper.hasGlobalPool()) {
      Optional<String> singleValue = firstPropReadHelper.getSingleValue();
      if (singleValue.isPresent()) {
        return singleValue;
      }
    }

    // A null value means no value has been adopted yet. A split without a value leaves it null,
    // and the next split with a value sets it. For example, splits holding "a", nothing and "a"
    // yield "a", while "a" and "b" yield empty.
    String value = null;
    for (PropReadHelper[] split : splits) {
      PropReadHelperString<?> stringPropHelper = ((PropReadHelperString<?>) split[propertyId]);

      if (!stringPropHelper.hasSingleValueOnly()) {
        return Optional.empty();
      }

      String singleValue = stringPropHelper.getSingleValue().orElse(null);
      if (value == null) {
        value = singleValue;
      } else if (stringPropHelper.size() != 0 && !value.equals(singleValue)) {
        return Optional.empty();
      }

    }
    // Empty when no split held any value.
    return Optional.ofNullable(value);
  }

  public static void logTimeAndMemoryConsumption(long startTime, long endTime, EntityType entityType,
      String action) {
    // Whole seconds, truncated: 1.9e9 ns logs as 1 s. Start and end are expected to be
    // System.nanoTime() readings.
    LOG.debug("({} {}) {} s", entityType, action,
        TimeUnit.SECONDS.convert(endTime - startTime, TimeUnit.NANOSECONDS));
    logOnHeapMemoryConsumption(entityType, action);
    logOffHeapMemoryConsumption(entityType, action);
  }

  public static void logTimeAndMemoryConsumption(long startTime, long endTime, String action) {
    LOG.debug("({}) {} s", action,
        TimeUnit.SECONDS.convert(endTime - startTime, TimeUnit.NANOSECONDS));
    logOnHeapMemoryConsumption(null, action);
    logOffHeapMemoryConsumption(null, action);
  }

  public static void logMemoryConsumption(String action) {
    logMemoryConsumption(null, action);
  }

  public static void logMemoryConsumption(EntityType entityType, String action) {
    LOG.debug("({} {})", entityType, action);
    logOnHeapMemoryConsumption(entityType, action);
    logOffHeapMemoryConsumption(entityType, action);
  }

  public static void logOnHeapMemoryConsumption(EntityType entityType, String action) {
    long totalMemoryOnHeap = Runtime.getRuntime().totalMemory();
    long freeMemoryOnHeap = Runtime.getRuntime().freeMemory();
    // Used heap is the JVM's committed total minus its free part, not the maximum heap size.
    long usedBytesOnHeap = totalMemoryOnHeap - freeMemoryOnHeap;
    double usedMbsOnHeap = MemoryUnit.BYTE.convertToFraction(usedBytesOnHeap, MemoryUnit.MEGABYTE);
    double usedGbsOnHeap = MemoryUnit.BYTE.convertToFraction(usedBytesOnHeap, MemoryUnit.GIGABYTE);
    if (entityType == null) {
      LOG.debug("[ON HEAP] ({}) TOTAL: {} FREE: {} --> USED: {} MB ({} GB)", action, totalMemoryOnHeap,
          freeMemoryOnHeap, usedMbsOnHeap, usedGbsOnHeap);
    } else {
      LOG.debug("[ON HEAP] ({} {}) TOTAL: {} FREE: {} --> USED: {} MB ({} GB)", entityType, action,
          totalMemoryOnHeap, freeMemoryOnHeap, usedMbsOnHeap, usedGbsOnHeap);
    }
  }

  public static void logOffHeapMemoryConsumption(EntityType entityType, String action) {
    long totalMemoryOffHeap = UnsafeUtils.getMaxOffHeapMemory();
    long freeMemoryOffHeap = UnsafeUtils.getAvailableOffHeapMemory();
    // Megabytes are truncated to a long before the gigabyte figure is derived, so the GB value
    // comes from the rounded MB: 1536 MB logs as 1.5 GB.
    long usedMbsOffHeap = MemoryUnit.BYTE.toMegabytes(UnsafeUtils.getOffHeapSize());
    double usedGbsOffHeap = MemoryUnit.MEGABYTE.convertToFraction(usedMbsOffHeap, MemoryUnit.GIGABYTE);
    if (entityType == null) {
      LOG.debug("[OFF HEAP] ({}) TOTAL: {} FREE: {} --> USED: {} MB ({} GB)", action, totalMemoryOffHeap,
          freeMemoryOffHeap, usedMbsOffHeap, usedGbsOffHeap);
    } else {
      LOG.debug("[OFF HEAP] ({} {}) TOTAL: {} FREE: {} --> USED: {} MB ({} GB)", entityType, action,
          totalMemoryOffHeap, freeMemoryOffHeap, usedMbsOffHeap, usedGbsOffHeap);
    }
  }

}
