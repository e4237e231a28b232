package oracle.pgx.runtime.util.collections.lists;

import java.util.Iterator;
import java.util.Optional;

import oracle.pgx.runtime.string.StringPool;

/**
 * List of Strings (null allowed), possibly interned through a StringPool.
 */
public interface BigStringList extends BigList {

  String get(long index);

  /**
   * Appends. get may return another String instance than the one added, as pooled implementations
   * keep the pool's instance.
   */
  void add(String value);

  /** Elements in insertion order. */
  Iterator<String> iterator();

  /** The pool the stored strings come from, so that they can be copied without re-pooling. */
  Optional<StringPool> getStringPool();
}
