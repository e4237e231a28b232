/*
 * Strategy that lets AdditionalVertexKeyData work with one concrete key list type: it creates that
 * type's array and lists, binds an adder to one list and its mask, and renders a key at an index
 * as text.
 */
package oracle.pgx.loaders.api;

import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.collections.lists.BigByteSegmentList;
import oracle.pgx.runtime.util.collections.lists.BigList;

interface AdditionalVertexKeyDataContext<KeyList extends BigList, Adder extends MissingVerticesAdder> {
  KeyList[] createKeyListArray(int numPartitions);

  KeyList createKeyList(DataStructureFactory dataStructureFactory);

  Adder createMissingVerticesAdder(KeyList additionalVertexKeys, BigByteSegmentList additionalVertexKeysMask);

  String getKeyAsString(KeyList keyList, long index);
}
