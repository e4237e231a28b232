/*
 * Base for reader tasks that report loading progress to graph-builder listeners and apply the
 * configured policy when an entity has no value for a property. Subclasses call onEntityLoaded
 * after each entity and onDone at the end. Counts build up locally and are added to a shared
 * AtomicLong total every 10000 entities. Each listener is notified through onKLoaded when that
 * total crosses a multiple of its getFrequency value. A missing property either throws, warns
 * every time, or warns once per property key, depending on OnMismatch.
 */
package oracle.pgx.loaders.api;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.GraphErrorHandlingConfig;
import oracle.pgx.config.OnMismatch;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractReaderTask implements Callable<Void> {

  /**
   * Messages are logged under the AbstractLoader logger name, not under this class.
   */
  protected static final Logger LOG = LoggerFactory.getLogger(AbstractLoader.class);
  /**
   * Property keys already warned about under LOG_WARN_ONCE; null under every other policy. The set
   * is supplied by the caller, so several tasks given the same set share it.
   */
  protected final Set<String> loggedMissedKeys;

  protected final TaskContext origin;

  /**
   * Running total supplied by the caller, so every task given the same instance adds into one
   * count.
   */
  protected final AtomicLong totalCount;

  private final GraphErrorHandlingConfig graphErrorHandlingConfig;

  protected final List<GraphBuilderListener> listeners;

  /**
   * Entities counted since the last sync; it only grows while there are listeners.
   */
  private long localCount;

  protected AbstractReaderTask(TaskContext origin, List<GraphBuilderListener> listeners,
      AtomicLong totalCount, GraphErrorHandlingConfig graphErrorHandlingConfig,
      Set<String> loggedMissedKeys) {
    this.origin = origin;
    this.listeners = listeners;
    this.totalCount = totalCount;
    this.graphErrorHandlingConfig = graphErrorHandlingConfig;
    this.localCount = 0;
    // A set is required only for LOG_WARN_ONCE, and the constructor fails early without one so
    // handleMissingPropKey can rely on it.
    if (graphErrorHandlingConfig.getOnMissedPropKey() == OnMismatch.LOG_WARN_ONCE) {
      if (loggedMissedKeys == null) {
        throw new IllegalStateException("no loggedMissedKeys set provided");
      } else {
        this.loggedMissedKeys = loggedMissedKeys;
      }
    } else {
      this.loggedMissedKeys = null;
    }
  }

  /**
   * Used as a divisor in syncLocalCount, so a listener's frequency must not be zero.
   */
  protected abstract long getFrequency(GraphBuilderListener listener);

  protected abstract void onKLoaded(GraphBuilderListener listener, long k);

  protected final boolean hasListeners() {
    return listeners.size() > 0;
  }

  protected void onEntityLoaded() throws InterruptedException {
    // Cancellation is checked for every entity, even when no listeners are registered.
    AbstractLoader.checkCancelled(origin);
    if (hasListeners()) {
      localCount++;
      // Publishing in batches of 10000 keeps the shared atomic from being touched on every entity.
      if (localCount == 10000) {
        syncLocalCount();
        // Without this reset the same entities would be added to the total again at the next sync.
        localCount = 0;
      }
    }
  }

  protected void onDone() {
    if (hasListeners()) {
      // Flushes the remainder below 10000 so the final total includes every entity.
      syncLocalCount();
    }
  }

  private synchronized void syncLocalCount() {
    // `before` is derived from the atomic result, so concurrent tasks each see their own interval.
    // For example, a total of 9000 plus 10000 local gives after 19000; with frequency 5000,
    // 9000/5000 = 1 and 19000/5000 = 3 differ, so k = 15000. Only one callback is made even when
    // two multiples are crossed.
    long after = totalCount.addAndGet(localCount);
    long before = after - localCount;
    for (GraphBuilderListener listener : listeners) {
      long frequency = getFrequency(listener);
      if (before / frequency != after / frequency) {
        // the total count crossed a multiple of the frequency, so we notify the listener
        long k = (after / frequency) * frequency;
        onKLoaded(listener, k);
      }
    }
  }

  public abstract long size();

  protected void handleMissingVertexPropKey(Object vertexKey, String propKey)
      throws LoaderException {
    handleMissingPropKey(EntityType.VERTEX.toString(), String.valueOf(vertexKey), propKey);
  }

  protected void handleMissingEdgePropKey(Long edgeKey, String propKey)
      throws LoaderException {
    handleMissingPropKey(EntityType.EDGE.toString(), String.valueOf(edgeKey), propKey);
  }

  protected void handleMissingRowPropKey(Object key, String propKey)
      throws LoaderException {
    // A null row key is passed on as null so handleMissingPropKey prints "<UNKNOWN>".
    handleMissingPropKey(EntityType.ROW.toString(), key != null ? String.valueOf(key) : null,
        propKey);
  }

  private String createMissingPropKeyMessage(String entityType, String elementKey, String propKey) {
    return ErrorMessages.getMessage("PROPERTY_MISSING",
        entityType,
        elementKey,
        propKey);
  }

  private void handleMissingPropKey(String entityType, String elementKey, String propKey)
      throws LoaderException {
    if (elementKey == null) {
      elementKey = "<UNKNOWN>";
    }
    // Any other OnMismatch value ignores the missing property.
    switch (graphErrorHandlingConfig.getOnMissedPropKey()) {
      case ERROR:
        throw new LoaderException(createMissingPropKeyMessage(entityType, elementKey, propKey));
      case LOG_WARN:
        LOG.warn(createMissingPropKeyMessage(entityType, elementKey, propKey));
        break;
      case LOG_WARN_ONCE:
        // The constructor guarantees the set exists under this policy.
        assert loggedMissedKeys != null;
        // add returns false for a key already seen, so each property name warns once, whatever its
        // entity type or element.
        if (loggedMissedKeys.add(propKey)) {
          LOG.warn(createMissingPropKeyMessage(entityType, elementKey, propKey));
        }
        break;
      default:
        break;
    }
  }

}
