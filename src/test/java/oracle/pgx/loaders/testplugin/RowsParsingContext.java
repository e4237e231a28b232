/*
 * Passes a row config's filters, if it has any, to the loader's filter context. It reports two
 * vertex partitions and two edge partitions, which the parsers map to the two halves of the row
 * lists.
 */
package oracle.pgx.loaders.testplugin;

import oracle.pgx.loaders.api.FilterContext;
import oracle.pgx.loaders.api.GraphFilters;
import oracle.pgx.loaders.api.GraphParsingContext;

/**
 * Splits the rows of a {@link RowsGraphConfig} into two partitions.
 */
public class RowsParsingContext extends GraphParsingContext<RowsGraphConfig> {

  public RowsParsingContext(RowsGraphConfig graphConfig) {
    super(graphConfig);
  }

  @Override
  public void initialize(FilterContext filterContext) {
    GraphFilters filters = getGraphConfig().filters;
    if (filters != null) {
      // When no filters are set, the filter context is left untouched.
      filterContext.initializeFilters(config -> filters);
    }
  }

  @Override
  public int getNumVertexPartitions() {
    return 2;
  }

  @Override
  public int getNumEdgePartitions() {
    return 2;
  }

  @Override
  public void initializeVertexBatch(int batchStart, int batchSize) {
  }

  @Override
  public void initializeEdgeBatch(int batchStart, int batchSize) {
  }
}
