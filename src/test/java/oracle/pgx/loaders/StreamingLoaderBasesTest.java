/*
 * Exercises AbstractEdgeIterTask and AbstractPartitionedElementGet through two minimal subclasses
 * written here. RowsEdgeIterTask walks rows of key pairs and resolves each endpoint against a
 * VertexKeyMappingBuilder preloaded with the known keys. It defers unknown endpoints through a
 * placeholder and a per-partition AdditionalVertexKeyData, which records one mask per edge and the
 * missing keys in order. Each edge task must receive its partition's adder before
 * LoaderUtils.batchInvoke runs it. PooledGet only sets up string pools, and its test checks that
 * the local pools handed out for one property share a single global index space.
 */
package oracle.pgx.loaders;

import static oracle.pgx.loaders.api.AbstractEdgeIterTask.DEFERRED_VERTEX_PLACEHOLDER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongFunction;

import org.junit.jupiter.api.Test;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphErrorHandlingConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.config.OnMissingVertex;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.config.StringPoolingStrategy;
import oracle.pgx.loaders.api.AbstractEdgeIterTask;
import oracle.pgx.loaders.api.AbstractPartitionedElementGet;
import oracle.pgx.loaders.api.AbstractReaderTask;
import oracle.pgx.loaders.api.AdditionalVertexKeyData;
import oracle.pgx.loaders.api.LoaderUtils;
import oracle.pgx.loaders.api.LongAdditionalVertexKeyDataContext;
import oracle.pgx.loaders.api.PropReadHelper;
import oracle.pgx.loaders.api.StringAdditionalVertexKeyDataContext;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.string.IndexedStringPool;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.collections.lists.BigByteSegmentList;
import oracle.pgx.runtime.util.collections.lists.BigIntSegmentList;
import oracle.pgx.runtime.util.collections.lists.BigLongSegmentList;
import oracle.pgx.runtime.util.collections.lists.BigStringSegmentList;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMappingBuilder;

/**
 * A plug-in's own streaming loader built on the library's base classes.
 */
class StreamingLoaderBasesTest {

  /**
   * One factory is shared by every list, mapping and pool made in these tests.
   */
  private static final DataStructureFactory FACTORY = TaskContext.DEFAULT_TASK_CONTEXT.getDataStructureFactory();

  /** A plug-in edge task over {source key, destination key} rows that defers missing endpoints. */
  static final class RowsEdgeIterTask extends AbstractEdgeIterTask {

    /**
     * Each row is {source key, destination key}, and the same array is passed to the check methods
     * as the edge object.
     */
    private final List<Object[]> rows;

    RowsEdgeIterTask(VertexKeyMappingBuilder mapping, GraphConfig config, List<Object[]> rows) {
      // The super call passes a fresh counter, new empty source and destination lists and no
      // property helpers. The boolean is true only under CREATE_VERTEX, which readEdges always
      // sets.
      super(TaskContext.DEFAULT_TASK_CONTEXT, List.of(), new AtomicLong(), mapping, new BigIntSegmentList(FACTORY),
          new BigIntSegmentList(FACTORY), new PropReadHelper[0], config,
          config.getErrorHandling().getOnMissingVertex() == OnMissingVertex.CREATE_VERTEX, ConcurrentHashMap.newKeySet());
      this.rows = rows;
    }

    @Override
    public Void call() throws Exception {
      for (Object[] row : rows) {
        // The source is resolved before the destination, which fixes the order in which missing
        // keys are recorded.
        int src = checkAndAddSrcVertex(row[0], row);
        int dst = checkAndAddDestVertex(row[1], row);
        // addDeferredVertices receives both resolved ids and both raw keys; the test below expects
        // one mask per edge and the missing keys with the source first.
        addDeferredVertices(src, dst, row[0], row[1]);
        onEntityLoaded();
      }
      // Called once, after every row has been counted through onEntityLoaded.
      onDone();
      return null;
    }

    BigIntSegmentList srcs() {
      // Exposes the inherited endpoint lists so the test can read what call appended.
      return srcs;
    }

    BigIntSegmentList dests() {
      return dests;
    }

    @Override
    protected int handleMissingVertex(Object edge, String key, BigIntSegmentList target) {
      // The placeholder is appended so the edge keeps its slot in the parallel source and
      // destination lists, and it is returned so call sees which endpoint was deferred.
      target.add(DEFERRED_VERTEX_PLACEHOLDER);
      return DEFERRED_VERTEX_PLACEHOLDER;
    }
  }

  /** Reads each partition with its own task, as a plug-in does, after mapping the known keys. */
  private static List<RowsEdgeIterTask> readEdges(IdType keyType, AdditionalVertexKeyData missing,
      List<List<Object[]>> partitions, long... knownKeys) throws LoaderException {
    // CREATE_VERTEX is what makes the task constructor turn deferral on.
    GraphConfig config = new GraphConfig().setVertexIdType(keyType).setErrorHandling(
        new GraphErrorHandlingConfig().setOnMissingVertex(OnMissingVertex.CREATE_VERTEX));
    VertexKeyMappingBuilder mapping = VertexKeyMappingBuilder.createVertexKeyMappingBuilder(FACTORY, keyType);
    for (long key : knownKeys) {
      // Known keys are mapped first and in order, so keys 1 and 2 take ids 0 and 1, as the
      // expected lists show.
      mapping.addNodeKey(key);
    }
    List<RowsEdgeIterTask> tasks = new ArrayList<>();
    for (int p = 0; p < partitions.size(); p++) {
      // Each partition is initialised before its task takes that partition's adder, so each task
      // writes only to its own mask and key lists.
      missing.initializeForPartition(p, FACTORY);
      RowsEdgeIterTask task = new RowsEdgeIterTask(mapping, config, partitions.get(p));
      task.setMissingVerticesAdder(missing.getMissingKeysAdderForPartition(p));
      tasks.add(task);
    }
    // The lists are read only after batchInvoke has run every task.
    LoaderUtils.batchInvoke(tasks);
    return tasks;
  }

  /**
   * Collects get(0) through get(size - 1) so segment lists can be compared with plain lists.
   */
  private static List<Object> values(long size, LongFunction<Object> get) {
    List<Object> values = new ArrayList<>();
    for (long i = 0; i < size; i++) {
      values.add(get.apply(i));
    }
    return values;
  }

  private static List<Object> masks(AdditionalVertexKeyData missing, int partition) {
    // One mask list per partition, indexed by the partition number used in readEdges.
    BigByteSegmentList masks = missing.getAdditionalVertexKeysMask()[partition];
    return values(masks.size(), masks::get);
  }

  @Test
  void edgeTaskRecordsMissingEndpointsPerPartitionInEdgeOrder() throws Exception {
    AdditionalVertexKeyData missing = new AdditionalVertexKeyData(2, new LongAdditionalVertexKeyDataContext());
    List<RowsEdgeIterTask> tasks = readEdges(IdType.LONG, missing, List.of(
        List.of(new Object[] {1L, 2L}, new Object[] {9L, 2L}, new Object[] {1L, 8L}, new Object[] {7L, 6L}),
        List.<Object[]>of(new Object[] {2L, 5L})), 1L, 2L);

    // a deferred endpoint keeps its slot in the parallel endpoint lists
    BigIntSegmentList srcs = tasks.get(0).srcs();
    BigIntSegmentList dests = tasks.get(0).dests();
    // Row {9, 2} defers source 9 while 2 maps to id 1, and row {7, 6} defers both endpoints.
    assertEquals(List.of(0, DEFERRED_VERTEX_PLACEHOLDER, 0, DEFERRED_VERTEX_PLACEHOLDER), values(srcs.size(), srcs::get));
    assertEquals(List.of(1, 1, DEFERRED_VERTEX_PLACEHOLDER, DEFERRED_VERTEX_PLACEHOLDER), values(dests.size(), dests::get));
    // one mask per edge, keys in edge order, source before destination
    assertEquals(List.of(AdditionalVertexKeyData.NO_KEY_MISSING, AdditionalVertexKeyData.SRC_KEY_MISSING,
        AdditionalVertexKeyData.DST_KEY_MISSING, AdditionalVertexKeyData.BOTH_KEYS_MISSING), masks(missing, 0));
    // Partition 0's keys appear in edge order with the source first: 9, then 8, then 7 and 6 from
    // the last row. The LONG context stores them in a BigLongSegmentList.
    BigLongSegmentList keys = (BigLongSegmentList) missing.getAdditionalVertexKeys()[0];
    assertEquals(List.of(9L, 8L, 7L, 6L), values(keys.size(), keys::get));
    // Partition 1 has its own lists: its single edge has a missing destination, 5.
    assertEquals(List.of(AdditionalVertexKeyData.DST_KEY_MISSING), masks(missing, 1));
    assertEquals(5L, ((BigLongSegmentList) missing.getAdditionalVertexKeys()[1]).get(0));

    // string keys go through the string context the same way
    AdditionalVertexKeyData stringMissing = new AdditionalVertexKeyData(1, new StringAdditionalVertexKeyDataContext());
    // No keys are known here, so both x and y are deferred, and the STRING context stores them in
    // a BigStringSegmentList.
    readEdges(IdType.STRING, stringMissing, List.of(List.<Object[]>of(new Object[] {"x", "y"})));
    assertEquals(List.of(AdditionalVertexKeyData.BOTH_KEYS_MISSING), masks(stringMissing, 0));
    BigStringSegmentList stringKeys = (BigStringSegmentList) stringMissing.getAdditionalVertexKeys()[0];
    assertEquals(List.of("x", "y"), values(stringKeys.size(), stringKeys::get));
  }

  /** A plug-in's partitioned reader; only the string pool part is used. */
  static final class PooledGet extends AbstractPartitionedElementGet<AbstractReaderTask> {

    /**
     * Assigned before initStringPools runs, since the strategy it returns decides whether pools
     * are made at all.
     */
    private final RuntimeConfig runtimeConfig;

    PooledGet(StringPoolingStrategy strategy) throws LoaderException {
      super(new GraphConfig().setVertexProps(List.of(new GraphPropertyConfig("age", PropertyType.INTEGER),
          new GraphPropertyConfig("name", PropertyType.STRING))), FACTORY);
      runtimeConfig = new RuntimeConfig().setStringPoolingStrategy(strategy);
      // Pools must exist before pool is called.
      initStringPools();
    }

    IndexedStringPool pool(int property) {
      // The argument is the property position: 0 is age and 1 is name.
      return getLocalStringPool(property);
    }

    @Override
    protected RuntimeConfig getRuntimeConfig() {
      return runtimeConfig;
    }

    @Override
    protected List<GraphPropertyConfig> getPropertyConfigs() {
      return graphConfig.getVertexProps();
    }

    /**
     * This override and the empty or null ones below only satisfy the base class, since the test
     * never loads elements through this reader.
     */
    @Override
    public long getElements(TaskContext origin, List<GraphBuilderListener> listeners) {
      return 0;
    }

    @Override
    protected int getNumProperties() {
      // Matches the two configured vertex properties.
      return 2;
    }

    @Override
    protected void initializeElementSplits() {
    }

    @Override
    protected PropReadHelper[] createPropReadHelpers() {
      return null;
    }

    @Override
    protected EntityType getEntityType() {
      return EntityType.VERTEX;
    }

    @Override
    protected PropReadHelper[][] createPropSplits() {
      return null;
    }

    @Override
    protected void initializeSplits() {
    }
  }

  @Test
  void partitionedGetHandsOutLocalPoolsOverOneGlobalPoolPerProperty() throws Exception {
    PooledGet get = new PooledGet(StringPoolingStrategy.INDEXED);
    IndexedStringPool first = get.pool(1);
    IndexedStringPool second = get.pool(1);
    // ann takes index 0 in the global pool behind property 1, so bob, put through the other local
    // pool, takes 1.
    assertEquals(0, first.put("ann"));
    assertEquals(1, second.put("bob"));
    // each local pool sees the indices the other put into the shared global pool
    assertEquals(1, first.put("bob"));
    // second reads ann at index 0 although only first put it.
    assertEquals("ann", second.get(0));
    // another property has a pool of its own, made on first use
    assertEquals(0, get.pool(0).put("bob"));

    // Under ON_HEAP no pool is created, so the local pool is null.
    assertNull(new PooledGet(StringPoolingStrategy.ON_HEAP).pool(1));
  }
}
