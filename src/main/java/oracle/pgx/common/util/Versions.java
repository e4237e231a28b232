package oracle.pgx.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Version of the build a class comes from.
 */
public final class Versions {

  /** Version of this build, shipped as {@code oracle/pgx/common/util/version.properties}. */
  private static final String BUILD_VERSION = readBuildVersion();

  private Versions() {
  }

  /**
   * The Implementation-Version of the jar manifest the class's package comes from; classes without
   * one (e.g. loaded from a class directory) belong to this build and get its version.
   */
  public static String getVersionOf(Class<?> clazz) {
    Package pkg = clazz.getPackage();
    String version = pkg == null ? null : pkg.getImplementationVersion();
    // A manifest version wins over the bundled file.
    return version != null ? version : BUILD_VERSION;
  }

  private static String readBuildVersion() {
    // Resolved next to this class and read once, when the class initializes; the file must be on
    // the class path.
    try (InputStream in = Versions.class.getResourceAsStream("version.properties")) {
      Properties properties = new Properties();
      properties.load(in);
      // Null if the file has no version key.
      return properties.getProperty("version");
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
