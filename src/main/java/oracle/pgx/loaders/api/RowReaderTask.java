/*
 * Loads the rows of a table through a SeparatedParser, handing each to the inherited addRow and
 * counting it with onEntityLoaded. Progress is reported to listeners every rowCallbackFrequency
 * rows via onKRowsLoaded. loadElements prepares the parser for rows and parses the header before
 * pulling rows until hasMoreElements is false. The parser is closed in a finally block, and onDone
 * runs only when no exception escapes.
 */
package oracle.pgx.loaders.api;

import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import oracle.pgx.loaders.api.entity.LoaderRow;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.util.collections.lists.BigList;

public class RowReaderTask extends ElementReaderTask {

  protected final SeparatedParser parser;

  public RowReaderTask(AtomicLong totalCount, BigList rowKeys,
      PropReadHelper[] propHelpers, SeparatedParser parser,
      TableLoadingContext<?> loadingContext,
      Set<String> loggedMissedKeys) {
    super(totalCount, rowKeys, propHelpers,
        null, loadingContext, loggedMissedKeys);

    this.parser = parser;

  }

  @Override
  protected final long getFrequency(GraphBuilderListener listener) {
    return listener.rowCallbackFrequency;
  }

  @Override
  protected final void onKLoaded(GraphBuilderListener listener, long k) {
    listener.onKRowsLoaded(k);
  }

  @Override
  public final long size() {
    // The size is the number of row keys collected in the inherited list.
    return this.rowKeys.size();
  }

  @Override
  protected void loadElements() throws Exception {
    try {
      parser.prepareRowLoading();
      parser.parseHeader();

      //Loop iterating over each row in the file
      while (parser.hasMoreElements()) {
        LoaderRow row = parser.getNextRow();

        // A null row is skipped without calling addRow or onEntityLoaded, so it does not count
        // toward progress.
        if (row == null) {
          continue;
        }
        addRow(row);
        onEntityLoaded();
      }
    } finally {
      parser.close();
    }
    // This is reached only after a successful read, because an exception skips it once the finally
    // block has closed the parser.
    onDone();
  }
}
