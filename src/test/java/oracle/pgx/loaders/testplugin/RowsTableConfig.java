package oracle.pgx.loaders.testplugin;

import java.util.ArrayList;
import java.util.List;

import oracle.pgx.config.GraphTableConfig;

/**
 * Test table config whose data are in-memory rows, in the shapes of {@link RowsGraphConfig}: a
 * vertex row is {key, labels, props...}, an edge row {edge key, source key, destination key,
 * label, props...}, a row-table row {key, props...}. A table whose {@link #failing} is set fails
 * while it is read.
 */
public class RowsTableConfig extends GraphTableConfig {

  /**
   * Filled only through row(); each row array is kept as passed.
   */
  final List<Object[]> rows = new ArrayList<>();

  /**
   * Checked by RowsTableParser when loading is prepared, before any row is read.
   */
  boolean failing;

  public RowsTableConfig row(Object... row) {
    rows.add(row);
    return this;
  }

  public RowsTableConfig failing() {
    failing = true;
    return this;
  }
}
