/*
 * Assigns dense ids to String keys in first-seen order; ids maps each key to its id, and keys
 * holds the key of id i at position i.
 */
package oracle.pgx.runtime.vertexkeymapping;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

/**
 * Vertex key mapping for STRING keys.
 */
final class StringVertexKeyMappingBuilder implements VertexKeyMappingBuilder {

  private final Object2IntOpenHashMap<String> ids = new Object2IntOpenHashMap<>();
  private final ObjectArrayList<String> keys = new ObjectArrayList<>();

  StringVertexKeyMappingBuilder() {
    ids.defaultReturnValue(-1);
  }

  @Override
  public int addNodeKey(int key) {
    // Numeric keys are refused: both the int and the long variant throw IllegalArgumentException.
    throw new IllegalArgumentException("STRING vertex key expected, got the int " + key);
  }

  @Override
  public int addNodeKey(long key) {
    throw new IllegalArgumentException("STRING vertex key expected, got the long " + key);
  }

  @Override
  public int addNodeKey(String key) {
    // putIfAbsent returns -1 only for a new key, which takes id keys.size(), so adding "a", "b",
    // "a" gives ids 0, 1, 0.
    int id = ids.putIfAbsent(key, keys.size());
    if (id != -1) {
      return id;
    }
    keys.add(key);
    return keys.size() - 1;
  }

  @Override
  public int keyToIntId(Object key) {
    // Anything other than a String, null included, gives -1.
    return key instanceof String s ? ids.getInt(s) : -1;
  }

  @Override
  public int getKeyCount() {
    return keys.size();
  }

  @Override
  public Object intIdToKey(int id) {
    return keys.get(id);
  }
}
