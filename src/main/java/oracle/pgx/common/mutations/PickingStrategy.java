package oracle.pgx.common.mutations;

/**
 * Chooses which of several parallel edges (same source and destination) survives a
 * simplification.
 */
public abstract class PickingStrategy {

  /**
   * Keeps any one of the parallel edges: the first in edge order, or the last if pickLast.
   */
  public static class PickAnyStrategy extends PickingStrategy {

    private final boolean pickLast;

    /**
     * False keeps the first parallel edge in edge order, true keeps the last.
     */
    public PickAnyStrategy(boolean pickLast) {
      this.pickLast = pickLast;
    }

    public boolean isPickLast() {
      return pickLast;
    }
  }
}
