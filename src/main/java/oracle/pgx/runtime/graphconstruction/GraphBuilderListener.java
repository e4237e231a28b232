package oracle.pgx.runtime.graphconstruction;

/**
 * Progress listener of graph and table loading. The callbacks do nothing; a caller overrides
 * those it wants and may change the frequencies (they must stay above 0). The reader tasks add
 * their counts to the total only every 10,000 elements and at their end, so a listener is told
 * the highest multiple of its frequency that the total has passed at each such addition: a
 * frequency of 5,000 is told 10,000, 20,000, ...
 */
public abstract class GraphBuilderListener {

  /** onKVerticesLoaded is called when the total passes a multiple of this, as said above. */
  public long vertexCallbackFrequency = 10000;

  /** onKEdgesLoaded is called when the total passes a multiple of this, as said above. */
  public long edgeCallbackFrequency = 10000;

  /** onKRowsLoaded is called when the total passes a multiple of this, as said above. */
  public long rowCallbackFrequency = 10000;

  /** k vertices, a multiple of vertexCallbackFrequency, are loaded so far. */
  public void onKVerticesLoaded(long k) {
  }

  /** k edges, a multiple of edgeCallbackFrequency, are loaded so far. */
  public void onKEdgesLoaded(long k) {
  }

  /** k rows, a multiple of rowCallbackFrequency, are loaded so far. */
  public void onKRowsLoaded(long k) {
  }

  /** A loading phase, named like the loader's phase constant (e.g. "LOAD_VERTICES"), begins. */
  public void onPhaseEntered(String phaseName) {
  }
}
