package oracle.pgx.config;

/**
 * Base of the configs of PG-format graphs.
 */
public abstract class AbstractPgGraphConfig extends GraphConfig {

  /** By default one connection per processor, so the connections don't lower the batch size. */
  private int maxNumConnections = Runtime.getRuntime().availableProcessors();

  protected AbstractPgGraphConfig() {
    // Every subclass gets the PG format through this constructor.
    setFormat(Format.PG);
  }

  /** Connections opened at most at a time; caps the number of partitions read together. */
  public int getMaxNumConnections() {
    return maxNumConnections;
  }

  /**
   * The value is not checked: zero or negative is stored as given.
   */
  public AbstractPgGraphConfig setMaxNumConnections(int maxNumConnections) {
    this.maxNumConnections = maxNumConnections;
    return this;
  }
}
