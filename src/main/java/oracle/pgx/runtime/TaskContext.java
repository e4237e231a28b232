package oracle.pgx.runtime;

import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.OnHeapDataStructureFactory;

/**
 * Execution context of a task: parallelism, array factory, runtime config and cancellation.
 */
public class TaskContext {

  /** Used when a caller supplies no context: one worker per processor, on-heap arrays. */
  public static final TaskContext DEFAULT_TASK_CONTEXT = new TaskContext(
      Runtime.getRuntime().availableProcessors(), new OnHeapDataStructureFactory(), new RuntimeConfig());

  /**
   * Stored as given; the constructor does not check that it is at least 1.
   */
  private final int parallelism;

  private final DataStructureFactory dataStructureFactory;

  private final RuntimeConfig runtimeConfig;

  /** Set from another thread than the task's, so volatile. */
  private volatile boolean cancelled;

  /**
   * Nothing is checked or copied: the factory and config are shared with the caller.
   */
  public TaskContext(int parallelism, DataStructureFactory dataStructureFactory, RuntimeConfig runtimeConfig) {
    this.parallelism = parallelism;
    this.dataStructureFactory = dataStructureFactory;
    this.runtimeConfig = runtimeConfig;
  }

  public int getParallelism() {
    return parallelism;
  }

  public DataStructureFactory getDataStructureFactory() {
    return dataStructureFactory;
  }

  public RuntimeConfig getRuntimeConfig() {
    return runtimeConfig;
  }

  public boolean isCancelled() {
    return cancelled;
  }

  /** Asks the task to stop; it ends at its next cancellation check. */
  public void cancel() {
    // Never reset. DEFAULT_TASK_CONTEXT is one shared instance, so cancelling it reaches every
    // task that uses it.
    cancelled = true;
  }
}
