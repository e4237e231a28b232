/*
 * Reuses LongProperty's storage, setters and getLongArray unchanged and only reports VERTEX as its
 * type, so vertex keys are stored and read like LONG values.
 */
package oracle.pgx.runtime.property.impl;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmNodeProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * VERTEX-reference column: a LONG column of vertex keys, typed VERTEX.
 */
public class NodeProperty extends LongProperty implements GmNodeProperty {

  public NodeProperty(DataStructureFactory dataStructureFactory, long size) {
    super(dataStructureFactory, size);
  }

  @Override
  public PropertyType getType() {
    return PropertyType.VERTEX;
  }
}
