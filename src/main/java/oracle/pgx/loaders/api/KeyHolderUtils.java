/*
 * Static helpers that switch on IdType to create, read, write and append to lists of int, long or
 * String keys. They also feed those keys into key mapping builders or turn them into vertex ids.
 * New holders are segment lists. Accessors check the list's runtime type and throw
 * IllegalArgumentException naming the expected and actual classes on a mismatch. Any IdType other
 * than INTEGER, LONG or STRING is rejected with the UNSUPPORTED_KEY_TYPE message.
 */
package oracle.pgx.loaders.api;

import java.util.Iterator;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.keymapping.KeyMappingBuilder;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.collections.lists.BigIntList;
import oracle.pgx.runtime.util.collections.lists.BigIntSegmentList;
import oracle.pgx.runtime.util.collections.lists.BigList;
import oracle.pgx.runtime.util.collections.lists.BigLongList;
import oracle.pgx.runtime.util.collections.lists.BigLongSegmentList;
import oracle.pgx.runtime.util.collections.lists.BigStringSegmentList;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMappingBuilder;

public final class KeyHolderUtils {
  private KeyHolderUtils() {
  }

  /**
   * Returns an empty segment list matching the key type, backed by the given factory.
   */
  public static BigList createKeyHolder(IdType type, DataStructureFactory dataStructureFactory) {
    switch (type) {
      case INTEGER:
        return new BigIntSegmentList(dataStructureFactory);
      case LONG:
        return new BigLongSegmentList(dataStructureFactory);
      case STRING:
        return new BigStringSegmentList(dataStructureFactory);
      default:
        throw new IllegalArgumentException(ErrorMessages.getMessage("UNSUPPORTED_KEY_TYPE", type));
    }
  }

  /**
   * Returns an array of length size whose elements are all null; the caller must fill each slot,
   * for example with createKeyHolder.
   */
  public static BigList[] createKeyHolderArray(IdType type, int size) {
    switch (type) {
      case INTEGER:
        return new BigIntSegmentList[size];
      case LONG:
        return new BigLongSegmentList[size];
      case STRING:
        return new BigStringSegmentList[size];
      default:
        throw new IllegalArgumentException(ErrorMessages.getMessage("UNSUPPORTED_KEY_TYPE", type));
    }
  }

  /**
   * Returns a raw Iterator whose element type depends on the list, so the caller must cast
   * elements to match the IdType.
   */
  public static Iterator getKeyHolderIterator(IdType type, BigList keys) {
    switch (type) {
      case INTEGER:
        return ((BigIntSegmentList) keys).iterator();
      case LONG:
        return ((BigLongSegmentList) keys).iterator();
      case STRING:
        return ((BigStringSegmentList) keys).iterator();
      default:
        throw new IllegalArgumentException(ErrorMessages.getMessage("UNSUPPORTED_KEY_TYPE", type));
    }
  }

  /**
   * The int and long accessors accept any BigIntList or BigLongList, while the String accessors
   * require a BigStringSegmentList exactly.
   */
  public static int getKeyAsInt(BigList keys, long index) {
    if (keys instanceof BigIntList) {
      return ((BigIntList) keys).get(index);
    } else {
      throw createWrongListProvidedException(keys, BigIntList.class);
    }
  }

  public static long getKeyAsLong(BigList keys, long index) {
    if (keys instanceof BigLongList) {
      return ((BigLongList) keys).get(index);
    } else {
      throw createWrongListProvidedException(keys, BigLongList.class);
    }
  }

  public static String getKeyAsString(BigList keys, long index) {
    if (keys instanceof BigStringSegmentList) {
      return ((BigStringSegmentList) keys).get(index);
    } else {
      throw createWrongListProvidedException(keys, BigStringSegmentList.class);
    }
  }

  private static IllegalArgumentException createWrongListProvidedException(BigList keys, Class<?> expectedClass) {
    // A null list fails every instanceof check and is reported here as "null".
    String actual = keys != null ? keys.getClass().toString() : "null";
    return new IllegalArgumentException("Expected " + expectedClass.getSimpleName() + " but got " + actual);
  }

  public static void setKey(BigList keys, long index, int key) {
    if (keys instanceof BigIntList) {
      ((BigIntList) keys).set(index, key);
    } else {
      throw createWrongListProvidedException(keys, BigIntList.class);
    }
  }

  public static void setKey(BigList keys, long index, long key) {
    if (keys instanceof BigLongList) {
      ((BigLongList) keys).set(index, key);
    } else {
      throw createWrongListProvidedException(keys, BigLongList.class);
    }
  }

  public static void setKey(BigList keys, long index, String key) {
    if (keys instanceof BigStringSegmentList) {
      ((BigStringSegmentList) keys).set(index, key);
    } else {
      throw createWrongListProvidedException(keys, BigStringSegmentList.class);
    }
  }

  public static void addKey(BigList keys, int key) {
    if (keys instanceof BigIntList) {
      ((BigIntList) keys).add(key);
    } else {
      throw createWrongListProvidedException(keys, BigIntList.class);
    }
  }

  public static void addKey(BigList keys, long key) {
    if (keys instanceof BigLongList) {
      ((BigLongList) keys).add(key);
    } else {
      throw createWrongListProvidedException(keys, BigLongList.class);
    }
  }

  public static void addKey(BigList keys, String key) {
    if (keys instanceof BigStringSegmentList) {
      ((BigStringSegmentList) keys).add(key);
    } else {
      throw createWrongListProvidedException(keys, BigStringSegmentList.class);
    }
  }

  /**
   * Dispatches on the list's runtime class and unboxes the key by cast, so an int list needs an
   * Integer and a long list needs a Long, or a ClassCastException is thrown. For any other list
   * class nothing is added.
   */
  public static void addKey(BigList keys, Object key) {
    if (keys instanceof BigIntSegmentList) {
      addKey(keys, (int) key);
    } else if (keys instanceof BigLongSegmentList) {
      addKey(keys, (long) key);
    } else if (keys instanceof BigStringSegmentList) {
      addKey(keys, (String) key);
    }
  }

  /**
   * Reads the key at index with the accessor for the type, so a list that does not match the type
   * throws IllegalArgumentException before the builder is called; returns the builder's int
   * result.
   */
  public static int addKeyToBuilder(IdType type, VertexKeyMappingBuilder builder, BigList keys, long index) {
    switch (type) {
      case INTEGER:
        return builder.addNodeKey(getKeyAsInt(keys, index));
      case LONG:
        return builder.addNodeKey(getKeyAsLong(keys, index));
      case STRING:
        return builder.addNodeKey(getKeyAsString(keys, index));
      default:
        throw new IllegalArgumentException(ErrorMessages.getMessage("UNSUPPORTED_KEY_TYPE", type));
    }
  }

  /**
   * Same as the vertex variant, but for a KeyMappingBuilder, whose addKey result is returned as a
   * long.
   */
  public static long addKeyToBuilder(IdType type, KeyMappingBuilder builder, BigList keys, long index) {
    switch (type) {
      case INTEGER:
        return builder.addKey(getKeyAsInt(keys, index));
      case LONG:
        return builder.addKey(getKeyAsLong(keys, index));
      case STRING:
        return builder.addKey(getKeyAsString(keys, index));
      default:
        throw new IllegalArgumentException(ErrorMessages.getMessage("UNSUPPORTED_KEY_TYPE", type));
    }
  }

  /**
   * Translates the key stored at index into the vertex table's internal id through vertexKeyToId.
   */
  public static int getIdFromVertexTable(IdType type, GmVertexTable vertexTable, BigList keys, long index) {
    switch (type) {
      case INTEGER:
        return vertexTable.vertexKeyToId(getKeyAsInt(keys, index));
      case LONG:
        return vertexTable.vertexKeyToId(getKeyAsLong(keys, index));
      case STRING:
        return vertexTable.vertexKeyToId(getKeyAsString(keys, index));
      default:
        throw new IllegalArgumentException(ErrorMessages.getMessage("UNSUPPORTED_KEY_TYPE", type));
    }
  }
}
