package oracle.pgx.loaders.api;

import it.unimi.dsi.fastutil.floats.FloatIterator;

import oracle.pgx.common.util.UnboxedDefaultValue;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.PgxObjectParser;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.FloatArray;
import oracle.pgx.runtime.util.collections.lists.BigFloatSegmentList;
import oracle.pgx.runtime.util.vectors.FloatVectProperty;

final class VectorPropReadHelperFloat extends VectorPropReadHelper<BigFloatSegmentList> {
    interface FloatValuePropertySetter {
        void set(final long idx, final float val);
    }

    private FloatValuePropertySetter propertySetter;
    private FloatIterator copyIterator;

    /**
     * Scratch buffer of length dimension, reused per row; it is only valid between parse and add.
     */
    private final float[] vectorValues;

    /**
     * Prepare the helper for parsing a vector property.
     *
     * @param dimension vector dimension
     * @param propertyName name of the property
     * @param defVal default value to use if there is none specified in the config file
     * @param vectorComponentDelimiter vector component delimiter
     * @param errorHandlingConfig parser error condition handling
     */
    VectorPropReadHelperFloat(int dimension, final String propertyName, final UnboxedDefaultValue defVal,
                              final Character vectorComponentDelimiter, final PgxObjectParser.ErrorHandlingConfig errorHandlingConfig, DataStructureFactory dataStructureFactory) {
        super(Float.class, propertyName, defVal, errorHandlingConfig, dimension,
                vectorComponentDelimiter, new BigFloatSegmentList(dataStructureFactory));
        this.vectorValues = new float[dimension];
    }

    /**
     * Appends the parsed components, keeping the list length a multiple of dimension.
     */
    @Override
    protected void addAllVectorValues() {
        for (int d = 0; d < this.dimension; d++) {
            this.list.add(vectorValues[d]);
        }
    }

    /**
     * A component that fails to parse is reported and replaced with the default float; the rest of
     * the vector is kept.
     */
    @Override
    protected void parseAllVectorValues(String[] components, long lineNumber) throws LoaderException {
        for (int d = 0; d < this.dimension; d++) {
            try {
                this.vectorValues[d] = Float.parseFloat(components[d]);
                this.objectParser.onTypeConversion(Float.class, String.class, components[d], lineNumber);
            } catch (NumberFormatException e) {
                this.objectParser.onTypeMismatch(Float.class, String.class, components[d], lineNumber);
                this.vectorValues[d] = defVal.getFloat();
            }
        }
    }

    /**
     * Add the default value to the list (e.g., when seeing a null value in the data).
     */
    @Override
    public void addDefault() {
        // A default vector is dimension copies of the scalar default float.
        for (int d = 0; d < this.dimension; d++) {
            this.list.add(this.defVal.getFloat());
        }
    }

    /**
     * Prepare to copy the buffered data to the given property.
     * @param dest the property to copy to
     */
    @Override
    public void prepareCopy(final GmProperty<?> dest) {
        // Only a float vector property is accepted as the destination; anything else throws with
        // the property class in the message.
        if (dest instanceof FloatVectProperty) {
            FloatArray backingArray = ((FloatVectProperty) dest).getBackingArray();
            this.propertySetter = backingArray::set;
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
        // Vector index times dimension gives the component offset; for example, dimension 3 and
        // destIdx 5 start writing at 15.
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
        // Requires a preceding prepareCopy, which sets both the iterator and the setter.
        assert copyIterator != null;
        long dst = this.dimension * destIdx;
        for (int d = 0; d < this.dimension; d++) {
            // Each call advances the iterator by exactly one vector of dimension components.
            assert copyIterator.hasNext();
            this.propertySetter.set(dst++, this.copyIterator.nextFloat());
        }
    }
}
