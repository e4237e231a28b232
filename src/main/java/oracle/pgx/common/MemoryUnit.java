package oracle.pgx.common;

/**
 * Memory size units with binary multiples (1 MB = 2^20 bytes).
 */
public enum MemoryUnit {
  BYTE(1L),
  MEGABYTE(1L << 20),
  GIGABYTE(1L << 30);

  private final long bytes;

  MemoryUnit(long bytes) {
    this.bytes = bytes;
  }

  /** The amount, given in this unit, expressed in the target unit without rounding. */
  public double convertToFraction(long amount, MemoryUnit target) {
    // Converted to double before multiplying, so large amounts don't overflow; 3 MEGABYTE to
    // GIGABYTE gives 3/1024.
    return (double) amount * bytes / target.bytes;
  }

  /** The amount, given in this unit, in whole megabytes (truncated). */
  public long toMegabytes(long amount) {
    // Long arithmetic: 1536 BYTE gives 1, 3 GIGABYTE gives 3072.
    return amount * bytes / MEGABYTE.bytes;
  }
}
