package oracle.pgx.config;

import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import oracle.pgx.common.types.PropertyType;

/**
 * Turns temporal format settings into the DateTimeFormatter lists the property parsers try in
 * order.
 */
public class GraphFormatConfig {

  /**
   * Only static helpers; no instances.
   */
  private GraphFormatConfig() {
  }

  /**
   * Formats of a temporal property that gives none of its own: the ISO format of its type (a
   * loadable config holds no temporal patterns of its own). Empty for a non-temporal type.
   */
  public static List<DateTimeFormatter> getDefaultFormats(CommonLoadableConfig loadable, PropertyType type) {
    // Switching on a null type throws NullPointerException.
    switch (type) {
      case LOCAL_DATE:
        return List.of(DateTimeFormatter.ISO_LOCAL_DATE);
      case TIME:
        return List.of(DateTimeFormatter.ISO_LOCAL_TIME);
      case TIMESTAMP:
        return List.of(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
      case TIME_WITH_TIMEZONE:
        return List.of(DateTimeFormatter.ISO_OFFSET_TIME);
      case TIMESTAMP_WITH_TIMEZONE:
        return List.of(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
      default:
        // Any other type gets an empty, immutable list.
        return List.of();
    }
  }

  /**
   * One formatter per pattern of the property, in the given order.
   */
  public static List<DateTimeFormatter> getFormats(GraphPropertyConfig property) {
    // DateTimeFormatter.ofPattern throws IllegalArgumentException on an invalid pattern. An empty
    // pattern list gives an empty result, and a null list throws NullPointerException.
    return property.getFormat().stream().map(DateTimeFormatter::ofPattern).collect(Collectors.toList());
  }
}
