/*
 * Records, in two append-only buffers, which vertex keys of a source/destination pair are missing.
 * Every call appends exactly one mask byte, while the key list gets zero, one or two keys. A
 * reader therefore has to walk the masks in order and take as many keys as each mask says. The
 * long and string subclasses differ only in the type of their key list.
 */
package oracle.pgx.loaders.api;

import oracle.pgx.runtime.util.collections.lists.BigByteSegmentList;
import oracle.pgx.runtime.util.collections.lists.BigLongSegmentList;
import oracle.pgx.runtime.util.collections.lists.BigStringSegmentList;

public abstract class MissingVerticesAdder<T> {

  /**
   * Mask values act as bit flags: 1 for source, 2 for destination, 3 (1|2) for both, and 0 for
   * neither.
   */
  private final BigByteSegmentList vertexMaskBuffer;

  public MissingVerticesAdder(BigByteSegmentList vertexMaskBuffer) {
    this.vertexMaskBuffer = vertexMaskBuffer;
  }

  /**
   * Keeps the mask list in step with the calls even when no key is stored; nothing is added to the
   * key list.
   */
  public void addNoMissingKeys() {
    addMaskToBuffer((byte) 0);
  }

  public abstract void addMissingSrc(T srcVertexKey);

  public abstract void addMissingDst(T dstVertexKey);

  public abstract void addMissingBoth(T srcVertexKey, T dstVertexKey);

  protected void addMaskToBuffer(byte mask) {
    vertexMaskBuffer.add(mask);
  }

  public static final class LongMissingVerticesAdder extends MissingVerticesAdder<Long> {

    private final BigLongSegmentList vertexKeysBuffer;

    public LongMissingVerticesAdder(BigLongSegmentList vertexKeysBuffer, BigByteSegmentList vertexMaskBuffer) {
      super(vertexMaskBuffer);
      this.vertexKeysBuffer = vertexKeysBuffer;
    }

    @Override
    public void addMissingSrc(Long srcVertexKey) {
      vertexKeysBuffer.add(srcVertexKey);
      addMaskToBuffer((byte) 1);
    }

    @Override
    public void addMissingDst(Long dstVertexKey) {
      vertexKeysBuffer.add(dstVertexKey);
      addMaskToBuffer((byte) 2);
    }

    @Override
    public void addMissingBoth(Long srcVertexKey, Long dstVertexKey) {
      // The source key goes in before the destination key, so a reader that sees mask 3 takes the
      // next two keys in that order.
      vertexKeysBuffer.add(srcVertexKey);
      vertexKeysBuffer.add(dstVertexKey);
      addMaskToBuffer((byte) 3);
    }

  }

  public static final class StringMissingVerticesAdder extends MissingVerticesAdder<String> {

    private final BigStringSegmentList vertexKeysBuffer;

    public StringMissingVerticesAdder(BigStringSegmentList vertexKeysBuffer,
        BigByteSegmentList vertexMaskBuffer) {
      super(vertexMaskBuffer);
      this.vertexKeysBuffer = vertexKeysBuffer;
    }

    @Override
    public void addMissingSrc(String srcVertexKey) {
      vertexKeysBuffer.add(srcVertexKey);
      addMaskToBuffer((byte) 1);
    }

    @Override
    public void addMissingDst(String dstVertexKey) {
      vertexKeysBuffer.add(dstVertexKey);
      addMaskToBuffer((byte) 2);
    }

    @Override
    public void addMissingBoth(String srcVertexKey, String dstVertexKey) {
      vertexKeysBuffer.add(srcVertexKey);
      vertexKeysBuffer.add(dstVertexKey);
      addMaskToBuffer((byte) 3);
    }
  }
}
