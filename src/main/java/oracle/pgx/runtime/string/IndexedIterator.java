package oracle.pgx.runtime.string;

import it.unimi.dsi.fastutil.ints.IntIterable;
import it.unimi.dsi.fastutil.ints.IntIterator;

import java.util.Iterator;

/**
 * Iteration over the strings that pool indices stand for.
 */
public final class IndexedIterator {

  private IndexedIterator() {
  }

  /** Resolves each index of ids through pool, in the order of ids. */
  public static Iterable<String> createIterable(IntIterable ids, IndexedStringPool pool) {
    // Each iteration starts a new iterator over ids; remove is unsupported.
    return () -> new Iterator<>() {
      private final IntIterator it = ids.iterator();

      @Override
      public boolean hasNext() {
        return it.hasNext();
      }

      @Override
      public String next() {
        // With InMemIndexedStringPool, index -1 reads as null.
        return pool.get(it.nextInt());
      }
    };
  }
}
