/*
 * Wraps a local path and reports its last-modified time in epoch milliseconds through Files; a
 * missing path fails with an IOException.
 */
package oracle.pgx.vfs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A file of the local file system.
 */
class LocalVirtualFile implements VirtualFile {

  private final Path path;

  LocalVirtualFile(Path path) {
    this.path = path;
  }

  @Override
  public long getLastModifiedTimestamp() throws IOException {
    return Files.getLastModifiedTime(path).toMillis();
  }
}
