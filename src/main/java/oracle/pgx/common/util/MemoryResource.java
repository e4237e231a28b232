package oracle.pgx.common.util;

/**
 * A resource holding memory that {@link #close()} frees. Unlike {@link AutoCloseable}, closing
 * throws no checked exception, so callers can free memory from any context.
 */
@FunctionalInterface
public interface MemoryResource extends AutoCloseable {

  /**
   * Narrowed to throw no checked exception, so try-with-resources needs no catch.
   */
  @Override
  void close();
}
