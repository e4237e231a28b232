/*
 * Assigns dense ids to int keys in first-seen order; ids maps each key to its id, and keys holds
 * the key of id i at position i.
 */
package oracle.pgx.runtime.vertexkeymapping;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;

/**
 * Vertex key mapping for INTEGER keys.
 */
final class IntVertexKeyMappingBuilder implements VertexKeyMappingBuilder {

  private final Int2IntOpenHashMap ids = new Int2IntOpenHashMap();
  private final IntArrayList keys = new IntArrayList();

  IntVertexKeyMappingBuilder() {
    ids.defaultReturnValue(-1);
  }

  @Override
  public int addNodeKey(int key) {
    // putIfAbsent offers keys.size() as the id and returns -1 only for a new key, so adding 7, 9,
    // 7 gives ids 0, 1, 0.
    int id = ids.putIfAbsent(key, keys.size());
    if (id != -1) {
      return id;
    }
    keys.add(key);
    return keys.size() - 1;
  }

  @Override
  public int addNodeKey(long key) {
    // toIntExact throws ArithmeticException for a long outside the int range.
    return addNodeKey(Math.toIntExact(key));
  }

  @Override
  public int addNodeKey(String key) {
    throw new IllegalArgumentException("INTEGER vertex key expected, got the String " + key);
  }

  @Override
  public int keyToIntId(Object key) {
    // A Number beyond the int range, such as 5_000_000_000L, returns -1 without a lookup.
    if (key instanceof Number n && n.longValue() == n.intValue()) {
      return ids.get(n.intValue());
    }
    return -1;
  }

  @Override
  public int getKeyCount() {
    return keys.size();
  }

  @Override
  public Object intIdToKey(int id) {
    return keys.getInt(id);
  }
}
