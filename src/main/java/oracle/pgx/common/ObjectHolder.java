package oracle.pgx.common;

/**
 * Mutable holder of a single value, used as an out-parameter.
 */
public class ObjectHolder<T> {

  private T value;

  /**
   * Starts out holding null.
   */
  public ObjectHolder() {
  }

  public ObjectHolder(T value) {
    this.value = value;
  }

  public T get() {
    return value;
  }

  public void set(T value) {
    this.value = value;
  }
}
