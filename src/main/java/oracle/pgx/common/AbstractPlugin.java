package oracle.pgx.common;

import oracle.pgx.common.util.Versions;

/**
 * Base of plug-ins: reports the version of the build the plug-in class comes from, so plug-ins
 * built together with the runtime pass the version check.
 */
public abstract class AbstractPlugin implements Plugin {

  @Override
  public String getVersion() {
    // Resolved for the concrete class, so a subclass from another jar reports that jar's version.
    return Versions.getVersionOf(getClass());
  }
}
