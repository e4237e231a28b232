package oracle.pgx.common.util;

import java.time.Duration;
import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Times the named steps of a task: each split is logged with the time since the previous split,
 * and stopping logs the total with all splits.
 */
public class StopWatch {

  private static final Logger LOG = LoggerFactory.getLogger(StopWatch.class);

  private final String title;

  private final org.apache.commons.lang3.time.StopWatch watch;

  private final StringJoiner summary = new StringJoiner(", ");

  private Duration previousSplit = Duration.ZERO;

  private StopWatch(String title) {
    this.title = title;
    // Starts timing at construction, not at the first split.
    this.watch = org.apache.commons.lang3.time.StopWatch.createStarted();
  }

  public static StopWatch startSummaryWatch(String title) {
    return new StopWatch(title);
  }

  public void split(String name) {
    watch.split(name);
    Duration elapsed = watch.getSplitDuration();
    // Split durations count from the start, so a step is the difference: splits at 120 and 200 ms
    // log 120 and 80 ms.
    long millis = elapsed.minus(previousSplit).toMillis();
    previousSplit = elapsed;
    summary.add(name + ": " + millis + " ms");
    LOG.debug("{}: {} took {} ms", title, name, millis);
  }

  public void splitAndStop(String name) {
    split(name);
    watch.stop();
    // The total matches the sum of the splits up to rounding, as the last split comes just before
    // stopping.
    LOG.info("{} took {} ms ({})", title, watch.getDuration().toMillis(), summary);
  }
}
