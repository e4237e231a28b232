package oracle.pgx.loaders.api;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.loaders.api.entity.LoaderVertex;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractVertexIterTask extends AbstractReaderTask {
  protected static final Logger LOG = LoggerFactory.getLogger(AbstractVertexIterTask.class);

  /**
   * Holds one helper per vertex property, indexed like vertexPropertyConfigs by property id.
   */
  protected final PropReadHelper[] vPropHelpers;
  protected final int numVertexProps;
  protected final List<GraphPropertyConfig> vertexPropertyConfigs;

  protected AbstractVertexIterTask(TaskContext origin,
      List<GraphBuilderListener> listeners,
      AtomicLong totalCount, PropReadHelper[] vPropHelpers,
      GraphConfig config, Set<String> loggedMissedKeys) {
    super(origin, listeners, totalCount, config.getErrorHandling(), loggedMissedKeys);
    this.vPropHelpers = vPropHelpers;
    this.numVertexProps = config.numNodeProperties();
    this.vertexPropertyConfigs = config.getVertexProps();
  }

  @Override
  protected long getFrequency(GraphBuilderListener listener) {
    return listener.vertexCallbackFrequency;
  }

  @Override
  protected void onKLoaded(GraphBuilderListener listener, long k) {
    listener.onKVerticesLoaded(k);
  }

  /**
   * Adds a vertex by processing the given {@link LoaderVertex}. This process consists of adding the
   * vertex key, the vertex properties and the vertex labels (if configured).
   *
   * @param vertex The {@link LoaderVertex} to add to the graph.
   * @throws LoaderException If a missing property is treated as an error or the labels could not be
   *     determined.
   */
  protected final void addVertex(LoaderVertex vertex) throws LoaderException, InterruptedException {
    addVertexKey(vertex);
    handleProperties(vertex);
    addVertexLabels(vertex);
    onEntityLoaded();
  }

  protected abstract Object getVertexPropValue(LoaderVertex vertex, String propKey, int propId);

  protected abstract void addVertexKey(LoaderVertex vertex);

  protected abstract void addVertexLabels(LoaderVertex vertex) throws LoaderException;

  /**
   * Every property receives exactly one value per vertex, using the default when missing, so all
   * property columns stay aligned.
   */
  private final void handleProperties(final LoaderVertex vertex) throws LoaderException {
    for (int propId = 0; propId < numVertexProps; propId++) {
      final String propKey = vertexPropertyConfigs.get(propId).getName();
      final Object o = getVertexPropValue(vertex, propKey, propId);
      if (o == null) {
        // May throw before the default is added when missing keys are configured as errors.
        handleMissingVertexPropKey(vertex.getId(), propKey);
        vPropHelpers[propId].addDefault();
      } else {
        vPropHelpers[propId].addValue(o);
      }
    }
  }
}
