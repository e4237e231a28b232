package oracle.pgx.config;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.Constants;
import oracle.pgx.common.util.TemporalTypeUtils;

/**
 * Config of one vertex, edge or row table. Format-specific configs extend it; every setting not
 * set keeps the default given here.
 */
public class GraphTableConfig implements CommonLoadableConfig {

  private String name;

  private Format format;

  /**
   * Row, source and destination key types all default to LONG, each set on its own.
   */
  private IdType idType = IdType.LONG;

  private IdType sourceVertexIdType = IdType.LONG;

  private IdType destinationVertexIdType = IdType.LONG;

  /**
   * Null by default; only edge tables set the source and destination table names.
   */
  private String sourceVertexTable;

  private String destinationVertexTable;

  private boolean keyMappingEnabled;

  private boolean labelLoadingEnabled;

  /**
   * True by default, so a table whose rows have no keys must turn it off explicitly.
   */
  private boolean hasKeys = true;

  /**
   * setProps keeps the caller's list itself; reordering that list later changes the property ids.
   */
  private List<GraphPropertyConfig> props = new ArrayList<>();

  private GraphErrorHandlingConfig errorHandling = new GraphErrorHandlingConfig();

  /**
   * Holds no setting yet; it is kept so the table config has its loading section.
   */
  private TableLoadingConfig loading = new TableLoadingConfig();

  /**
   * Same default as GraphConfig, but a separate field: changing the graph's date pattern does not
   * change a table's.
   */
  private String dateFormat = "yyyy-MM-dd HH:mm:ss";

  private Character vectorComponentDelimiter = Constants.DEFAULT_VECTOR_COMPONENTS_DELIMITER;

  public Format getFormat() {
    return format;
  }

  public GraphTableConfig setFormat(Format format) {
    this.format = format;
    return this;
  }

  /** Table name; also the label of all its vertices or edges. */
  public String getName() {
    return name;
  }

  public GraphTableConfig setName(String name) {
    this.name = name;
    return this;
  }

  /** Key type of the table's rows, vertices or edges. */
  public IdType getIdType() {
    return idType;
  }

  public GraphTableConfig setIdType(IdType idType) {
    this.idType = idType;
    return this;
  }

  public IdType getSourceVertexIdType() {
    return sourceVertexIdType;
  }

  public GraphTableConfig setSourceVertexIdType(IdType sourceVertexIdType) {
    this.sourceVertexIdType = sourceVertexIdType;
    return this;
  }

  public IdType getDestinationVertexIdType() {
    return destinationVertexIdType;
  }

  public GraphTableConfig setDestinationVertexIdType(IdType destinationVertexIdType) {
    this.destinationVertexIdType = destinationVertexIdType;
    return this;
  }

  /** Name of the vertex table the edges start from (edge tables). */
  public String getSourceVertexTable() {
    return sourceVertexTable;
  }

  public GraphTableConfig setSourceVertexTable(String sourceVertexTable) {
    this.sourceVertexTable = sourceVertexTable;
    return this;
  }

  /** Name of the vertex table the edges end at (edge tables). */
  public String getDestinationVertexTable() {
    return destinationVertexTable;
  }

  public GraphTableConfig setDestinationVertexTable(String destinationVertexTable) {
    this.destinationVertexTable = destinationVertexTable;
    return this;
  }

  /**
   * Whether the key mapping is kept after loading; for an edge table also whether edge keys are
   * read. Off by default, as edge tables need not carry edge keys.
   */
  public boolean isKeyMappingEnabled() {
    return keyMappingEnabled;
  }

  public GraphTableConfig setKeyMappingEnabled(boolean keyMappingEnabled) {
    this.keyMappingEnabled = keyMappingEnabled;
    return this;
  }

  public boolean isLabelLoadingEnabled() {
    return labelLoadingEnabled;
  }

  public GraphTableConfig setLabelLoadingEnabled(boolean labelLoadingEnabled) {
    this.labelLoadingEnabled = labelLoadingEnabled;
    return this;
  }

  /** Whether rows carry keys; rows without keys are numbered 0..n-1. */
  public boolean hasKeys() {
    return hasKeys;
  }

  public GraphTableConfig setHasKeys(boolean hasKeys) {
    this.hasKeys = hasKeys;
    return this;
  }

  /** Property configs; the index in this list is the property id. */
  public List<GraphPropertyConfig> getProps() {
    return props;
  }

  public GraphTableConfig setProps(List<GraphPropertyConfig> props) {
    this.props = props;
    return this;
  }

  /**
   * Equals the highest property id plus one.
   */
  public int numProperties() {
    return props.size();
  }

  public GraphErrorHandlingConfig getErrorHandling() {
    return errorHandling;
  }

  public GraphTableConfig setErrorHandling(GraphErrorHandlingConfig errorHandling) {
    this.errorHandling = errorHandling;
    return this;
  }

  public TableLoadingConfig getLoading() {
    return loading;
  }

  public GraphTableConfig setLoading(TableLoadingConfig loading) {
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
  public GraphTableConfig setDateFormat(String dateFormat) {
    this.dateFormat = dateFormat;
    return this;
  }

  @Override
  public Character getVectorComponentDelimiter() {
    return vectorComponentDelimiter;
  }

  public GraphTableConfig setVectorComponentDelimiter(Character vectorComponentDelimiter) {
    this.vectorComponentDelimiter = vectorComponentDelimiter;
    return this;
  }

  @Override
  public String toString() {
    // Shows only name and format, enough to name the table in messages.
    return getClass().getSimpleName() + "[name=" + name + ", format=" + format + "]";
  }
}
