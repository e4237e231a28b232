package oracle.pgx.common.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Closes many resources at once. Null resources (and null arrays or collections) are skipped, and
 * a failure to close one does not keep the others open: the first failure is rethrown unchecked
 * once all are closed, later ones are attached as suppressed.
 */
public final class AutoCloseableHelper {

  private AutoCloseableHelper() {
  }

  /**
   * A null array is a no-op, as are null elements.
   */
  public static void closeAll(AutoCloseable... resources) {
    if (resources != null) {
      closeEach(Arrays.stream(resources));
    }
  }

  /**
   * Null inner arrays are skipped as well as null elements.
   */
  public static void closeAll(AutoCloseable[]... resourceArrays) {
    if (resourceArrays != null) {
      closeEach(Arrays.stream(resourceArrays).filter(Objects::nonNull).flatMap(Arrays::stream));
    }
  }

  /**
   * Null collections are skipped as well as null elements.
   */
  @SafeVarargs
  public static void closeAll(Iterable<? extends AutoCloseable>... resourceCollections) {
    if (resourceCollections != null) {
      closeEach(Arrays.stream(resourceCollections).filter(Objects::nonNull)
          .flatMap(c -> StreamSupport.stream(c.spliterator(), false)));
    }
  }

  /**
   * RuntimeExceptions propagate as they are; checked failures are wrapped in
   * IllegalStateException.
   */
  private static void closeEach(Stream<? extends AutoCloseable> resources) {
    Exception failure = closeCollectingFailure(resources);
    if (failure != null) {
      throw failure instanceof RuntimeException ? (RuntimeException) failure : new IllegalStateException(failure);
    }
  }

  /**
   * Closes every non-null resource, even after one failed, and returns the first failure with the
   * later ones suppressed, or null. AutoCloseableCollection reports the failure as its own type.
   */
  static Exception closeCollectingFailure(Stream<? extends AutoCloseable> resources) {
    Exception failure = null;
    for (Iterator<? extends AutoCloseable> it = resources.filter(Objects::nonNull).iterator(); it.hasNext(); ) {
      AutoCloseable resource = it.next();
      try {
        // Only Exceptions are caught: an Error stops the loop and leaves the remaining resources
        // open.
        resource.close();
      } catch (Exception e) {
        // The first failure stays the primary one, so its stack trace is what callers see.
        if (failure == null) {
          failure = e;
        } else {
          failure.addSuppressed(e);
        }
      }
    }
    return failure;
  }
}
