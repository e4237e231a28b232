/*
 * Supplies the string-keyed pieces of additional vertex key handling: per-partition arrays of
 * segmented string lists, lists built from a given factory, a missing-vertices adder over a key
 * buffer and a byte mask, and key text lookup by index.
 */
package oracle.pgx.loaders.api;

import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.collections.lists.BigByteSegmentList;
import oracle.pgx.runtime.util.collections.lists.BigStringSegmentList;

public final class StringAdditionalVertexKeyDataContext
    implements AdditionalVertexKeyDataContext<BigStringSegmentList, MissingVerticesAdder.StringMissingVerticesAdder> {

  @Override
  public BigStringSegmentList[] createKeyListArray(int numPartitions) {
    // The array entries start as null, and each partition's list comes from createKeyList.
    return new BigStringSegmentList[numPartitions];
  }

  @Override
  public BigStringSegmentList createKeyList(DataStructureFactory dataStructureFactory) {
    return new BigStringSegmentList(dataStructureFactory);
  }

  @Override
  public MissingVerticesAdder.StringMissingVerticesAdder createMissingVerticesAdder(BigStringSegmentList keysBuffer,
      BigByteSegmentList maskBuffer) {
    return new MissingVerticesAdder.StringMissingVerticesAdder(keysBuffer, maskBuffer);
  }

  @Override
  public String getKeyAsString(BigStringSegmentList list, long index) {
    // String keys need no conversion, so the stored element is returned as is.
    return list.get(index);
  }

}
