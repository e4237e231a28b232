/*
 * Extends vertex reading with a streaming filter. Before each vertex is added, its key and
 * converted property values are written into a shared intermediate result, and the filter, built
 * over that same result, decides whether to keep the vertex. Rejected vertices are still counted
 * as loaded for progress reporting. The parser is closed in a finally block, and onDone follows a
 * successful pass.
 */
package oracle.pgx.loaders.api;

import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import oracle.pgx.config.GraphConfig;
import oracle.pgx.filter.evaluation.loading.IntermediateLoadingResult;
import oracle.pgx.filter.evaluation.loading.LoadingFilter;
import oracle.pgx.loaders.api.entity.LoaderVertex;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.util.collections.lists.BigList;

public final class VertexReaderTaskWithFilter extends
                                               VertexReaderTask
{
  /**
   * Shared with the filter, which reads whatever prepareFilter last wrote here.
   */
  private final IntermediateLoadingResult loadingResult;
  private final LoadingFilter filter;
  private final GraphConfig graphConfig;

  public VertexReaderTaskWithFilter(
      AtomicLong totalCount, BigList vertexKeys, PropReadHelper[] vPropHelpers,
      SeparatedParser parser, GraphLoadingContext graphLoadingContext, Set<String> loggedMissedKeys
  )
  {
    super(
        totalCount, vertexKeys, vPropHelpers, parser, graphLoadingContext,
        graphLoadingContext.getGraphConfig().getVertexProps(), loggedMissedKeys
    );
    graphConfig = graphLoadingContext.getGraphConfig();
    loadingResult = new IntermediateLoadingResult(graphConfig);
    // The filter is bound to loadingResult, so each evaluate call sees only the current vertex's
    // data.
    filter = graphLoadingContext.getFilterContext().createStreamFilter(loadingResult);
  }

  @Override
  protected void loadElements() throws Exception
  {
    try
    {
      parser.prepareVertexLoading();
      parser.parseHeader();

      while (parser.hasMoreElements())
      {

        LoaderVertex vertex = parser.getNextVertex();
        if (vertex == null)
        {
          continue;
        }

        // Must run before evaluate, or the filter would judge the previous vertex's values.
        prepareFilter(vertex);

        if (filter.evaluate())
        {
          addVertex(vertex);
        }

        // Progress counts every parsed vertex, whether or not the filter kept it.
        onEntityLoaded();

      }
    }
    finally
    {
      parser.close();
    }
    onDone();
  }

  private void prepareFilter(LoaderVertex vertex) throws LoaderException
  {
    final Object vertexId = vertex.getId();

    // Clearing first keeps values of the previous vertex from leaking into this evaluation.
    loadingResult.reset();
    loadingResult.setCurrentSourceNodeKey(vertexId);

    // Property index i is assumed to match across the configs, the vertex's properties and
    // vPropHelpers; each raw value is converted by its helper before the filter sees it.
    for (int propertyId = 0; propertyId < vertexPropertyConfigs.size(); propertyId++)
    {
      String propertyName = vertexPropertyConfigs.get(propertyId).getName();
      Object value = vertex.getProperty(propertyId);
      loadingResult.setSourceNodePropertyValue(
          propertyName,
          vPropHelpers[propertyId].getValueFor(value)
      );
    }
  }
}
