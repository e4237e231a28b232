package oracle.pgx.loaders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import oracle.pgx.common.types.IdType;
import oracle.pgx.config.Format;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.loaders.api.GraphIo;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.util.arrays.OnHeapDataStructureFactory;

/**
 * Job J15: progress reported to listeners, and cancellation.
 */
class LoadProgressTest {

  /** Records phases and counts; counts come from the reader threads. */
  private static final class RecordingListener extends GraphBuilderListener {

    final List<String> phases = Collections.synchronizedList(new ArrayList<>());

    final List<Long> vertexCounts = Collections.synchronizedList(new ArrayList<>());

    final List<Long> edgeCounts = Collections.synchronizedList(new ArrayList<>());

    RecordingListener() {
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
    return new TaskContext(2, new OnHeapDataStructureFactory(), new RuntimeConfig());
  }

  @Test
  void reportsPhasesAndEveryKVerticesAndEdges() throws Exception {
    RecordingListener listener = new RecordingListener();
    GraphIo.loadGraph(newContext(), List.of(listener),
        GraphLoadingTest.smallGraph(Format.CSV, IdType.LONG, 1L, 2L, 3L, 4L));
    assertEquals(List.of("LOAD_VERTICES", "MERGE_VERTICES", "LOAD_EDGES", "MERGE_EDGES", "CREATE_CSR"),
        listener.phases);
    // 4 vertices and 5 edges, read by two partitions each
    Collections.sort(listener.vertexCounts);
    Collections.sort(listener.edgeCounts);
    assertEquals(List.of(2L, 4L), listener.vertexCounts);
    assertEquals(List.of(2L, 4L), listener.edgeCounts);
  }

  @Test
  void cancelledContextEndsLoading() {
    TaskContext cancelled = newContext();
    cancelled.cancel();
    assertThrows(LoaderException.class, () -> GraphIo.loadGraph(cancelled, List.of(),
        GraphLoadingTest.smallGraph(Format.CSV, IdType.LONG, 1L, 2L, 3L, 4L)));
  }
}
