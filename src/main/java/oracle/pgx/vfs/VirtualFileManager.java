package oracle.pgx.vfs;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.Map;

/**
 * Resolves file URIs: local paths and {@code file:} URIs.
 */
public class VirtualFileManager {

  private static final VirtualFileManager INSTANCE = new VirtualFileManager();

  private VirtualFileManager() {
  }

  public static VirtualFileManager getInstance() {
    return INSTANCE;
  }

  /**
   * The file the URI names. Local files need no attributes, so they are ignored; a missing file
   * fails when it is read.
   */
  public VirtualFile find(String uri, Map<String, String> attributes) throws IOException {
    // file: URIs go through URI, so escapes such as %20 are decoded. Path.of(URI) rejects a file:
    // URI that is not absolute. Other strings are taken as plain paths.
    Path path = uri.startsWith("file:") ? Path.of(URI.create(uri)) : Path.of(uri);
    return new LocalVirtualFile(path);
  }
}
