/*
 * Holds two runtime settings for string property values, the pooling strategy (on-heap by default)
 * and the distinct-string cap of an indexed pool (65536 by default); setters return this so calls
 * can chain.
 */
package oracle.pgx.config;

/**
 * Runtime configuration.
 */
public class RuntimeConfig {

  private int maxDistinctStringsPerPool = 65536;

  private StringPoolingStrategy stringPoolingStrategy = StringPoolingStrategy.ON_HEAP;

  /** Cap of distinct strings an indexed string pool takes. */
  public int getMaxDistinctStringsPerPool() {
    return maxDistinctStringsPerPool;
  }

  /**
   * Stores the value unchecked, so zero or a negative cap is kept as given.
   */
  public RuntimeConfig setMaxDistinctStringsPerPool(int maxDistinctStringsPerPool) {
    this.maxDistinctStringsPerPool = maxDistinctStringsPerPool;
    return this;
  }

  public StringPoolingStrategy getStringPoolingStrategy() {
    return stringPoolingStrategy;
  }

  public RuntimeConfig setStringPoolingStrategy(StringPoolingStrategy stringPoolingStrategy) {
    this.stringPoolingStrategy = stringPoolingStrategy;
    return this;
  }
}
