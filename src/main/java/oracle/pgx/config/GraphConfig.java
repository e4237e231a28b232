package oracle.pgx.config;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.Constants;
import oracle.pgx.common.util.TemporalTypeUtils;

/**
 * Configuration of a graph to load. Format-specific configs extend it; every setting not set keeps
 * the default given here.
 */
public class GraphConfig implements CommonLoadableConfig {

  private String name;

  private Format format;

  /**
   * Defaults to LONG; getNodeKeyType and getVertexIdType both read this one field.
   */
  private IdType vertexIdType = IdType.LONG;

  /**
   * The setter keeps the caller's list itself, so later changes to that list change the vertex
   * property ids.
   */
  private List<GraphPropertyConfig> vertexProps = new ArrayList<>();

  private List<GraphPropertyConfig> edgeProps = new ArrayList<>();

  private GraphErrorHandlingConfig errorHandling = new GraphErrorHandlingConfig();

  private GraphLoadingConfig loading = new GraphLoadingConfig();

  private String dateFormat = "yyyy-MM-dd HH:mm:ss";

  /**
   * Only one of three sources: isLoadEdgeKeys also turns true when the loading section asks for an
   * edge id index or mapping.
   */
  private boolean loadEdgeKeys;

  private boolean skipVertexLoading;

  private boolean skipEdgeLoading;

  /**
   * Boxed Character, so a caller may set null; the default comes from Constants.
   */
  private Character vectorComponentDelimiter = Constants.DEFAULT_VECTOR_COMPONENTS_DELIMITER;

  /** Name of the graph, shown in messages. */
  public GraphConfig setName(String name) {
    this.name = name;
    return this;
  }

  public Format getFormat() {
    return format;
  }

  public GraphConfig setFormat(Format format) {
    this.format = format;
    return this;
  }

  /** Same as {@link #getVertexIdType()}. */
  public IdType getNodeKeyType() {
    return vertexIdType;
  }

  public IdType getVertexIdType() {
    return vertexIdType;
  }

  public GraphConfig setVertexIdType(IdType vertexIdType) {
    this.vertexIdType = vertexIdType;
    return this;
  }

  public GraphErrorHandlingConfig getErrorHandling() {
    return errorHandling;
  }

  public GraphConfig setErrorHandling(GraphErrorHandlingConfig errorHandling) {
    this.errorHandling = errorHandling;
    return this;
  }

  public int numNodeProperties() {
    return vertexProps.size();
  }

  public int numEdgeProperties() {
    return edgeProps.size();
  }

  /** Vertex property configs; the index in this list is the property id. */
  public List<GraphPropertyConfig> getVertexProps() {
    return vertexProps;
  }

  public GraphConfig setVertexProps(List<GraphPropertyConfig> vertexProps) {
    this.vertexProps = vertexProps;
    return this;
  }

  /** Edge property configs; the index in this list is the property id. */
  public List<GraphPropertyConfig> getEdgeProps() {
    return edgeProps;
  }

  public GraphConfig setEdgeProps(List<GraphPropertyConfig> edgeProps) {
    this.edgeProps = edgeProps;
    return this;
  }

  public GraphLoadingConfig getLoading() {
    return loading;
  }

  public GraphConfig setLoading(GraphLoadingConfig loading) {
    this.loading = loading;
    return this;
  }

  /** A new UTC format of the DATE pattern each call (see TemporalTypeUtils.createUtcDateFormat). */
  public DateFormat createDateFormat() {
    // DateFormat instances are not thread-safe, so give each thread its own instead of sharing
    // one.
    return TemporalTypeUtils.createUtcDateFormat(dateFormat);
  }

  /** SimpleDateFormat pattern of DATE property values. */
  public GraphConfig setDateFormat(String dateFormat) {
    this.dateFormat = dateFormat;
    return this;
  }

  /** True when asked for directly or when an edge id index or mapping needs the edge keys. */
  public boolean isLoadEdgeKeys() {
    // Reads the loading section on every call, so it must not be null; after setLoading(null) this
    // throws NullPointerException.
    return loadEdgeKeys || loading.isCreateEdgeIdIndex() || loading.isCreateEdgeIdMapping();
  }

  public GraphConfig setLoadEdgeKeys(boolean loadEdgeKeys) {
    this.loadEdgeKeys = loadEdgeKeys;
    return this;
  }

  public boolean isEdgeLabelLoadingEnabled() {
    return loading.loadEdgeLabel();
  }

  /** Whether the data lives in files; true for {@link AbstractFileGraphConfig}. */
  public boolean isFileFormat() {
    return false;
  }

  public boolean skipVertexLoading() {
    return skipVertexLoading;
  }

  public GraphConfig setSkipVertexLoading(boolean skipVertexLoading) {
    this.skipVertexLoading = skipVertexLoading;
    return this;
  }

  public boolean skipEdgeLoading() {
    return skipEdgeLoading;
  }

  public GraphConfig setSkipEdgeLoading(boolean skipEdgeLoading) {
    this.skipEdgeLoading = skipEdgeLoading;
    return this;
  }

  @Override
  public Character getVectorComponentDelimiter() {
    return vectorComponentDelimiter;
  }

  public GraphConfig setVectorComponentDelimiter(Character vectorComponentDelimiter) {
    this.vectorComponentDelimiter = vectorComponentDelimiter;
    return this;
  }

  @Override
  public String toString() {
    // Shows only name and format, enough to name the config in messages without listing its
    // properties.
    return getClass().getSimpleName() + "[name=" + name + ", format=" + format + "]";
  }
}
