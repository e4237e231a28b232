package oracle.pgx.loaders.testplugin;

import java.util.ArrayList;
import java.util.List;

import oracle.pgx.config.AbstractFileGraphConfig;
import oracle.pgx.loaders.api.GraphFilters;

/**
 * Test graph config whose data are in-memory rows. A vertex row is {key, labels, props...}; an
 * edge row is {edge key, source key, destination key, label, props...}.
 */
public class RowsGraphConfig extends AbstractFileGraphConfig {

  /**
   * Rows are kept as passed, and each varargs array becomes one row.
   */
  public final List<Object[]> vertexRows = new ArrayList<>();

  public final List<Object[]> edgeRows = new ArrayList<>();

  /** Filters the plug-in hands to the loader's filter context, as a format's extractor would; or null. */
  GraphFilters filters;

  public RowsGraphConfig vertex(Object... row) {
    vertexRows.add(row);
    return this;
  }

  public RowsGraphConfig edge(Object... row) {
    edgeRows.add(row);
    return this;
  }

  public RowsGraphConfig filters(GraphFilters filters) {
    this.filters = filters;
    return this;
  }

  /** Rows of one of the two partitions: the first or the second half. */
  static List<Object[]> half(List<Object[]> rows, int partition) {
    // An odd count puts the extra row in the first half: 5 rows give middle 3, so partition 0 gets
    // rows 0..2 and partition 1 rows 3..4. No rows leave both halves empty.
    int middle = (rows.size() + 1) / 2;
    // Any partition other than 0 gets the second half.
    return partition == 0 ? rows.subList(0, middle) : rows.subList(middle, rows.size());
  }
}
