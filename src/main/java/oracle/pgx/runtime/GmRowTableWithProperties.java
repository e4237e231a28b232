/*
 * Pairs a row table with its named property columns; the map goes to the superclass constructor
 * and is read back through getPropertiesWithNames.
 */
package oracle.pgx.runtime;

import oracle.pgx.runtime.property.PropertyMap;

/**
 * A loaded row table with its properties.
 */
public class GmRowTableWithProperties extends GmEntityTableWithProperties {

  private final GmRowTable rowTable;

  public GmRowTableWithProperties(GmRowTable rowTable, PropertyMap properties) {
    super(properties);
    this.rowTable = rowTable;
  }

  public GmRowTable getRowTable() {
    return rowTable;
  }

  public PropertyMap getPropertiesWithNames() {
    return properties;
  }
}
