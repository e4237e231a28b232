/*
 * Reads vertices from a separated-value parser and hands each one to the shared element reader
 * logic. Loading prepares the parser, reads the header and then pulls vertices until none remain,
 * adding each one and counting it. Listener progress uses the vertex callback frequency and the
 * vertex-loaded callback.
 */
package oracle.pgx.loaders.api;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.loaders.api.entity.LoaderVertex;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.util.collections.lists.BigList;

/**
 * Reader task for vertices. Loads vertices and vertex properties from file.
 *
 *
 */
public class VertexReaderTask extends ElementReaderTask
{

  protected final SeparatedParser parser;

  public VertexReaderTask(
      AtomicLong totalCount, BigList vertexKeys, PropReadHelper[] vPropHelpers, SeparatedParser parser,
      AbstractLoadingContext loadingContext, List<GraphPropertyConfig> vertexPropertyConfigs, Set<String> loggedMissedKeys
  )
  {
    // Forwards its own arguments to the base and passes null for the remaining ones.
    super(
        totalCount, vertexKeys, null, null, vPropHelpers, null, loadingContext, vertexPropertyConfigs,
        null, loggedMissedKeys
    );
    this.parser = parser;
  }

  @Override
  protected final long getFrequency(GraphBuilderListener listener)
  {
    return listener.vertexCallbackFrequency;
  }

  @Override
  protected final void onKLoaded(GraphBuilderListener listener, long k)
  {
    listener.onKVerticesLoaded(k);
  }

  @Override
  public final long size()
  {
    // Counts the keys collected in vertexKeys, not the lines read.
    return vertexKeys.size();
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
          // A null vertex is skipped without being added or counted.
          continue;
        }
        addVertex(vertex);
        onEntityLoaded();
      }
    }
    finally
    {
      // The parser is closed even when loading fails; onDone runs only after the loop finishes
      // without an exception.
      parser.close();
    }
    onDone();
  }
}
