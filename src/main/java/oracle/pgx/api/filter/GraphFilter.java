package oracle.pgx.api.filter;

import oracle.pgx.config.FilterExpressionConfig;
import oracle.pgx.filter.nodes.FilterExpression;

/**
 * The vertex or edge filter configured in a graph config's loading section, with its expression
 * parsed.
 */
public class GraphFilter {

  private final FilterType type;

  private final FilterExpression expression;

  private GraphFilter(FilterType type, FilterExpression expression) {
    this.type = type;
    this.expression = expression;
  }

  public static GraphFilter createFromFilterExpressionConfig(FilterExpressionConfig config) {
    // Parses the expression once, at creation. The type is taken as configured, so a config
    // without one gives a null type.
    return new GraphFilter(config.getType(), FilterExpression.parse(config.getExpression()));
  }

  public FilterType getType() {
    return type;
  }

  public FilterExpression getExpression() {
    return expression;
  }
}
