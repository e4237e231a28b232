package oracle.pgx.runtime.util;

/**
 * Runtime consistency checks.
 */
public final class Validations {

  private Validations() {
  }

  /** Throws IllegalStateException unless expected == actual; what names the compared quantity. */
  public static void assertEquals(long expected, long actual, String what) {
    // Example: assertEquals(10, 9, "edges") throws "edges: expected 10 but was 9".
    if (expected != actual) {
      throw new IllegalStateException(what + ": expected " + expected + " but was " + actual);
    }
  }
}
