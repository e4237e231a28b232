package oracle.pgx.config;

/**
 * Error-handling section of a graph or table config. Each policy a caller leaves unset keeps its
 * default: loading stops on bad data, except that a missing property value is reported once per
 * property and value conversions are reported once.
 */
public class GraphErrorHandlingConfig {

  /**
   * A missing property value is reported once rather than stopping the load.
   */
  private OnMismatch onMissedPropKey = OnMismatch.LOG_WARN_ONCE;

  /**
   * Default ERROR: an edge to a vertex that was not loaded stops the load instead of being dropped
   * or creating the vertex.
   */
  private OnMissingVertex onMissingVertex = OnMissingVertex.ERROR;

  private OnMismatch onTypeMismatch = OnMismatch.ERROR;

  private OnMismatch onVectorLengthMismatch = OnMismatch.ERROR;

  /**
   * Conversions are reported once; a value that can't be parsed at all still stops the load.
   */
  private OnMismatch onPropTypeConversion = OnMismatch.LOG_WARN_ONCE;

  /** Policy for an element that lacks a value of a configured property. */
  public OnMismatch getOnMissedPropKey() {
    return onMissedPropKey;
  }

  public GraphErrorHandlingConfig setOnMissedPropKey(OnMismatch onMissedPropKey) {
    this.onMissedPropKey = onMissedPropKey;
    return this;
  }

  /** Policy for an edge whose endpoint is not a loaded vertex. */
  public OnMissingVertex getOnMissingVertex() {
    return onMissingVertex;
  }

  public GraphErrorHandlingConfig setOnMissingVertex(OnMissingVertex onMissingVertex) {
    this.onMissingVertex = onMissingVertex;
    return this;
  }

  /** Policy for a value that can't be parsed as the property's type. */
  public OnMismatch getOnTypeMismatch() {
    return onTypeMismatch;
  }

  public GraphErrorHandlingConfig setOnTypeMismatch(OnMismatch onTypeMismatch) {
    this.onTypeMismatch = onTypeMismatch;
    return this;
  }

  /** Policy for a vector value with another number of components than the property's dimension. */
  public OnMismatch getOnVectorLengthMismatch() {
    return onVectorLengthMismatch;
  }

  public GraphErrorHandlingConfig setOnVectorLengthMismatch(OnMismatch onVectorLengthMismatch) {
    this.onVectorLengthMismatch = onVectorLengthMismatch;
    return this;
  }

  /** Policy for a typed value that had to be converted to the property's type. */
  public OnMismatch getOnPropTypeConversion() {
    return onPropTypeConversion;
  }

  public GraphErrorHandlingConfig setOnPropTypeConversion(OnMismatch onPropTypeConversion) {
    this.onPropTypeConversion = onPropTypeConversion;
    return this;
  }
}
