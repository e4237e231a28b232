package oracle.pgx.runtime.util.collections.lists;

import oracle.pgx.common.util.MemoryResource;

/**
 * Root of the growable, long-indexed lists; typed access lives in the subtypes. Closing frees the
 * elements.
 */
public interface BigList extends MemoryResource {

  /**
   * A long, as these lists may exceed Integer.MAX_VALUE elements.
   */
  long size();
}
