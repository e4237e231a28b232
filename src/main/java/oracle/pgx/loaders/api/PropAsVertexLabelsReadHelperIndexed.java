/*
 * Reads a delimited property value into vertex labels in the same way as the String-set reader,
 * but stores each element's labels as a set of integer ids from a shared IndexedStringPool. Ids
 * are obtained with put during addValue. When copying into the destination GmSetProperty,
 * IndexedIterator turns the ids back into strings. Element order, the need to call prepareCopy
 * first, and close behave as in the String-set reader.
 */
package oracle.pgx.loaders.api;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.ints.IntSets;

import java.util.Iterator;
import java.util.StringTokenizer;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.UnboxedDefaultValue;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.PgxObjectParser.ErrorHandlingConfig;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.string.IndexedIterator;
import oracle.pgx.runtime.string.IndexedStringPool;
import oracle.pgx.runtime.util.collections.lists.BigObjectList;
import oracle.pgx.runtime.util.collections.lists.OnHeapBigObjectSegmentList;

final class PropAsVertexLabelsReadHelperIndexed extends PooledStringPropReadHelper {
    private static final String EMPTY_LABEL="";
    private BigObjectList<IntSet> list;
    private GmSetProperty<String> dest;
    private Iterator<IntSet> copyIterator;
    private final String delimiter;
    private final IndexedStringPool indexedStringPool;
    /**
     * The default label set is converted to ids once. addDefault stores this same instance for
     * every default element, so it must not be modified.
     */
    private final IntSet processedDefaultValue;

    PropAsVertexLabelsReadHelperIndexed(ErrorHandlingConfig errorHandlingConfig, String delimiter, IndexedStringPool indexedStringPool) {
        super(null, createDefaultValue(), errorHandlingConfig);
        this.list = new OnHeapBigObjectSegmentList<>(IntSet[]::new);
        this.delimiter = delimiter;
        this.indexedStringPool = indexedStringPool;
        // Each default string is put into the indexed pool and its id collected into an
        // IntOpenHashSet.
        this.processedDefaultValue = defVal.getStringSet().stream()
                .mapToInt(indexedStringPool::put)
                .collect(IntOpenHashSet::new, IntOpenHashSet::add, IntOpenHashSet::addAll);
    }

    private static UnboxedDefaultValue createDefaultValue() {
        return new UnboxedDefaultValue(PropertyType.RO_STRING_SET, null);
    }

    @Override
    public void addValue(Object o, long lineNumber) throws LoaderException {
        String stringValue = objectParser.parseToVertexLabels(o, lineNumber);
        IntSet labels = getLabels(stringValue);
        // The element size grows by the number of distinct ids in each value.
        setElementSize(getElementSize() + labels.size());
        list.add(labels);
    }

    /**
     * An empty value maps to a set holding only the id of the empty-string label. Otherwise each
     * token first goes through the optional StringPool and is then put into the indexed pool. The
     * set keeps each returned id only once.
     */
    private IntSet getLabels(String stringValue) {
        if (stringValue.length() == 0) {
            return IntSets.singleton(indexedStringPool.put(EMPTY_LABEL));
        }
        IntSet set = new IntOpenHashSet();
        StringTokenizer stringTokenizer = new StringTokenizer(stringValue, delimiter, false);
        while (stringTokenizer.hasMoreTokens()) {
            String nextLabel = stringTokenizer.nextToken();
            String pooled = poolString(nextLabel);
            int stringId = indexedStringPool.put(pooled);
            set.add(stringId);
        }
        return set;
    }

    @Override
    public void addDefault() {
        list.add(processedDefaultValue);
    }

    @Override
    public long size() {
        return list.size();
    }

    @Override
    public void prepareCopy(GmProperty<?> dest) {
        this.dest = (GmSetProperty<String>) dest;
        this.copyIterator = list.iterator();
    }

    @Override
    public void copyElement(long srcIdx, long destIdx) {
        IntSet labelIds = list.get(srcIdx);
        setLabels(destIdx, labelIds);
    }

    /**
     * Resolves each id back to its string through the indexed pool and adds it at destIdx.
     */
    private void setLabels(long destIdx, IntSet labelIds) {
        for (String label : IndexedIterator.createIterable(labelIds, indexedStringPool)) {
            dest.add(destIdx, label);
        }
    }

    /**
     * Takes the next stored set in list order, starting from the iterator that prepareCopy
     * created.
     */
    @Override
    public void copyNextElement(long destIdx) {
        setLabels(destIdx, copyIterator.next());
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
