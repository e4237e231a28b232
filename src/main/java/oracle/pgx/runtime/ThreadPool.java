package oracle.pgx.runtime;

/**
 * Runtime thread pool; {@link Parallel} runs the work on it.
 */
public final class ThreadPool {

  /**
   * Never instantiated; only holds nested types.
   */
  private ThreadPool() {
  }

  /**
   * Body of a parallel loop over [0, size): {@link Parallel#foreach} hands disjoint segments of the
   * range to {@link #doSegment} on several threads.
   */
  public abstract static class ForEachLong {

    /**
     * Exclusive end of the range [0, size); package-private.
     */
    final long size;

    public ForEachLong(long size) {
      this.size = size;
    }

    /** Processes the indices from (inclusive) to (exclusive). */
    public abstract void doSegment(long from, long to) throws InterruptedException;
  }
}
