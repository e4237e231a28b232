package oracle.pgx.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects resources and closes all of them in {@link #close()}, reporting a failure as the
 * checked exception type given at construction.
 */
public class AutoCloseableCollection<E extends Exception> implements AutoCloseable {

  private final Class<E> exceptionType;

  private final List<AutoCloseable> resources = new ArrayList<>();

  public AutoCloseableCollection(Class<E> exceptionType) {
    this.exceptionType = exceptionType;
  }

  /**
   * Null is accepted and skipped at close; resources close in the order added.
   */
  public void add(AutoCloseable resource) {
    resources.add(resource);
  }

  /**
   * Closes every resource, even after one failed; the first failure is thrown with the later
   * ones suppressed. A failure of another checked type is thrown unchecked.
   */
  @Override
  public void close() throws E {
    Exception failure = AutoCloseableHelper.closeCollectingFailure(resources.stream());
    // Cleared even after a failure, so a second close does not close the same resources again.
    resources.clear();
    if (failure == null) {
      return;
    }
    // RuntimeExceptions pass unchanged; other checked failures are wrapped in
    // IllegalStateException.
    if (exceptionType.isInstance(failure)) {
      throw exceptionType.cast(failure);
    }
    throw failure instanceof RuntimeException ? (RuntimeException) failure : new IllegalStateException(failure);
  }
}
