/*
 * Builds a CSR from parallel edge source and destination lists in three passes. The first pass
 * counts out-degrees in parallel with atomic fetch-and-add into begin, and records each edge's
 * rank among its source's edges in offsetArray. The second pass is a sequential exclusive prefix
 * sum that turns counts into start positions. The third pass writes each destination into
 * vertexIndex at begin[source] plus the rank, and stores that final position back in offsetArray.
 * build closes the input lists, while close frees only offsetArray.
 */
package oracle.pgx.loaders.api;

import java.util.List;

import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.ArrayUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.arrays.wrappers.ToLongWrapper;
import oracle.pgx.runtime.util.collections.lists.BigIntSegmentList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the CSR representation (begin and vertex index arrays) from lists of edge sources and
 * destinations.
 */
public final class CsrBuilder implements AutoCloseable {

  private static final Logger LOG = LoggerFactory.getLogger(CsrBuilder.class);

  private final BigIntSegmentList sources;
  private final BigIntSegmentList destinations;

  private final LongArray begin;
  private final IntArray vertexIndex;
  private final LongArray offsetArray;
  private final int numVertices;
  private final long numEdges;

  /**
   * creates an instance of this class. For memory saving reasons, calling {@link #build} will
   * close the given source and destination lists.
   *
   * @param sources                not null; contains source indices.
   * @param destinations           not null; contains destination indices.
   * @param numVertices            number of vertices.
   * @param numEdges               number of edges.
   */
  public CsrBuilder(DataStructureFactory dataStructureFactory,
      BigIntSegmentList sources, BigIntSegmentList destinations, int numVertices, long numEdges) {
    this.sources = sources;
    this.destinations = destinations;
    this.numVertices = numVertices;
    this.numEdges = numEdges;
    LOG.debug("allocate begin array");
    // begin holds numVertices + 1 entries; the last one ends as numEdges. Values up to numEdges
    // decide between int and long storage.
    this.begin = allocateFittingCasCapableLongArray(dataStructureFactory, numVertices + 1, numEdges);
    // Counts accumulate into begin, so it must start at zero.
    ArrayUtils.fillParallel(this.begin, 0L);
    LOG.debug("allocate vertexIndex array");
    // Left uninitialized because createCSR writes one distinct position for each edge.
    this.vertexIndex = dataStructureFactory.allocateIntArray(numEdges, Initialize.NO_INIT);
    LOG.debug("allocate offset array");
    // Values never exceed numEdges, so a narrower element type is chosen when that fits.
    this.offsetArray =
        ToLongWrapper.allocateFittingArray(dataStructureFactory, numEdges, 0L, numEdges, Initialize.NO_INIT);
  }

  private LongArray allocateFittingCasCapableLongArray(DataStructureFactory dataStructureFactory, int length, long maxValue) {
    // An int-backed wrapper suffices when every start position fits in an int, which halves the
    // memory of begin.
    if (maxValue <= Integer.MAX_VALUE) {
      return new ToLongWrapper.IntToLongArray(dataStructureFactory, length, Initialize.NO_INIT);
    } else {
      return dataStructureFactory.allocateLongArray(length, Initialize.NO_INIT);
    }
  }

  @Override
  public void close() {
    LOG.debug("free offset array");
    AutoCloseableHelper.closeAll(offsetArray);
  }

  public LongArray getBegin() {
    return begin;
  }

  public IntArray getVertexIndex() {
    return vertexIndex;
  }

  public LongArray getOffsetArray() {
    return offsetArray;
  }

  public void build(final TaskContext origin, List<GraphBuilderListener> listeners) throws InterruptedException {
    LoaderUtils.logMemoryConsumption("BUILD CSR [START]");
    final long startTime = System.nanoTime();
    // The passes depend on each other in this order; cancellation is checked between them.
    countEdgesPerNode();
    AbstractLoader.checkCancelled(origin);
    computePrefixSum();
    AbstractLoader.checkCancelled(origin);
    createCSR();
    AbstractLoader.checkCancelled(origin);
    final long endTime = System.nanoTime();
    LoaderUtils.logTimeAndMemoryConsumption(startTime, endTime, null, "BUILD CSR [DONE]");
    // The input lists are closed only after all passes succeed; an interruption leaves them open.
    AutoCloseableHelper.closeAll(sources, destinations);
  }

  private void countEdgesPerNode() {
    LoaderUtils.logMemoryConsumption("COUNT EDGES PER NODE [START]");
    assert sources.size() == destinations.size();
    Parallel.foreach(new ThreadPool.ForEachLong(sources.size()) {
      @Override
      public void doSegment(long from, long to) throws InterruptedException {
        for (long e = from; e < to; e++) {
          final int sourceIndex = sources.get(e);
          // The previous count is the edge's rank within its source. For example, three edges from
          // vertex 2 get ranks 0, 1 and 2 in whatever order threads run, and begin[2] ends at 3.
          final long position = UnsafeUtils.atomicFetchAndAdd(begin, sourceIndex, 1L);
          offsetArray.set(e, position);
        }
      }
    });
    LoaderUtils.logMemoryConsumption("COUNT EDGES PER NODE [DONE]");
  }

  private void computePrefixSum() {
    LoaderUtils.logMemoryConsumption("COMPUTE PREFIX SUM [START]");
    long prefixSum = 0;
    // This also covers the sentinel entry, whose count is 0, so it ends as the total. For example,
    // counts [2, 0, 3, 0] become [0, 2, 2, 5].
    for (int vertex = 0; vertex < numVertices + 1; ++vertex) {
      final long prefixSumNext = prefixSum + begin.get(vertex);
      begin.set(vertex, prefixSum);
      prefixSum = prefixSumNext;
    }
    assert prefixSum == numEdges;
    LoaderUtils.logMemoryConsumption("COMPUTE PREFIX SUM [DONE]");

  }

  private void createCSR() {
    LoaderUtils.logMemoryConsumption("CREATE CSR [START]");
    Parallel.foreach(new ThreadPool.ForEachLong(sources.size()) {
      @Override
      public void doSegment(long from, long to) throws InterruptedException {
        for (long e = from; e < to; ++e) {
          final int sourceIndex = sources.get(e);
          final int destinationIndex = destinations.get(e);
          // For example, a source with begin 2 and an edge rank of 1 places the edge at position
          // 3. No two edges of one source collide because their ranks differ.
          final long location = begin.get(sourceIndex) + offsetArray.get(e);
          // After this write, offsetArray maps each input edge to its position in the CSR.
          offsetArray.set(e, location);
          vertexIndex.set(location, destinationIndex);
        }
      }
    });
    LoaderUtils.logMemoryConsumption("CREATE CSR [DONE]");
  }

}
