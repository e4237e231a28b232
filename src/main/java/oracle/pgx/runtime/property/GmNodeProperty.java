package oracle.pgx.runtime.property;

/**
 * VERTEX-reference column; stores vertex keys as long, so that the readers of INTEGER and of
 * LONG vertex keys both copy into it.
 */
public interface GmNodeProperty extends GmProperty<Long> {

  /**
   * INTEGER vertex keys are widened to long here, so one column serves both key types.
   */
  void set(long index, long vertexKey);
}
