/*
 * Holds the file-system attributes and vertex file URIs of file-based graph configs, and marks
 * them as file formats.
 */
package oracle.pgx.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the configs of graphs stored in files.
 */
public abstract class AbstractFileGraphConfig extends GraphConfig {

  /**
   * The setters store the given map or list itself, replacing these defaults.
   */
  private Map<String, String> attributes = new HashMap<>();

  private List<String> vertexUris = new ArrayList<>();

  /** File-system attributes used to open the files. */
  public Map<String, String> getAttributes() {
    return attributes;
  }

  public AbstractFileGraphConfig setAttributes(Map<String, String> attributes) {
    this.attributes = attributes;
    return this;
  }

  public List<String> getVertexUris() {
    return vertexUris;
  }

  public AbstractFileGraphConfig setVertexUris(List<String> vertexUris) {
    this.vertexUris = vertexUris;
    return this;
  }

  @Override
  public boolean isFileFormat() {
    // Always true here, unlike the GraphConfig default of false.
    return true;
  }
}
