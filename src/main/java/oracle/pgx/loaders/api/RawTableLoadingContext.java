/*
 * Answers a loader's configuration questions from a GraphTableConfig. The single key-mapping flag
 * and the single label-loading flag serve both vertices and edges. Loading a vertex property as a
 * label is never enabled. Deferred vertex merging is on only when missing vertices are to be
 * created. The data-source version is the first file's last-modified time for file-based tables,
 * and the current nanoTime for any other table source.
 */
package oracle.pgx.loaders.api;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import oracle.pgx.config.AbstractFileTableConfig;
import oracle.pgx.config.GraphErrorHandlingConfig;
import oracle.pgx.config.GraphTableConfig;
import oracle.pgx.config.OnMissingVertex;
import oracle.pgx.config.TableLoadingConfig;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.vfs.VirtualFile;
import oracle.pgx.vfs.VirtualFileManager;

public class RawTableLoadingContext extends AbstractLoadingContext {

  protected final GraphTableConfig tableConfig;

  public RawTableLoadingContext(TaskContext origin, List<GraphBuilderListener> listeners, GraphTableConfig config) {
    super(origin, listeners);
    this.tableConfig = config;
  }

  public boolean isKeyMappingEnabled() {
    return tableConfig.isKeyMappingEnabled();
  }

  public boolean isLabelLoadingEnabled() {
    return tableConfig.isLabelLoadingEnabled();
  }

  @Override
  public boolean isEdgeKeyMappingEnabled() {
    return isKeyMappingEnabled();
  }

  @Override
  public boolean isEdgeLabelLoadingEnabled() {
    return isLabelLoadingEnabled();
  }

  @Override
  public boolean isVertexLabelsLoadingEnabled() {
    return isLabelLoadingEnabled();
  }

  @Override
  public boolean isVertexPropertyAsLabelLoadingEnabled() {
    return false;
  }

  @Override
  public boolean isDeferVertexMergingEnabled() {
    // Deferral is on only for OnMissingVertex.CREATE_VERTEX. Every other setting leaves it off.
    return tableConfig.getErrorHandling().getOnMissingVertex() == OnMissingVertex.CREATE_VERTEX;
  }

  @Override
  public String getDataSourceVersion() throws LoaderException {
    // File-backed tables report the modification time of their first URI as the version string.
    if (tableConfig instanceof AbstractFileTableConfig) {
      try {
        return String.valueOf(getLastModifiedTimestamp((AbstractFileTableConfig) tableConfig));
      } catch (IOException e) {
        // The IOException from the file lookup is rethrown wrapped in a LoaderException.
        throw new LoaderException(e);
      }
    }
    // Fallback for non-file table sources
    return String.valueOf(System.nanoTime());
  }

  @Override
  public GraphErrorHandlingConfig getErrorHandlingConfig() {
    return tableConfig.getErrorHandling();
  }

  @Override
  public String getPropertyValueDelimiter() {
    return null;
  }

  public TableLoadingConfig getLoadingConfig() {
    return tableConfig.getLoading();
  }

  /**
   * Only the first URI is consulted, using the config's attributes for the lookup. The config must
   * therefore list at least one URI, or get(0) throws.
   */
  protected static long getLastModifiedTimestamp(AbstractFileTableConfig tableConfig) throws IOException {
    Map<String, String> attributes = tableConfig.getAttributes();
    VirtualFile file = VirtualFileManager.getInstance().find(tableConfig.getUris().get(0), attributes);
    return file.getLastModifiedTimestamp();
  }

  public GraphTableConfig getTableConfig() {
    return tableConfig;
  }
}
