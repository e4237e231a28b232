package oracle.pgx.runtime.graphconstruction;

/**
 * Progress listener of graph and table loading. The callbacks do nothing; a caller overrides
 * those it wants and may change the frequencies (they must stay above 0).
 */
public abstract class GraphBuilderListener {

  /** onKVerticesLoaded is called each time this many more vertices are loaded. */
  public long vertexCallbackFrequency = 10000;

  /** onKEdgesLoaded is called each time this many more edges are loaded. */
  public long edgeCallbackFrequency = 10000;

  /** onKRowsLoaded is called each time this many more rows are loaded. */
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
