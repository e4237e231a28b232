/*
 * Base for vertex mergers. Each merger owns a vertex key mapping builder, created in the
 * constructor for the graph config's node key type. Subclasses supply merging, deferred vertex
 * handling, mapping fill and cleanup of temporary data. close releases the builder and then the
 * subclass's temporary data. An optional vertex label set is exposed when a subclass has filled
 * it.
 */
package oracle.pgx.loaders.api;

import java.util.List;
import java.util.Optional;

import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMappingBuilder;

/**
 * Base class for vertex mergers. A merger is responsible for getting all vertices from the source files (either in-memory or as
 * stream, see implementations for details) and providing them to the callbacks.
 *
 *
 */
public abstract class VertexMerger implements MemoryResource
{
  protected final GraphConfig config;
  protected final DataStructureFactory dataStructureFactory;
  protected final VertexKeyMappingBuilder vertexKeyMappingBuilder;
  /**
   * Left null unless a subclass assigns it; getVertexLabel turns null into an empty Optional.
   */
  protected GmSetProperty<String> vertexLabel;

  public VertexMerger(final DataStructureFactory dataStructureFactory, GraphConfig config) {
    this.dataStructureFactory = dataStructureFactory;
    this.config = config;
    // The key type of the mapping comes from the config, so every key added later must match the
    // node key type.
    vertexKeyMappingBuilder = VertexKeyMappingBuilder.createVertexKeyMappingBuilder(
        dataStructureFactory, config.getNodeKeyType()
    );
  }

  /**
   * Exposes the same builder instance that close releases, so callers must not use it after close.
   */
  public final VertexKeyMappingBuilder getNodeKeyMappingBuilder() {
    return vertexKeyMappingBuilder;
  }

  @Override
  public void close()
  {
    // The builder is closed before the subclass cleans up its temporary data.
    AutoCloseableHelper.closeAll(vertexKeyMappingBuilder);
    closeTemporaryData();
  }

  public abstract void closeTemporaryData();

  public abstract int getTotalVertexCount();

  public abstract void mergeVertices(
      TaskContext taskContext, List<GraphBuilderListener> listeners, PropertyMap vertexIds
  ) throws InterruptedException, LoaderException;

  public abstract void addDeferredVertices(AdditionalVertexKeyData additionalVertexData) throws LoaderException;

  public abstract void fillVertexKeyMapping();

  public Optional<GmSetProperty<String>> getVertexLabel()
  {
    return Optional.ofNullable(vertexLabel);
  }
}
