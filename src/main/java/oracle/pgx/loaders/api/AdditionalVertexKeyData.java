/*
 * Holds, per slot, a list of vertex keys and a parallel list of mask bytes; a context object fixes
 * the key list type and how keys print. Slots are created empty and must be filled by
 * initializeForPartition or initializeForBatch before an adder is requested. Each adder writes
 * into the key list and mask of exactly one slot. close releases every list.
 */
package oracle.pgx.loaders.api;

import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.collections.lists.BigByteSegmentList;
import oracle.pgx.runtime.util.collections.lists.BigList;

public final class AdditionalVertexKeyData implements MemoryResource {
  /**
   * Two-bit flags: bit 0 marks the source key and bit 1 the destination key, so BOTH_KEYS_MISSING
   * equals SRC_KEY_MISSING | DST_KEY_MISSING.
   */
  public static final byte NO_KEY_MISSING = 0b00;
  public static final byte SRC_KEY_MISSING = 0b01;
  public static final byte DST_KEY_MISSING = 0b10;
  public static final byte BOTH_KEYS_MISSING = 0b11;
  protected final BigByteSegmentList[] additionalVertexKeysMask;
  protected final BigList[] additionalVertexKeys;
  private final AdditionalVertexKeyDataContext context;

  public AdditionalVertexKeyData(int numPartitions, AdditionalVertexKeyDataContext context) {
    this.context = context;
    // Entries stay null until the slot is initialized.
    this.additionalVertexKeysMask = new BigByteSegmentList[numPartitions];
    this.additionalVertexKeys = context.createKeyListArray(numPartitions);
  }

  public BigByteSegmentList[] getAdditionalVertexKeysMask() {
    return additionalVertexKeysMask;
  }

  public BigList[] getAdditionalVertexKeys() {
    return additionalVertexKeys;
  }

  public MissingVerticesAdder getMissingKeysAdderForPartition(int partition) {
    // A partition's own adder is the thread-0 adder of that partition.
    return getMissingKeysAdderForThread(partition, 0);
  }

  public MissingVerticesAdder getMissingKeysAdderForThread(int partition, int threadId) {
    // The slot is a plain sum, so partition 4 with thread 2 uses slot 6, the same slot as
    // partition 6 with thread 0. The slot must already be initialized.
    final int index = partition + threadId;
    return context.createMissingVerticesAdder(additionalVertexKeys[index], additionalVertexKeysMask[index]);
  }

  public void initializeForPartition(int partition, DataStructureFactory dataStructureFactory) {
    additionalVertexKeys[partition] = context.createKeyList(dataStructureFactory);
    additionalVertexKeysMask[partition] = new BigByteSegmentList(dataStructureFactory);
  }

  public void initializeForBatch(int partition, int batchSize, DataStructureFactory dataStructureFactory) {
    // Fills batchSize consecutive slots starting at partition. For example, partition 4 with batch
    // size 3 fills slots 4, 5 and 6, which thread ids 0 to 2 then reach.
    for (int i = 0; i < batchSize; i++) {
      additionalVertexKeys[partition + i] = context.createKeyList(dataStructureFactory);
      additionalVertexKeysMask[partition + i] = new BigByteSegmentList(dataStructureFactory);
    }
  }

  @Override
  public void close() {
    // Both arrays are closed together, including every initialized slot.
    AutoCloseableHelper.closeAll(additionalVertexKeysMask, additionalVertexKeys);
  }

  @Override
  public String toString() {
    final StringBuilder stringBuilder = new StringBuilder();
    // Prints each slot's keys through the context, followed by its raw mask bytes.
    for (int i = 0; i < additionalVertexKeys.length; i++) {
      stringBuilder.append("\n==Partition "+i+"==\nNode Keys: [");
      final BigList additionalVertexKey = additionalVertexKeys[i];
      for (long l = 0; l < additionalVertexKey.size(); l++) {
        stringBuilder.append(context.getKeyAsString(additionalVertexKey, l));
        if (l < additionalVertexKey.size() - 1) {
          stringBuilder.append(", ");
        }
      }
      stringBuilder.append("]\nMask: [");
      final BigByteSegmentList vertexKeyMask = additionalVertexKeysMask[i];
      for (long l = 0; l < vertexKeyMask.size(); l++) {
        stringBuilder.append(vertexKeyMask.get(l));
        if (l < vertexKeyMask.size() - 1) {
          stringBuilder.append(", ");
        }
      }
      stringBuilder.append("]");
    }
    return stringBuilder.toString();
  }

}
