/*
 * Supplies the long-keyed parts of an additional-vertex-key context: per-partition arrays of long
 * key lists, new key lists built from a data-structure factory, a long missing-vertices adder that
 * writes into a given key list and mask list, and the text form of any stored key.
 */
package oracle.pgx.loaders.api;

import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.collections.lists.BigByteSegmentList;
import oracle.pgx.runtime.util.collections.lists.BigLongSegmentList;

public final class LongAdditionalVertexKeyDataContext
    implements AdditionalVertexKeyDataContext<BigLongSegmentList, MissingVerticesAdder.LongMissingVerticesAdder> {

  @Override
  public BigLongSegmentList[] createKeyListArray(int numPartitions) {
    return new BigLongSegmentList[numPartitions];
  }

  @Override
  public BigLongSegmentList createKeyList(DataStructureFactory dataStructureFactory) {
    return new BigLongSegmentList(dataStructureFactory);
  }

  @Override
  public MissingVerticesAdder.LongMissingVerticesAdder createMissingVerticesAdder(BigLongSegmentList keysBuffer, BigByteSegmentList maskBuffer) {
    return new MissingVerticesAdder.LongMissingVerticesAdder(keysBuffer, maskBuffer);
  }

  /**
   * Reads the long at index and renders it in decimal, so a stored 42 becomes "42".
   */
  @Override
  public String getKeyAsString(BigLongSegmentList list, long index) {
    return String.valueOf(list.get(index));
  }
}
