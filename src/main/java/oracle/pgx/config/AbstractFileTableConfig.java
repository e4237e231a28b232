package oracle.pgx.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the configs of tables stored in files.
 */
public abstract class AbstractFileTableConfig extends GraphTableConfig {

  /**
   * Empty by default; the setter stores the given map as is, without copying it.
   */
  private Map<String, String> attributes = new HashMap<>();

  private List<String> uris = new ArrayList<>();

  /** File-system attributes used to open the files. */
  public Map<String, String> getAttributes() {
    return attributes;
  }

  public AbstractFileTableConfig setAttributes(Map<String, String> attributes) {
    this.attributes = attributes;
    return this;
  }

  public List<String> getUris() {
    return uris;
  }

  /**
   * The list is kept as passed; setters return this for chaining.
   */
  public AbstractFileTableConfig setUris(List<String> uris) {
    this.uris = uris;
    return this;
  }
}
