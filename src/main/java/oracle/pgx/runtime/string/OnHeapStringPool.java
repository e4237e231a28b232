package oracle.pgx.runtime.string;

import java.util.concurrent.ConcurrentHashMap;

/**
 * StringPool on the heap; concurrent readers may store into it at the same time.
 */
final class OnHeapStringPool implements StringPool {

  private final ConcurrentHashMap<String, String> strings = new ConcurrentHashMap<>();

  @Override
  public String store(String s) {
    // ConcurrentHashMap rejects null keys.
    if (s == null) {
      return null;
    }
    // The first store wins; concurrent stores of equal strings all get its instance.
    String canonical = strings.putIfAbsent(s, s);
    return canonical == null ? s : canonical;
  }

  @Override
  public long size() {
    return strings.mappingCount();
  }
}
