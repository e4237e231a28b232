/*
 * Tests the listener callbacks made during loading, and cancellation. RecordingListener collects
 * phase names and running totals into synchronized lists, because reader threads call it
 * concurrently. Its frequency of 2 asks for a callback at every second entity. OneVertexTask
 * drives the AbstractReaderTask counting directly from four threads at once, to show that a shared
 * total is never reported twice.
 */
package oracle.pgx.loaders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

import oracle.pgx.common.types.IdType;
import oracle.pgx.config.Format;
import oracle.pgx.config.GraphErrorHandlingConfig;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.loaders.api.AbstractReaderTask;
import oracle.pgx.loaders.api.GraphIo;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.util.arrays.OnHeapDataStructureFactory;

/**
 * Progress reported to listeners, and cancellation.
 */
class LoadProgressTest {

  /** Records phases and counts; counts come from the reader threads. */
  private static final class RecordingListener extends GraphBuilderListener {

    /**
     * Synchronized lists let callbacks from several reader threads add entries without losing any.
     */
    final List<String> phases = Collections.synchronizedList(new ArrayList<>());

    final List<Long> vertexCounts = Collections.synchronizedList(new ArrayList<>());

    final List<Long> edgeCounts = Collections.synchronizedList(new ArrayList<>());

    RecordingListener() {
      // A frequency of 2 means a total is reported whenever it reaches a multiple of 2.
      vertexCallbackFrequency = 2;
      edgeCallbackFrequency = 2;
    }

    @Override
    public void onPhaseEntered(String phaseName) {
      phases.add(phaseName);
    }

    @Override
    public void onKVerticesLoaded(long k) {
      vertexCounts.add(k);
    }

    @Override
    public void onKEdgesLoaded(long k) {
      edgeCounts.add(k);
    }
  }

  private static TaskContext newContext() {
    // Each call builds a fresh context, so the cancel in cancelledContextEndsLoading affects only
    // the context that test made.
    return new TaskContext(2, new OnHeapDataStructureFactory(), new RuntimeConfig());
  }

  @Test
  void reportsPhasesAndEveryKVerticesAndEdges() throws Exception {
    RecordingListener listener = new RecordingListener();
    GraphIo.loadGraph(newContext(), List.of(listener),
        GraphLoadingTest.smallGraph(Format.CSV, IdType.LONG, 1L, 2L, 3L, 4L));
    // Vertices are loaded and merged before edges, and the CSR is built last.
    assertEquals(List.of("LOAD_VERTICES", "MERGE_VERTICES", "LOAD_EDGES", "MERGE_EDGES", "CREATE_CSR"),
        listener.phases);
    // 4 vertices and 5 edges, read by two partitions each
    Collections.sort(listener.vertexCounts);
    // Sorting first is needed because the readers' callbacks can arrive in either order. With
    // frequency 2, the four vertices give totals 2 and 4. The five edges also give only 2 and 4,
    // since 5 is not a multiple of 2.
    Collections.sort(listener.edgeCounts);
    assertEquals(List.of(2L, 4L), listener.vertexCounts);
    assertEquals(List.of(2L, 4L), listener.edgeCounts);
  }

  @Test
  void cancelledContextEndsLoading() {
    TaskContext cancelled = newContext();
    // The context is cancelled before loading starts, so loadGraph must fail with LoaderException
    // and not return a graph.
    cancelled.cancel();
    assertThrows(LoaderException.class, () -> GraphIo.loadGraph(cancelled, List.of(),
        GraphLoadingTest.smallGraph(Format.CSV, IdType.LONG, 1L, 2L, 3L, 4L)));
  }

  /** A reader task of one vertex; each onDone adds that vertex to the shared total again. */
  private static final class OneVertexTask extends AbstractReaderTask {

    /**
     * All tasks share one totalCount. The single onEntityLoaded call makes each onDone add one
     * vertex to it.
     */
    OneVertexTask(List<GraphBuilderListener> listeners, AtomicLong totalCount) throws InterruptedException {
      super(newContext(), listeners, totalCount, new GraphErrorHandlingConfig(), Set.of());
      onEntityLoaded();
    }

    @Override
    public Void call() {
      // Four tasks times 50000 calls make a shared total of 200000.
      for (int i = 0; i < 50_000; i++) {
        onDone();
      }
      return null;
    }

    @Override
    public long size() {
      return 1;
    }

    /**
     * The vertex frequency and the vertex callback tie these counts to onKVerticesLoaded.
     */
    @Override
    protected long getFrequency(GraphBuilderListener listener) {
      return listener.vertexCallbackFrequency;
    }

    @Override
    protected void onKLoaded(GraphBuilderListener listener, long k) {
      listener.onKVerticesLoaded(k);
    }
  }

  @Test
  void tellsEachCountOnceWhenTasksSyncAtOnce() throws Exception {
    RecordingListener listener = new RecordingListener();
    AtomicLong totalCount = new AtomicLong();
    List<OneVertexTask> tasks = new ArrayList<>();
    for (int i = 0; i < 4; i++) {
      tasks.add(new OneVertexTask(List.of(listener), totalCount));
    }
    // One thread per task lets all four tasks race on the shared total.
    ExecutorService pool = Executors.newFixedThreadPool(tasks.size());
    try {
      for (Future<Void> done : pool.invokeAll(tasks)) {
        // get rethrows any exception a task ended with, so a failure inside a task fails the test.
        done.get();
      }
    } finally {
      pool.shutdown();
    }
    // 200000 vertices told every 2: each k once
    assertEquals(100_000, listener.vertexCounts.size());
    // Equal sizes for the list and the set show that no total was reported twice.
    assertEquals(100_000, new HashSet<>(listener.vertexCounts).size());
  }
}
