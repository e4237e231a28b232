package oracle.pgx.filter.evaluation.loading;

import java.util.HashMap;
import java.util.Map;

import oracle.pgx.config.GraphConfig;

/**
 * Values of the element a reader task is reading, for its {@link LoadingFilter}: one map each for
 * the (source) vertex, the destination vertex and the edge, keyed by property name, plus
 * {@value #KEY} and {@value #LABEL}. The filter's context holds these maps, so they are cleared
 * and refilled rather than replaced. One instance per task; not thread-safe.
 */
public class IntermediateLoadingResult {

  /**
   * Stored in the same map as property values, so a property named "id" and the key overwrite each
   * other; the later put wins.
   */
  static final String KEY = "id";

  /**
   * Shares the edge map with edge properties in the same way: a property named "label" and the
   * label overwrite each other.
   */
  static final String LABEL = "label";

  private final GraphConfig graphConfig;

  /**
   * Final because LoadingFilter's context holds these very maps; a new map would go unseen by the
   * filter.
   */
  private final Map<String, Object> sourceValues = new HashMap<>();

  private final Map<String, Object> destinationValues = new HashMap<>();

  private final Map<String, Object> edgeValues = new HashMap<>();

  public IntermediateLoadingResult(GraphConfig graphConfig) {
    this.graphConfig = graphConfig;
  }

  public GraphConfig getGraphConfig() {
    return graphConfig;
  }

  /** Clears the values of the previous element, so none leaks into the next evaluation. */
  public void reset() {
    // Call before filling in each element. Otherwise an element that lacks a value shows the
    // previous element's value instead of null.
    sourceValues.clear();
    destinationValues.clear();
    edgeValues.clear();
  }

  public void setCurrentSourceNodeKey(Object key) {
    sourceValues.put(KEY, key);
  }

  public void setCurrentDestinationNodeKey(Object key) {
    destinationValues.put(KEY, key);
  }

  public void setCurrentEdgeLabel(String label) {
    edgeValues.put(LABEL, label);
  }

  public void setSourceNodePropertyValue(String propertyName, Object value) {
    sourceValues.put(propertyName, value);
  }

  public void setDestinationNodePropertyValue(String propertyName, Object value) {
    destinationValues.put(propertyName, value);
  }

  public void setEdgePropertyValue(String propertyName, Object value) {
    edgeValues.put(propertyName, value);
  }

  Map<String, Object> getSourceValues() {
    return sourceValues;
  }

  Map<String, Object> getDestinationValues() {
    return destinationValues;
  }

  Map<String, Object> getEdgeValues() {
    return edgeValues;
  }
}
