package oracle.pgx.loaders.api;

import java.util.regex.Pattern;

import oracle.pgx.common.util.UnboxedDefaultValue;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.PgxObjectParser;
import oracle.pgx.runtime.util.collections.lists.BigSegmentList;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Vectors are stored flattened in one segment list: dimension consecutive components per element.
 * Element i occupies positions dimension*i to dimension*i+dimension-1.
 */
public abstract class VectorPropReadHelper<BigSegmentListType extends BigSegmentList> extends PropReadHelper {
    protected final Class<?> vectorComponentClass;
    protected final int dimension;
    protected final String vectorComponentDelimiter;

    protected final BigSegmentListType list;

    /**
     * Prepare the helper for parsing a vector property.
     *
     * @param vectorComponentClass the class of the component types of the vector
     * @param propertyName name of the property
     * @param defVal default value to use if there is none specified in the config file
     * @param errorHandlingConfig parser error condition handling
     * @param dimension vector dimension
     * @param vectorComponentDelimiter vector component delimiter
     * @param list an instance of BigSegmentList
     */
    public VectorPropReadHelper(Class<?> vectorComponentClass,
                          String propertyName, UnboxedDefaultValue defVal, PgxObjectParser.ErrorHandlingConfig errorHandlingConfig,
                          int dimension, Character vectorComponentDelimiter, BigSegmentListType list) {
        super(propertyName, defVal, errorHandlingConfig);
        this.vectorComponentClass = vectorComponentClass;
        // A positive dimension is required because size() and the copy offsets divide or multiply
        // by it.
        assert dimension > 0;
        this.dimension = dimension;
        // The delimiter is quoted because String.split treats its argument as a regex; an unquoted
        // '|' or '.' would split incorrectly.
        this.vectorComponentDelimiter = Pattern.quote(Character.toString(vectorComponentDelimiter));
        this.list = list;
    }

    /**
     * Add one value.
     *
     * @param o object to convert and add
     * @param lineNumber line where the value was parsed from
     * @throws LoaderException when a conversion fails
     */
    @Override
    public void addValue(Object o, long lineNumber) throws LoaderException {
        if (o instanceof String) {
            final String vectorComponentString = (String) o;
            // split drops trailing empty strings, so "1,2," yields two components and is reported
            // as a length mismatch rather than as an empty last component.
            final String[] components = vectorComponentString.split(this.vectorComponentDelimiter);
            // A wrong component count replaces the whole vector with the default, so the list
            // stays aligned to whole vectors.
            if (components.length != this.dimension) {
                objectParser.onVectorLengthMismatch(this.dimension, components.length, o, lineNumber);
                addDefault();
            } else {
                // Parsing fills a scratch buffer before anything is appended, so a LoaderException
                // thrown mid-vector leaves no partial vector in the list.
                parseAllVectorValues(components, lineNumber);
                addAllVectorValues();
            }
        } else {
            // Non-string input is reported, and a default vector is added so element indexes still
            // line up with rows.
            objectParser.onTypeMismatch(this.vectorComponentClass, o.getClass(), o, lineNumber);
            addDefault();
        }
    }

    /**
     * Parse all vector components and store them in a protected member variable.
     * @param components array containing the components
     * @param lineNumber line where the value was parsed from
     * @throws LoaderException when a conversion fails
     */
    protected abstract void parseAllVectorValues(String[] components, long lineNumber) throws LoaderException;

    /**
     * Add a vector to the backing store.
     */
    protected abstract void addAllVectorValues();

    /**
     * Return the number of elements as decoded up to this point.
     * @return the size
     */
    @Override
    public long size() {
        // Counts whole vectors; for example, 12 stored components at dimension 3 give a size of 4.
        return this.list.size() / this.dimension;
    }

    /**
     * Transcode a value (optional).
     *
     * @param dest the value to transcode
     * @return the transcoded value
     */
    @Override
    public Object getValueFor(Object dest) {
        throw new NotImplementedException("transcoding a vector is not supported");
    }

    /**
     * Close this helper and release underlying resources.
     */
    @Override
    public void close() {
        this.list.close();
    }
}
