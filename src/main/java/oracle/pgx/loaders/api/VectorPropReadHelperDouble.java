package oracle.pgx.loaders.api;

import it.unimi.dsi.fastutil.doubles.DoubleIterator;

import oracle.pgx.common.util.UnboxedDefaultValue;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.PgxObjectParser;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.DoubleArray;
import oracle.pgx.runtime.util.collections.lists.BigDoubleSegmentList;
import oracle.pgx.runtime.util.vectors.DoubleVectProperty;

final class VectorPropReadHelperDouble extends VectorPropReadHelper<BigDoubleSegmentList> {
    interface DoubleValuePropertySetter {
        void set(final long idx, final double val);
    }

    private DoubleValuePropertySetter propertySetter;
    private DoubleIterator copyIterator;

    /**
     * Scratch buffer of length dimension, reused for every row; it is only valid between
     * parseAllVectorValues and addAllVectorValues.
     */
    private final double[] vectorValues;

    /**
     * Prepare the helper for parsing a vector property.
     *
     * @param dimension vector dimension
     * @param propertyName name of the property
     * @param defVal default value to use if there is none specified in the config file
     * @param vectorComponentDelimiter vector component delimiter
     * @param errorHandlingConfig parser error condition handling
     */
    VectorPropReadHelperDouble(int dimension, final String propertyName, final UnboxedDefaultValue defVal,
                               final Character vectorComponentDelimiter, final PgxObjectParser.ErrorHandlingConfig errorHandlingConfig, DataStructureFactory dataStructureFactory) {
        super(Double.class, propertyName, defVal, errorHandlingConfig, dimension,
                vectorComponentDelimiter, new BigDoubleSegmentList(dataStructureFactory));
        this.vectorValues = new double[dimension];
    }

    /**
     * Appends all dimension components of the vector just parsed, keeping the list a multiple of
     * dimension long.
     */
    @Override
    protected void addAllVectorValues() {
        for (int d = 0; d < this.dimension; d++) {
            this.list.add(vectorValues[d]);
        }
    }

    /**
     * A single bad component is replaced by the default double, and the other components are kept.
     */
    @Override
    protected void parseAllVectorValues(String[] components, long lineNumber) throws LoaderException {
        for (int d = 0; d < this.dimension; d++) {
            try {
                this.vectorValues[d] = Double.parseDouble(components[d]);
                this.objectParser.onTypeConversion(Double.class, String.class, components[d], lineNumber);
            } catch (NumberFormatException e) {
                this.objectParser.onTypeMismatch(Double.class, String.class, components[d], lineNumber);
                this.vectorValues[d] = defVal.getDouble();
            }
        }
    }

    /**
     * Add the default value to the list (e.g., when seeing a null value in the data).
     */
    @Override
    public void addDefault() {
        // Writes dimension copies of the scalar default, so a default vector has every component
        // equal.
        for (int d = 0; d < this.dimension; d++) {
            this.list.add(this.defVal.getDouble());
        }
    }

    /**
     * Prepare to copy the buffered data to the given property.
     * @param dest the property to copy to
     */
    @Override
    public void prepareCopy(final GmProperty<?> dest) {
        // Only a double vector property can receive these values; any other property type is
        // rejected with its class in the message.
        if (dest instanceof DoubleVectProperty) {
            DoubleArray backingArray = ((DoubleVectProperty) dest).getBackingArray();
            this.propertySetter = backingArray::set;
            // The iterator starts at the first buffered component, and copyNextElement relies on
            // it to read vectors sequentially.
            this.copyIterator = list.iterator();
        } else {
            throw new IllegalArgumentException(dest.getClass().toString());
        }
    }

    /**
     * Copy an element identified by the given index to the index on the property.
     * @param srcIdx source index
     * @param destIdx destination index on the target property
     */
    @Override
    public void copyElement(final long srcIdx, final long destIdx) {
        // Converts vector indexes to component offsets; for example, with dimension 4, srcIdx 2
        // starts at list position 8.
        long src = this.dimension * srcIdx;
        long dst = this.dimension * destIdx;
        for (int d = 0; d < this.dimension; d++) {
            this.propertySetter.set(dst++, this.list.get(src++));
        }
    }

    /**
     * Copy the next available element in the buffered data to the given index in the property.
     * @param destIdx destination index on the target property
     */
    @Override
    public void copyNextElement(final long destIdx) {
        // prepareCopy must have run first, because it sets both the iterator and the property
        // setter.
        assert copyIterator != null;
        long dst = this.dimension * destIdx;
        for (int d = 0; d < this.dimension; d++) {
            // Each call consumes exactly dimension components, so the calls must not exceed
            // size().
            assert copyIterator.hasNext();
            this.propertySetter.set(dst++, this.copyIterator.nextDouble());
        }
    }
}
