package oracle.pgx.runtime.string;

import java.util.Optional;

import oracle.pgx.config.StringPoolingStrategy;
import oracle.pgx.runtime.TaskContext;

/**
 * Interning pool: equal strings are stored once and shared. Thread-safe.
 */
public interface StringPool extends GenericStringPool<String> {

  /**
   * A new pool when the runtime config pools strings on the heap, else empty. Readers call this
   * without a task context at hand, so the default task context's runtime config decides.
   */
  static Optional<StringPool> createStringPoolIfActivated() {
    StringPoolingStrategy strategy =
        TaskContext.DEFAULT_TASK_CONTEXT.getRuntimeConfig().getStringPoolingStrategy();
    // Each call makes a new pool; strings are shared only among users handed the same instance.
    return strategy == StringPoolingStrategy.ON_HEAP ? Optional.of(new OnHeapStringPool()) : Optional.empty();
  }

  /** The canonical instance equal to s (null stays null). */
  String store(String s);
}
