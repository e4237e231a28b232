/*
 * Splits a delimited property value into a set of vertex-label strings for each element and later
 * copies those sets into a GmSetProperty. addValue or addDefault appends one set per element, in
 * arrival order. prepareCopy must run before copyElement or copyNextElement, and each of these
 * adds every label of a stored set at the destination index. close drops the stored sets and the
 * destination.
 */
package oracle.pgx.loaders.api;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.UnboxedDefaultValue;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.PgxObjectParser.ErrorHandlingConfig;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.util.collections.lists.BigObjectList;
import oracle.pgx.runtime.util.collections.lists.OnHeapBigObjectSegmentList;

final class PropAsVertexLabelsReadHelper extends PooledStringPropReadHelper {
    /**
     * Holds one entry per element; a position in this list is the source index that copyElement
     * reads.
     */
    private BigObjectList<Set<String>> list;
    private GmSetProperty<String> dest;
    private Iterator<Set<String>> copyIterator;
    private final String delimiter;

    PropAsVertexLabelsReadHelper(ErrorHandlingConfig errorHandlingConfig, String delimiter) {
        super(null, createDefaultValue(), errorHandlingConfig);
        this.list = new OnHeapBigObjectSegmentList<>(Set[]::new);
        this.delimiter = delimiter;
    }

    private static UnboxedDefaultValue createDefaultValue() {
        return new UnboxedDefaultValue(PropertyType.RO_STRING_SET, null);
    }

    @Override
    public void addValue(Object o, long lineNumber) throws LoaderException {
        String stringValue = objectParser.parseToVertexLabels(o, lineNumber);
        Set<String> labels = getLabels(stringValue);
        // Accumulates label counts across values; for example, "a,b" and "c" with delimiter ","
        // add 3 in total.
        setElementSize(getElementSize() + labels.size());
        list.add(labels);
    }

    /**
     * An empty value yields a set holding one empty-string label rather than an empty set. Each
     * character of the delimiter string acts as a separator, and StringTokenizer skips empty
     * tokens, so "a,,b" gives {a, b}. Repeated labels collapse in the set.
     */
    private Set<String> getLabels(String stringValue) {
        if (stringValue.length() == 0) {
            return Collections.singleton("");
        }
        Set<String> labels = new HashSet<>();
        StringTokenizer stringTokenizer = new StringTokenizer(stringValue, delimiter, false);
        while (stringTokenizer.hasMoreTokens()) {
            String nextLabel = stringTokenizer.nextToken();
            labels.add(processValue(nextLabel));
        }
        return labels;
    }

    private String processValue(String string) {
        return hasStringPool() ? stringPool.store(string) : string;
    }

    @Override
    public void addDefault() {
        // The default set is stored without raising the element size.
        list.add(defVal.getStringSet());
    }

    @Override
    public long size() {
        return list.size();
    }

    /**
     * The iterator is created here and starts at the first stored set. copyNextElement therefore
     * consumes sets in source order, one per call.
     */
    @Override
    public void prepareCopy(GmProperty<?> dest) {
        this.dest = (GmSetProperty<String>) dest;
        this.copyIterator = list.iterator();
    }

    @Override
    public void copyElement(long srcIdx, long destIdx) {
        Set<String> labels = list.get(srcIdx);
        for (String label : labels) {
            dest.add(destIdx, label);
        }
    }

    @Override
    public void copyNextElement(long destIdx) {
        Set<String> labels = copyIterator.next();
        for (String label : labels) {
            dest.add(destIdx, label);
        }
    }

    /**
     * Null maps to the default string set; any other value passes through unchanged.
     */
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
