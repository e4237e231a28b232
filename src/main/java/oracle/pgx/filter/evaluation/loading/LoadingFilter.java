package oracle.pgx.filter.evaluation.loading;

import oracle.pgx.api.filter.FilterType;
import oracle.pgx.api.filter.GraphFilter;
import oracle.pgx.config.Format;
import oracle.pgx.filter.nodes.FilterExpression;

import org.apache.commons.jexl3.MapContext;

/**
 * A filter expression bound to the {@link IntermediateLoadingResult} of one reader task; evaluate()
 * answers it for the element the result currently holds.
 * <p>
 * Expressions use JEXL syntax (e.g. {@code vertex.age >= 18 && vertex.name =~ 'A.*'}) and see
 * these variables:
 * <ul>
 * <li>VERTEX filter: {@code vertex.id} (the vertex key) and {@code vertex.<prop>} (its property
 * values by name);</li>
 * <li>EDGE filter: {@code src.id} and {@code dst.id} (the endpoint keys), {@code src.<prop>} and
 * {@code dst.<prop>} (endpoint property values, set only when the vertices were loaded before
 * the edges with a key mapping), {@code edge.label} and {@code edge.<prop>}.</li>
 * </ul>
 * A property named {@code id} (or {@code label} on an edge) hides the key (label). A value the
 * element lacks reads as null, and comparisons with null are false. An expression that gives no
 * boolean fails with an {@link IllegalStateException}; evaluation errors are thrown as
 * {@link org.apache.commons.jexl3.JexlException}, which ends the load.
 */
public class LoadingFilter {

  private final FilterExpression expression;

  private final MapContext context;

  /**
   * Instances come only from the static factories, which bind the context to a result.
   */
  private LoadingFilter(FilterExpression expression, MapContext context) {
    this.expression = expression;
    this.context = context;
  }

  /**
   * The filter sees only the result passed here; a task must refill this same instance for each
   * element.
   */
  public static LoadingFilter createFromIntermediateLoadingResult(
      FilterExpression expression, IntermediateLoadingResult result, IntermediatePrepareContext prepareContext) {
    // The context holds the result's maps themselves, so refilling the result updates it.
    MapContext context = new MapContext();
    // VERTEX binds only "vertex"; every other filter type binds "src", "dst" and "edge".
    if (prepareContext.getFilterType() == FilterType.VERTEX) {
      // A vertex filter reads the source map, so readers fill a vertex's key and values through
      // the source-node setters.
      context.set("vertex", result.getSourceValues());
    } else {
      context.set("src", result.getSourceValues());
      context.set("dst", result.getDestinationValues());
      context.set("edge", result.getEdgeValues());
    }
    return new LoadingFilter(expression, context);
  }

  public static LoadingFilter createFromIntermediateLoadingResult(
      GraphFilter filter, IntermediateLoadingResult result, Format format) {
    // Property names and types come from the graph config the result was built with, not from the
    // filter.
    IntermediatePrepareContext prepareContext = new IntermediatePrepareContext(filter.getType(), format);
    prepareContext.setIntermediateLoadingResult(result);
    prepareContext.setPropertyNameAndTypesFromGraphConfig(result.getGraphConfig());
    return createFromIntermediateLoadingResult(filter.getExpression(), result, prepareContext);
  }

  /** True if the element currently held in the bound result passes the filter. */
  public boolean evaluate() {
    Object value = expression.evaluate(context);
    // A null result is no Boolean and throws too. For example, "vertex.age" alone on a vertex that
    // lacks age gives null, since the engine is not strict.
    if (value instanceof Boolean) {
      return (Boolean) value;
    }
    throw new IllegalStateException(
        "Filter expression '" + expression + "' gave " + value + " instead of a boolean");
  }
}
