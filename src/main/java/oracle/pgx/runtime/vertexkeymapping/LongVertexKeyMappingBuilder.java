/*
 * Assigns dense ids to long keys in first-seen order; ids maps each key to its id, and keys holds
 * the key of id i at position i.
 */
package oracle.pgx.runtime.vertexkeymapping;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

/**
 * Vertex key mapping for LONG keys.
 */
final class LongVertexKeyMappingBuilder implements VertexKeyMappingBuilder {

  private final Long2IntOpenHashMap ids = new Long2IntOpenHashMap();
  private final LongArrayList keys = new LongArrayList();

  LongVertexKeyMappingBuilder() {
    ids.defaultReturnValue(-1);
  }

  @Override
  public int addNodeKey(int key) {
    // An int key is widened, so int 5 and long 5 share one id.
    return addNodeKey((long) key);
  }

  @Override
  public int addNodeKey(long key) {
    // putIfAbsent returns -1 only for a new key, which then takes id keys.size().
    int id = ids.putIfAbsent(key, keys.size());
    if (id != -1) {
      return id;
    }
    keys.add(key);
    return keys.size() - 1;
  }

  @Override
  public int addNodeKey(String key) {
    throw new IllegalArgumentException("LONG vertex key expected, got the String " + key);
  }

  @Override
  public int keyToIntId(Object key) {
    // Any Number is looked up by its long value; other objects give -1.
    return key instanceof Number n ? ids.get(n.longValue()) : -1;
  }

  @Override
  public int getKeyCount() {
    return keys.size();
  }

  @Override
  public Object intIdToKey(int id) {
    return keys.getLong(id);
  }
}
