package oracle.pgx.loaders.api;

import java.util.Iterator;

import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.PgxObjectParser;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.string.IndexedStringPool;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.collections.lists.BigStringList;
import oracle.pgx.runtime.util.collections.lists.IndexedBigStringList;
import oracle.pgx.runtime.util.collections.lists.OnHeapBigStringSegmentList;

/**
 * {@link PropReadHelper} implementation that parses the values of a property as vertex labels.
 * When copying, each non-null value is added to the destination set property.
 */
final class PropAsVertexLabelsReadHelperSimple extends PooledStringPropReadHelper {

  private BigStringList list;
  private Iterator<String> copyIterator;
  private GmSetProperty<String> dest;

  /**
   * Constructor.
   *
   * @param dataStructureFactory  factory for generating various arrays (local or distributed)
   * @param errorHandlingConfig error handling configuration
   * @param globalStringPool global string pool to use for any string properties. If null the strings are kept in an on-heap list
   */
  PropAsVertexLabelsReadHelperSimple(DataStructureFactory dataStructureFactory, PgxObjectParser.ErrorHandlingConfig errorHandlingConfig, IndexedStringPool globalStringPool) {
    // No property name or default value is passed, so `defVal` is null and the parser is built
    // without them. `getValueFor` therefore returns its input unchanged instead of substituting a
    // default.
    super(null, null, errorHandlingConfig);

    if (globalStringPool == null) {
      this.list = new OnHeapBigStringSegmentList();
    } else {
      this.list = new IndexedBigStringList(dataStructureFactory, globalStringPool);
    }
  }

  @Override
  public void addValue(Object obj, long lineNumber) throws LoaderException {
    String value = objectParser.parseToVertexLabels(obj, lineNumber);
    list.add(poolString(value));
    // Counts only parsed values, not defaults, so the element size can be lower than `size()`.
    setElementSize(getElementSize() + 1);
  }

  @Override
  public void addDefault() {
    // Null marks a missing value. It keeps the indices aligned with the other readers, and
    // `copyValue` skips it, so that destination entry gets no label.
    list.add(null);
  }


  @Override
  public long size() {
    return list.size();
  }

  @Override
  public void prepareCopy(GmProperty<?> destination) {
    // Unchecked cast: a destination that is not a `GmSetProperty` fails here with a
    // `ClassCastException`.
    dest = (GmSetProperty<String>) destination;
    copyIterator = list.iterator();
  }

  @Override
  public void copyNextElement(long destIdx) {
    copyValue(destIdx, copyIterator.next());
  }

  @Override
  public void copyElement(long srcIdx, long destIdx) {
    copyValue(destIdx, list.get(srcIdx));
  }

  private void copyValue(long destIdx, String val) {
    if (val != null) {
      dest.add(destIdx, val);
    }
  }

  @Override
  public void close() {
    // Nulling the list makes a second `close()` a no-op.
    if (list != null) {
      list.close();
      list = null;
    }
    dest = null;
  }

  @Override
  public Object getValueFor(Object obj) throws LoaderException {
    return obj;
  }

}
