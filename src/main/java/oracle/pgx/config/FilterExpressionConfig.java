package oracle.pgx.config;

import oracle.pgx.api.filter.FilterType;

import org.apache.commons.lang3.StringUtils;

/**
 * The loading filter of a graph config: a vertex or edge filter expression, or none (the no-arg
 * constructor). The expression syntax and its variables are described in
 * {@link oracle.pgx.filter.evaluation.loading.LoadingFilter}.
 */
public class FilterExpressionConfig {

  private final FilterType type;

  private final String expression;

  /** No filter. */
  public FilterExpressionConfig() {
    // Both values are null, so isEmpty is true.
    this(null, null);
  }

  public FilterExpressionConfig(FilterType type, String expression) {
    this.type = type;
    this.expression = expression;
  }

  /** True when no expression is configured. */
  public boolean isEmpty() {
    // Null, "" and whitespace-only all count as empty, whatever the type.
    return StringUtils.isBlank(expression);
  }

  public FilterType getType() {
    return type;
  }

  public String getExpression() {
    return expression;
  }
}
