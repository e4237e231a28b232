package oracle.pgx.runtime.property;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Property columns by name, in insertion (configuration) order.
 */
public class PropertyMap extends LinkedHashMap<String, GmProperty<?>> {

  private static final long serialVersionUID = 1L;

  public PropertyMap() {
  }

  /** Sized so that expectedSize entries fit without rehashing. */
  public PropertyMap(int expectedSize) {
    // For example, an expectedSize of 12 gives a capacity of 17, above 12 / 0.75 = 16, so 12
    // entries fit under the default load factor.
    super((int) (expectedSize / 0.75f) + 1);
  }

  public PropertyMap(Map<String, ? extends GmProperty<?>> properties) {
    super(properties);
  }
}
