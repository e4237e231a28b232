package oracle.pgx.common.types;

import java.util.Collections;
import java.util.Set;

/**
 * Vertex constants.
 */
public final class Node {

  /** Label set of a vertex that has no label. */
  public static final Set<String> NO_VERTEX_LABELS = Collections.emptySet();

  /**
   * Constants only; no instances.
   */
  private Node() {
  }
}
