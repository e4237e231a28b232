package oracle.pgx.runtime;

import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * A graph whose CSR holds each edge in both directions (made by Undirect.undirect).
 */
public class UndirectedGmGraph extends GmGraph {

  public UndirectedGmGraph(DataStructureFactory dataStructureFactory) {
    super(dataStructureFactory);
  }

  /**
   * Simplifier checks this so that it builds its result as this class again.
   */
  @Override
  public boolean isDirected() {
    return false;
  }
}
