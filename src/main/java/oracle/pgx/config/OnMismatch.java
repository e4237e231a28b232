package oracle.pgx.config;

/**
 * What happens when a value does not fit what the config expects.
 */
public enum OnMismatch {
  ERROR,
  LOG_WARN,
  /**
   * Reports the first occurrence only; used by default for missing and converted values.
   */
  LOG_WARN_ONCE
}
