package oracle.pgx.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs work in parallel on a shared pool. The pool grows with demand, so a task may itself run
 * parallel work without waiting for a free thread; idle threads end after a minute.
 */
public final class Parallel {

  private static final AtomicInteger THREAD_COUNT = new AtomicInteger();

  private static final ThreadFactory THREAD_FACTORY = r -> {
    Thread thread = new Thread(r, "parallel-" + THREAD_COUNT.incrementAndGet());
    // Daemon threads, so the shared pool never keeps the JVM running.
    thread.setDaemon(true);
    return thread;
  };

  private static final ExecutorService POOL = Executors.newCachedThreadPool(THREAD_FACTORY);

  private Parallel() {
  }

  /**
   * Runs the segments of the task's range concurrently, one per processor, and returns when all
   * are done.
   */
  public static void foreach(ThreadPool.ForEachLong task) {
    long size = task.size;
    if (size <= 0) {
      return;
    }
    // At most one segment per element: a range of 3 on 8 processors gives 3 segments of one
    // element each.
    int numSegments = (int) Math.min(size, Runtime.getRuntime().availableProcessors());
    List<Callable<Void>> segments = new ArrayList<>(numSegments);
    for (int i = 0; i < numSegments; i++) {
      // Example: size 10 in 3 segments gives [0, 3), [3, 6) and [6, 10). The product size * (i +
      // 1) must fit in a long.
      long from = size * i / numSegments;
      long to = size * (i + 1) / numSegments;
      segments.add(() -> {
        task.doSegment(from, to);
        return null;
      });
    }
    executeParallel(segments);
  }

  /**
   * Runs all tasks concurrently and waits until every one has ended. If a task failed, the first
   * failure (in list order) is thrown as a RuntimeException with the failure's message and the
   * failure as cause.
   */
  public static void executeParallel(List<? extends Callable<?>> tasks) {
    List<Future<?>> futures = new ArrayList<>(tasks.size());
    for (Callable<?> task : tasks) {
      futures.add(POOL.submit(task));
    }
    Throwable failure = null;
    // Every future is awaited even after a failure, so no task of this call is still running when
    // it returns normally.
    for (Future<?> future : futures) {
      try {
        future.get();
      } catch (ExecutionException e) {
        if (failure == null) {
          // getCause is the task's own exception; only the first one in list order is kept.
          failure = e.getCause();
        }
      } catch (InterruptedException e) {
        // The remaining tasks are cancelled and the interrupt flag is restored before the
        // exception is thrown.
        futures.forEach(f -> f.cancel(true));
        Thread.currentThread().interrupt();
        throw new RuntimeException(e.getMessage(), e);
      }
    }
    if (failure != null) {
      throw new RuntimeException(failure.getMessage(), failure);
    }
  }
}
