/*
 * Stores long vector properties as one flat segmented list: each element's components are parsed
 * into a reusable scratch array, then appended in order, so element i occupies positions
 * dimension*i through dimension*i+dimension-1. prepareCopy binds a setter to a LongVectProperty's
 * backing array and opens a list iterator. Afterwards copyElement copies by index, and
 * copyNextElement streams elements in list order. A component that does not parse as a long is
 * reported and replaced with the default value.
 */
package oracle.pgx.loaders.api;

import it.unimi.dsi.fastutil.longs.LongIterator;

import oracle.pgx.common.util.UnboxedDefaultValue;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.PgxObjectParser;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.collections.lists.BigLongSegmentList;
import oracle.pgx.runtime.util.vectors.LongVectProperty;

final class VectorPropReadHelperLong extends
                                      VectorPropReadHelper<BigLongSegmentList>
{
  /**
   * Set by prepareCopy and used by both copy methods, so prepareCopy must run before any copy.
   */
  private LongValuePropertySetter propertySetter;
  private LongIterator copyIterator;
  /**
   * Scratch buffer of one vector, overwritten on each parse and read back by addAllVectorValues.
   */
  private final long[] vectorValues;

  VectorPropReadHelperLong(
      int dimension,
      String propertyName,
      UnboxedDefaultValue defVal,
      Character vectorComponentDelimiter,
      PgxObjectParser.ErrorHandlingConfig errorHandlingConfig,
      DataStructureFactory dataStructureFactory)
  {
    super(
        Long.class,
        propertyName,
        defVal,
        errorHandlingConfig,
        dimension,
        vectorComponentDelimiter,
        new BigLongSegmentList(dataStructureFactory)
    );
    this.vectorValues = new long[dimension];
  }

  @Override
  protected void addAllVectorValues()
  {
    // Appends in component order, keeping the flat layout that copyElement's offsets rely on.
    for (int d = 0; d < dimension; d++)
    {
      list.add(this.vectorValues[d]);
    }
  }

  @Override
  protected void parseAllVectorValues(String[] components, long lineNumber) throws LoaderException
  {
    // components must hold at least dimension entries; entries past that are ignored.
    for (int d = 0; d < dimension; d++)
    {
      try
      {
        vectorValues[d] = Long.parseLong(components[d]);
        objectParser.onTypeConversion(Long.class, String.class, components[d], lineNumber);
      }
      catch (NumberFormatException e)
      {
        // value is not a long value
        objectParser.onTypeMismatch(Long.class, String.class, components[d], lineNumber);
        // The failed component falls back to the default, so the rest of the vector is still kept.
        vectorValues[d] = defVal.getLong();
      }
    }

  }

  @Override
  public void addDefault()
  {
    // A missing value becomes a vector whose components all equal the scalar default.
    for (int d = 0; d < dimension; d++)
    {
      list.add(defVal.getLong());
    }
  }

  @Override
  public void prepareCopy(GmProperty<?> dest)
  {
   
    if (dest instanceof LongVectProperty)
    {
      LongArray backingArray = ((LongVectProperty)dest).getBackingArray();
      this.propertySetter = (idx,value) -> backingArray.set(idx,value);
      this.copyIterator = this.list.iterator();
    }
    else
    {
      // Only LongVectProperty is accepted; the exception message carries the destination's class.
      throw new IllegalArgumentException(dest.getClass().toString());
    }
  }

  @Override
  public void copyElement(long srcIdx, long destIdx)
  {
    // Flat offsets: with dimension 4 and srcIdx 1, components are read from list positions 4
    // through 7.
    long src = dimension * srcIdx;
    long dst = dimension * destIdx;
    for (int d = 0; d < dimension; d++)
    {
      this.propertySetter.set(dst++, list.get(src++));
    }
  }

  @Override
  public void copyNextElement(long destIdx)
  {
    // The iterator only moves forward, so calls must follow source element order, with each call
    // taking the next dimension values.
    assert this.copyIterator !=null;
    long dst = dimension * destIdx;
    for (int d = 0; d < dimension; d++)
    {
      assert copyIterator.hasNext();
      this.propertySetter.set(dst++, copyIterator.nextLong());
    }
  }

  private interface LongValuePropertySetter
  {
    void set(long idx, long val);
  }
  
}
