/*
 * Gives row keys dense ids in the order they first arrive: the first distinct key gets 0, the next
 * 1. Only the map for the key type exists, so a key of the other kind throws
 * IllegalArgumentException.
 */
package oracle.pgx.runtime.keymapping;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import oracle.pgx.common.types.IdType;

/**
 * Row key mapping over an open hash map: INTEGER and LONG keys share a long-keyed map, STRING
 * keys use their own.
 */
final class OpenHashKeyMappingBuilder implements KeyMappingBuilder {

  private final Long2LongOpenHashMap numericIds;
  private final Object2LongOpenHashMap<String> stringIds;

  OpenHashKeyMappingBuilder(IdType keyType) {
    if (keyType == IdType.STRING) {
      numericIds = null;
      stringIds = new Object2LongOpenHashMap<>();
      // -1 marks an absent key; ids start at 0, so it never clashes with one.
      stringIds.defaultReturnValue(-1);
    } else {
      numericIds = new Long2LongOpenHashMap();
      numericIds.defaultReturnValue(-1);
      stringIds = null;
    }
  }

  @Override
  public long addKey(int key) {
    return addKey((long) key);
  }

  @Override
  public long addKey(long key) {
    if (numericIds == null) {
      throw new IllegalArgumentException("STRING row key expected, got " + key);
    }
    // The size is read before the insert; a new key stores it, returns -1 and grows the map, so
    // size() - 1 is its id. Example: keys 7, 9, 7 give 0, 1, 0.
    long id = numericIds.putIfAbsent(key, numericIds.size());
    return id != -1 ? id : numericIds.size() - 1;
  }

  @Override
  public long addKey(String key) {
    if (stringIds == null) {
      throw new IllegalArgumentException("numeric row key expected, got the String " + key);
    }
    long id = stringIds.putIfAbsent(key, stringIds.size());
    return id != -1 ? id : stringIds.size() - 1;
  }

  @Override
  public long getKeyCount() {
    return numericIds != null ? numericIds.size() : stringIds.size();
  }
}
