/*
 * Loads a relational graph into memory. Every configured vertex table is loaded first, then each
 * edge table, which is tied to its source and destination vertex tables by name. Each edge table
 * may be semi-sorted and given reverse edges, and key mappings are dropped where the config
 * disables them. All tables are then combined into one GmGraph, which can be turned undirected.
 * The three hint setters must be called before loadGraphAndProperties because their flags are read
 * only during that call. On failure, every table loaded so far is closed before the exception
 * leaves the loader.
 */
package oracle.pgx.loaders.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.pgx.common.ObjectHolder;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.StopWatch;
import oracle.pgx.config.GraphTableConfig;
import oracle.pgx.config.RelationalGraphConfig;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmEntityTableWithProperties;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.UndirectedGmGraph;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.mutation.MutationResult;
import oracle.pgx.runtime.mutation.Undirect;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * Utility to load a graph with all possible node properties, edges, and edge properties
 *
 */
public final class GraphLoader implements Loader {
  /**
   * Supplies the data structure factory and is passed through to TableIo for every table load.
   */
  private final TaskContext origin;
  private final List<GraphBuilderListener> listeners;
  private final RelationalGraphConfig graphConfig;
  /**
   * These hint flags start false and are read only inside loadGraphAndProperties, so setting them
   * afterwards has no effect on a graph already returned.
   */
  private boolean doSemiSort;
  private boolean createReverseEdges;
  private boolean makeUndirected;
  /**
   * Started at the beginning of each load and split in createGraph, so createGraph depends on the
   * load having set it first.
   */
  private StopWatch stopWatch;

  public GraphLoader(RelationalGraphConfig graphConfig) {
    this(TaskContext.DEFAULT_TASK_CONTEXT, Collections.emptyList(), graphConfig);
  }

  public GraphLoader(TaskContext origin, List<GraphBuilderListener> listeners, RelationalGraphConfig graphConfig) {
    this.origin = origin;
    this.listeners = listeners;
    this.graphConfig = graphConfig;
  }

  /**
   * A null context counts as not cancelled; only a non-null, cancelled context raises
   * InterruptedException.
   */
  public static void checkCancelled(TaskContext origin) throws InterruptedException {
    if (origin != null && origin.isCancelled()) {
      throw new InterruptedException();
    }
  }

  @Override
  public String getDataSourceVersion() throws LoaderException {
    // Derived from System.nanoTime, so the value changes from call to call and says nothing about
    // the data's contents.
    return String.valueOf(System.nanoTime());
  }

  @Override
  public void doSemiSort(boolean doSemiSort) {
    this.doSemiSort = doSemiSort;
  }

  @Override
  public void createReverseEdges(boolean createReverseEdges) {
    this.createReverseEdges = createReverseEdges;
  }

  @Override
  public void makeUndirected(boolean makeUndirected) {
    this.makeUndirected = makeUndirected;
  }

  @Override
  public void close() throws LoaderException {

  }

  /**
   * Used on every failure path of a load to close the tables built before the failure.
   */
  public void cleanupLoadedTablesOnException(Collection<GmEntityTableWithProperties> loadedTables) {
    AutoCloseableHelper.closeAll(loadedTables);
  }

  @Override
  public final GmGraphWithProperties loadGraphAndProperties() throws LoaderException {
    DataStructureFactory dataStructureFactory = origin.getDataStructureFactory();
    // LinkedHashMap keeps config order, and createGraph builds its vertex and edge table lists in
    // that order.
    final Map<String, GmVertexTableWithProperties> vertexTables = new LinkedHashMap<>();
    final Map<String, GmEdgeTableWithProperties> edgeTables = new LinkedHashMap<>();
    GmGraph graph = loadGraphAndProperties(graphConfig, vertexTables, edgeTables);
    return new GmGraphWithProperties(dataStructureFactory, graph, vertexTables, edgeTables);
  }

  private GmGraph loadGraphAndProperties(RelationalGraphConfig graphConfig, Map<String, GmVertexTableWithProperties> vertexTables, Map<String, GmEdgeTableWithProperties> edgeTables) throws LoaderException {
    final List<GmEntityTableWithProperties> loadedTables = new ArrayList<>();
    try {
      stopWatch = StopWatch.startSummaryWatch("Loading Graph");
      for (GraphTableConfig tableConfig : graphConfig.getVertexTables()) {
        // Each table goes into loadedTables right after it is built, so a later failure also
        // closes it.
        GmVertexTableWithProperties loadedVertexTable = TableIo.loadVertexTable(origin, listeners, tableConfig);
        loadedTables.add(loadedVertexTable);
        vertexTables.put(tableConfig.getName(), loadedVertexTable);
      }
      for (GraphTableConfig tableConfig : graphConfig.getEdgeTables()) {
        // Source and destination are looked up by name among the vertex tables loaded in the loop
        // above, so all vertex tables must be loaded before any edge table.
        GmVertexTableWithProperties sourceTable = vertexTables.get(tableConfig.getSourceVertexTable());
        GmVertexTableWithProperties destinationTable = vertexTables.get(tableConfig.getDestinationVertexTable());
        GmEdgeTableWithProperties loadedEdgeTable = TableIo.loadEdgeTable(origin, listeners, tableConfig, sourceTable, destinationTable);
        loadedTables.add(loadedEdgeTable);
        edgeTables.put(tableConfig.getName(), loadedEdgeTable);
        GmEdgeTable gmEdgeTable = loadedEdgeTable.getEdgeTable();
        // Semi-sorting runs before reverse edges are built, so any reverse edges are built from
        // the sorted edge order.
        if (doSemiSort) {
          gmEdgeTable.doSemiSort(new ObjectHolder<>(loadedEdgeTable.getEdgeLabel()), loadedEdgeTable.getProperties());
        }
        if (createReverseEdges) {
          gmEdgeTable.makeReverseEdges();
        }
      }

      // Key mappings are dropped only after every edge table has been loaded, so vertex key
      // mappings stay available for the whole of edge loading.
      for (GraphTableConfig tableConfig : graphConfig.getVertexTables()) {
        if (! tableConfig.isKeyMappingEnabled()) {
          GmVertexTableWithProperties tableWithProperties = vertexTables.get(tableConfig.getName());
          GmVertexTable table = tableWithProperties.getVertexTable();
          table.dropVertexKeyMapping();
        }
      }
      for (GraphTableConfig tableConfig : graphConfig.getEdgeTables()) {
        if (! tableConfig.isKeyMappingEnabled()) {
          GmEdgeTableWithProperties tableWithProperties = edgeTables.get(tableConfig.getName());
          GmEdgeTable table = tableWithProperties.getEdgeTable();
          table.dropEdgeKeyMapping();
        }
      }
      return createGraph(vertexTables, edgeTables);
    } catch (InterruptedException e) {
      cleanupLoadedTablesOnException(loadedTables);
      throw new LoaderException(ErrorMessages.getMessage("INTERRUPTED_DURING_PROCESSING"), e);
    } catch (LoaderException | RuntimeException e) {
      cleanupLoadedTablesOnException(loadedTables);
      throw e;
    }
  }

  private GmGraph createGraph(Map<String, GmVertexTableWithProperties> vertexTables, Map<String, GmEdgeTableWithProperties> edgeTables) {
    // Both lists follow map insertion order, which is the order of the tables in the config.
    List<GmVertexTable> vertexTableList = vertexTables.values().stream().map(t -> t.getVertexTable()).collect(Collectors.toList());
    List<GmEdgeTable> edgeTableList = edgeTables.values().stream().map(t -> t.getEdgeTable()).collect(Collectors.toList());
    stopWatch.splitAndStop("create graph");
    GmGraph g = new GmGraph(origin.getDataStructureFactory(), vertexTableList, edgeTableList);
    if (makeUndirected) {
      // When undirecting, the returned graph replaces the directed one built just above.
      MutationResult<UndirectedGmGraph> mutationResult = Undirect.undirect(g.getArrayFactory(),g, false, false, true);
      g = mutationResult.getGraph();
      // After undirecting, each edge table's property objects are closed and its property list
      // emptied, so no edge properties remain attached.
      for (GmEdgeTableWithProperties edgeTable : edgeTables.values()) {
        AutoCloseableHelper.closeAll(edgeTable.getProperties());
        edgeTable.getProperties().clear();
      }
    }
    return g;
  }
}
