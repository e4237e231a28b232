package oracle.pgx.vfs;

import java.io.IOException;

/**
 * A file resolved by the {@link VirtualFileManager}.
 */
public interface VirtualFile {

  /** Last-modified time in milliseconds since the epoch. */
  long getLastModifiedTimestamp() throws IOException;
}
