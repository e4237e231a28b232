package oracle.pgx.filter.nodes;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlExpression;

/**
 * A filter expression, parsed once into a JEXL expression. Parsed expressions are thread-safe, so
 * one instance may be evaluated by several reader tasks, each with its own context.
 */
public final class FilterExpression {

  /**
   * Not strict: a value the element lacks reads as null (comparisons with it are false) instead of
   * failing the load. Not silent: any other evaluation error is thrown.
   */
  private static final JexlEngine ENGINE = new JexlBuilder().strict(false).silent(false).create();

  private final JexlExpression expression;

  private FilterExpression(JexlExpression expression) {
    this.expression = expression;
  }

  /**
   * @throws org.apache.commons.jexl3.JexlException if the text is not a valid expression
   */
  public static FilterExpression parse(String text) {
    // Each call parses the text again; parse once and share the instance across tasks.
    return new FilterExpression(ENGINE.createExpression(text));
  }

  /** Evaluates the expression with the variables of the given context. */
  public Object evaluate(JexlContext context) {
    // Errors other than missing values are thrown as JexlException, since the engine is not
    // silent.
    return expression.evaluate(context);
  }

  @Override
  public String toString() {
    // The source text, which LoadingFilter's error message shows.
    return expression.getSourceText();
  }
}
