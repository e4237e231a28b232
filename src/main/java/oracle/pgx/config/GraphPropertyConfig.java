package oracle.pgx.config;

import java.util.ArrayList;
import java.util.List;

import oracle.pgx.common.types.PropertyType;

/**
 * Config of one vertex, edge or table property.
 */
public class GraphPropertyConfig {

  /**
   * Name and type are fixed at construction; only dimension, default value and formats can change.
   */
  private final String name;

  private final PropertyType type;

  /**
   * Starts at 0, so a property is a scalar until a dimension is set.
   */
  private int dimension;

  private Object parsedDefaultValue;

  /**
   * Starts as an empty mutable list; setFormat keeps the caller's list itself instead of copying
   * it.
   */
  private List<String> format = new ArrayList<>();

  public GraphPropertyConfig(String name, PropertyType type) {
    this.name = name;
    this.type = type;
  }

  public String getName() {
    return name;
  }

  public PropertyType getType() {
    return type;
  }

  /** 0 for a scalar, the number of components for a vector. */
  public int getDimension() {
    return dimension;
  }

  public GraphPropertyConfig setDimension(int dimension) {
    this.dimension = dimension;
    return this;
  }

  /** Default value already of the property's type; null = the type's natural default. */
  public Object getParsedDefaultValue() {
    return parsedDefaultValue;
  }

  public GraphPropertyConfig setParsedDefaultValue(Object parsedDefaultValue) {
    this.parsedDefaultValue = parsedDefaultValue;
    return this;
  }

  /** Patterns of temporal values; empty = the config's defaults. */
  public List<String> getFormat() {
    return format;
  }

  public GraphPropertyConfig setFormat(List<String> format) {
    this.format = format;
    return this;
  }
}
