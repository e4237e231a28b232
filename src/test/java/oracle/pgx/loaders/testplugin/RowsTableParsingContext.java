/*
 * Table parsing context with two partitions, no filters and no per-batch setup. The two partitions
 * match the halves RowsTableParser picks from its partition index.
 */
package oracle.pgx.loaders.testplugin;

import oracle.pgx.loaders.api.FilterContext;
import oracle.pgx.loaders.api.TableParsingContext;

/**
 * Splits the rows of a {@link RowsTableConfig} into two partitions.
 */
public class RowsTableParsingContext extends TableParsingContext<RowsTableConfig> {

  public RowsTableParsingContext(RowsTableConfig tableConfig) {
    super(tableConfig);
  }

  @Override
  public void initialize(FilterContext filterContext) {
  }

  @Override
  public int getNumPartitions() {
    return 2;
  }

  @Override
  public void initializeBatch(int offset, int count) {
  }
}
