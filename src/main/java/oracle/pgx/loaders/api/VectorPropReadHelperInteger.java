/*
 * Stores integer vector properties as one flat segmented list: each element's components are
 * parsed into a reusable scratch array, then appended in order, so element i occupies list
 * positions dimension*i through dimension*i+dimension-1. After loading, prepareCopy binds a setter
 * to the destination's backing array and opens a list iterator. copyElement then copies by index,
 * and copyNextElement streams elements in list order. A component that fails to parse is reported
 * to the object parser and replaced with the default value.
 */
package oracle.pgx.loaders.api;

import it.unimi.dsi.fastutil.ints.IntIterator;

import oracle.pgx.common.util.UnboxedDefaultValue;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.PgxObjectParser;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.collections.lists.BigIntSegmentList;
import oracle.pgx.runtime.util.vectors.IntVectProperty;

final class VectorPropReadHelperInteger extends
                                        VectorPropReadHelper<BigIntSegmentList>
{
  /**
   * Set by prepareCopy and used by both copy methods, so prepareCopy must run before any copy.
   */
  private IntegerValuePropertySetter propertySetter;
  private IntIterator copyIterator;
  /**
   * Scratch buffer of one vector, overwritten on each parse and read back by addAllVectorValues.
   */
  private final int[] vectorValues;

  VectorPropReadHelperInteger(
      int dimension,
      String propertyName,
      UnboxedDefaultValue defVal,
      Character vectorComponentDelimiter,
      PgxObjectParser.ErrorHandlingConfig errorHandlingConfig,
      DataStructureFactory dataStructureFactory)
  {
    super(
        Integer.class,
        propertyName,
        defVal,
        errorHandlingConfig,
        dimension,
        vectorComponentDelimiter,
        new BigIntSegmentList(dataStructureFactory)
    );
    this.vectorValues = new int[dimension];
  }

  @Override
  protected void addAllVectorValues()
  {
    // Appends in component order, which keeps the flat layout that copyElement's offsets rely on.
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
        vectorValues[d] = Integer.parseInt(components[d]);
        objectParser.onTypeConversion(Integer.class, String.class, components[d], lineNumber);
      }
      catch (NumberFormatException e)
      {
        // value is not a int value
        objectParser.onTypeMismatch(Integer.class, String.class, components[d], lineNumber);
        // The failed component falls back to the default, so one bad value does not drop the whole
        // vector.
        vectorValues[d] = defVal.getInt();
      }
    }

  }

  @Override
  public void addDefault()
  {
    // A missing value becomes a vector whose components all equal the scalar default.
    for (int d = 0; d < dimension; d++)
    {
      list.add(defVal.getInt());
    }
  }

  @Override
  public void prepareCopy(GmProperty<?> dest)
  {
   
    if (dest instanceof IntVectProperty)
    {
      IntArray backingArray = ((IntVectProperty)dest).getBackingArray();
      this.propertySetter = (idx,value) -> backingArray.set(idx,value);
      this.copyIterator = this.list.iterator();
    }
    else
    {
      // Only IntVectProperty is accepted; the exception message carries the destination's class.
      throw new IllegalArgumentException(dest.getClass().toString());
    }
  }

  @Override
  public void copyElement(long srcIdx, long destIdx)
  {
    // Flat offsets: with dimension 3 and srcIdx 2, components are read from list positions 6, 7
    // and 8.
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
      this.propertySetter.set(dst++, copyIterator.nextInt());
    }
  }

  interface IntegerValuePropertySetter
  {
    void set(long idx, int val);
  }
}
