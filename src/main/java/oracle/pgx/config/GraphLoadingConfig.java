package oracle.pgx.config;

/**
 * The "loading" section of a graph config. By default only vertices, edges and their properties
 * are loaded: no labels, no edge ids, no filter.
 */
public class GraphLoadingConfig {

  /**
   * Either this flag or createEdgeIdMapping makes GraphConfig.isLoadEdgeKeys true, even when
   * loadEdgeKeys itself is false.
   */
  private boolean createEdgeIdIndex;

  private boolean createEdgeIdMapping;

  /**
   * GraphConfig.isEdgeLabelLoadingEnabled reads this flag.
   */
  private boolean loadEdgeLabel;

  private boolean loadVertexLabels;

  /**
   * Null by default, so no vertex property becomes labels unless one is named.
   */
  private String useVertexPropertyValueAsLabel;

  private String propertyValueDelimiter;

  /**
   * Starts as an empty config so getFilter is never null; setFilter(null) would end that.
   */
  private FilterExpressionConfig filter = new FilterExpressionConfig();

  public boolean isCreateEdgeIdIndex() {
    return createEdgeIdIndex;
  }

  public GraphLoadingConfig setCreateEdgeIdIndex(boolean createEdgeIdIndex) {
    this.createEdgeIdIndex = createEdgeIdIndex;
    return this;
  }

  public boolean isCreateEdgeIdMapping() {
    return createEdgeIdMapping;
  }

  public GraphLoadingConfig setCreateEdgeIdMapping(boolean createEdgeIdMapping) {
    this.createEdgeIdMapping = createEdgeIdMapping;
    return this;
  }

  public boolean loadEdgeLabel() {
    return loadEdgeLabel;
  }

  public GraphLoadingConfig setLoadEdgeLabel(boolean loadEdgeLabel) {
    this.loadEdgeLabel = loadEdgeLabel;
    return this;
  }

  public boolean loadVertexLabels() {
    return loadVertexLabels;
  }

  public GraphLoadingConfig setLoadVertexLabels(boolean loadVertexLabels) {
    this.loadVertexLabels = loadVertexLabels;
    return this;
  }

  /** Name of the vertex property whose value becomes the vertex labels; null or empty = none. */
  public String getUseVertexPropertyValueAsLabel() {
    return useVertexPropertyValueAsLabel;
  }

  public GraphLoadingConfig setUseVertexPropertyValueAsLabel(String useVertexPropertyValueAsLabel) {
    this.useVertexPropertyValueAsLabel = useVertexPropertyValueAsLabel;
    return this;
  }

  /** Splits a label value into several labels; null = no splitting. */
  public String getPropertyValueDelimiter() {
    return propertyValueDelimiter;
  }

  public GraphLoadingConfig setPropertyValueDelimiter(String propertyValueDelimiter) {
    this.propertyValueDelimiter = propertyValueDelimiter;
    return this;
  }

  /** Never null: an empty filter config means no filter. */
  public FilterExpressionConfig getFilter() {
    return filter;
  }

  public GraphLoadingConfig setFilter(FilterExpressionConfig filter) {
    this.filter = filter;
    return this;
  }
}
