package oracle.pgx.runtime.util.collections.lists;

/**
 * Base of the primitive and String lists backed by segmented (big) arrays.
 */
public abstract class BigSegmentList implements BigList {

  /**
   * A long, as big arrays hold more than Integer.MAX_VALUE elements.
   */
  @Override
  public abstract long size();

  /** Frees the segments; the list is empty afterwards. */
  @Override
  public abstract void close();
}
