/*
 * Checks the rules that the loaders rely on in the structures they fill: dense ids per distinct
 * vertex key for integer, long and string keys, atomic fetch-and-add on long-valued arrays from
 * many threads, and a string pool that keeps one instance per distinct string.
 */
package oracle.pgx.loaders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

import oracle.pgx.common.types.IdType;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.string.StringPool;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.arrays.wrappers.ToLongWrapper;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMappingBuilder;

/**
 * The data structures the loaders fill: rules a broken load would show.
 */
class LoaderDataStructuresTest {

  /**
   * Every test shares the default context's factory.
   */
  private static final DataStructureFactory FACTORY = TaskContext.DEFAULT_TASK_CONTEXT.getDataStructureFactory();

  @Test
  void vertexKeyMappingGivesDenseIdsPerDistinctKey() {
    // Ids are handed out from 0 in first-seen order, and a repeated key gets back the id it was
    // first given.
    VertexKeyMappingBuilder ints = VertexKeyMappingBuilder.createVertexKeyMappingBuilder(FACTORY, IdType.INTEGER);
    VertexKeyMappingBuilder longs = VertexKeyMappingBuilder.createVertexKeyMappingBuilder(FACTORY, IdType.LONG);
    VertexKeyMappingBuilder strings = VertexKeyMappingBuilder.createVertexKeyMappingBuilder(FACTORY, IdType.STRING);
    assertEquals(List.of(0, 1, 0), List.of(ints.addNodeKey(70), ints.addNodeKey(5), ints.addNodeKey(70)));
    // 1L << 40 is outside the int range, so the mapping must keep the whole long key.
    assertEquals(List.of(0, 1, 0), List.of(longs.addNodeKey(1L << 40), longs.addNodeKey(5L), longs.addNodeKey(1L << 40)));
    assertEquals(List.of(0, 1, 0), List.of(strings.addNodeKey("x"), strings.addNodeKey("y"), strings.addNodeKey("x")));
    assertEquals(2, ints.getKeyCount());
    assertEquals(List.of(1, 1, 1), List.of(ints.keyToIntId(5), longs.keyToIntId(5L), strings.keyToIntId("y")));
    // A key that was never added maps to -1.
    assertEquals(List.of(-1, -1, -1), List.of(ints.keyToIntId(6), longs.keyToIntId(6L), strings.keyToIntId("z")));
    assertEquals(1L << 40, longs.intIdToKey(0));
  }

  /** Many threads take ranks from one slot, as the CSR builder does for a vertex's edges. */
  private static void assertEveryRankTakenOnce(LongArray array) {
    // Eight threads with 5000 adds each make 40000 adds to the same slot.
    int threads = 8;
    int perThread = 5000;
    List<Set<Long>> ranks = new ArrayList<>();
    List<Callable<Void>> tasks = new ArrayList<>();
    for (int t = 0; t < threads; t++) {
      // Each thread writes only to its own set, so the HashSets are never shared while the threads
      // run.
      Set<Long> taken = new HashSet<>();
      ranks.add(taken);
      tasks.add(() -> {
        for (int i = 0; i < perThread; i++) {
          // Each call takes the value it gets back as its rank and adds 1 to slot 2.
          taken.add(UnsafeUtils.atomicFetchAndAdd(array, 2, 1));
        }
        return null;
      });
    }
    Parallel.executeParallel(tasks);
    Set<Long> all = new HashSet<>();
    ranks.forEach(all::addAll);
    // 40000 distinct ranks across all threads means no two adds got the same value.
    assertEquals(threads * perThread, all.size());
    assertEquals(threads * perThread, array.get(2));
    // Slot 1 must still read 0, which shows that the adds wrote only slot 2.
    assertEquals(0, array.get(1));
  }

  @Test
  void atomicFetchAndAddHandsOutEachRankOnce() {
    // The int-backed wrapper behind the LongArray interface must keep the same rule as a plain
    // long array.
    assertEveryRankTakenOnce(new ToLongWrapper.IntToLongArray(FACTORY, 4, Initialize.NO_INIT));
    assertEveryRankTakenOnce(FACTORY.allocateLongArray(4, Initialize.NO_INIT));
  }

  @Test
  void onHeapStringPoolStoresEachStringOnce() {
    // indexed pools: see StreamingLoaderBasesTest, whose local pools share one global pool
    StringPool pool = StringPool.createStringPoolIfActivated().orElseThrow();
    String first = pool.store("ann");
    // new String("ann") is a different object with equal content, and store must return the
    // instance it stored first.
    assertSame(first, pool.store(new String("ann")));
    assertEquals(1, pool.size());
  }
}
