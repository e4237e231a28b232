package oracle.pgx.common;

/**
 * A plug-in discovered through {@link java.util.ServiceLoader}; it is accepted only if its version
 * equals the runtime's.
 */
public interface Plugin {

  /**
   * Compared with equals to the runtime's version; a null version matches only a null one.
   */
  String getVersion();
}
