/*
 * Buffers one set of strings per entity and copies the sets into a set property. addValue parses
 * each object into a set, using the pool from PooledStringPropReadHelper when one exists, and adds
 * the set's size to a running element count. addDefault appends the default set. The copy methods
 * add each string of a stored set at one destination index. close only drops the list and
 * destination references.
 */
package oracle.pgx.loaders.api;

import java.util.Iterator;
import java.util.Set;

import oracle.pgx.common.util.UnboxedDefaultValue;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.PgxObjectParser;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.util.collections.lists.BigObjectList;
import oracle.pgx.runtime.util.collections.lists.OnHeapBigObjectSegmentList;

final public class PropReadHelperStringSet extends PooledStringPropReadHelper {

  private BigObjectList<Set<String>> list =
      new OnHeapBigObjectSegmentList<Set<String>>(Set[]::new);

  private GmSetProperty<String> dest;

  private Iterator<Set<String>> copyIterator;

  PropReadHelperStringSet(
      final String propertyName,
      final UnboxedDefaultValue defVal,
      final PgxObjectParser.ErrorHandlingConfig errorHandlingConfig) {
    super(propertyName, defVal, errorHandlingConfig);
  }

  @Override
  public void addValue(Object o, final long lineNumber) throws LoaderException {
    final Set<String> set =
        this.objectParser.parseToStringSet(o, hasStringPool(), this.stringPool, lineNumber);
    // Running total over the parsed sets; for example, {a, b} then {c} gives 3.
    setElementSize(getElementSize() + set.size());
    this.list.add(set);
  }

  @Override
  public void addDefault() {
    this.list.add(defVal.getStringSet());
  }

  @Override
  public long size() {
    return this.list.size();
  }

  @Override
  public void prepareCopy(GmProperty<?> dest) {
    // Unchecked raw cast: a property that is not a set property fails with ClassCastException.
    this.dest = (GmSetProperty) dest;
    this.copyIterator = this.list.iterator();
  }

  @Override
  public void copyElement(long srcIdx, long destIdx) {

    final Set<String> values = this.list.get(srcIdx);

    for (String value : values) {
      this.dest.add(destIdx, value);
    }
  }

  @Override
  public void copyNextElement(long destIdx) {

    // prepareCopy must run first; each call consumes one set.
    final Set<String> values = this.copyIterator.next();

    for (String value : values) {
      this.dest.add(destIdx, value);
    }
  }

  @Override
  public Object getValueFor(Object o) throws LoaderException {
    if (o == null) {
      return defVal.getStringSet();
    }
    return o;
  }

  @Override
  public void close() {
    this.list = null;
    this.dest = null;
  }
}
