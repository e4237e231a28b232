/*
 * Checks how GraphIo and TableIo pick the one facade that accepts a config or location, and how
 * format detectors are chosen and closed. It also covers which plug-ins are refused by version,
 * what storers receive, which delta updaters get initialized, and how file configs derive a data
 * source version. The nested facades, detector, storer and updater proxies record what they are
 * handed in the static EVENTS list. That list is shared by all tests, so each test that inspects
 * it clears it first. The expected EVENTS contents encode both the arguments and the order of the
 * calls.
 */
package oracle.pgx.loaders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.pgx.common.AbstractPlugin;
import oracle.pgx.common.Plugin;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.Plugins;
import oracle.pgx.common.util.Versions;
import oracle.pgx.config.AbstractFileTableConfig;
import oracle.pgx.config.AbstractPgGraphConfig;
import oracle.pgx.config.Format;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphTableConfig;
import oracle.pgx.config.RelationalGraphConfig;
import oracle.pgx.config.TwoTablesDatastore;
import oracle.pgx.config.TwoTablesGraphConfig;
import oracle.pgx.loaders.api.AbstractStorer;
import oracle.pgx.loaders.api.AbstractTableStorer;
import oracle.pgx.loaders.api.DeltaUpdater;
import oracle.pgx.loaders.api.FormatDetector;
import oracle.pgx.loaders.api.GraphIo;
import oracle.pgx.loaders.api.Loader;
import oracle.pgx.loaders.api.RawTableLoadingContext;
import oracle.pgx.loaders.api.TableIo;
import oracle.pgx.loaders.api.TableStorer;
import oracle.pgx.loaders.api.heterogeneous.TableLoader;
import oracle.pgx.loaders.location.GraphLocation;
import oracle.pgx.loaders.testplugin.RecordingStorer;
import oracle.pgx.loaders.testplugin.RowsGraphConfig;
import oracle.pgx.loaders.testplugin.RowsLoaderFacade;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmRowTable;
import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;

/**
 * Plug-in discovery, storing, delta updaters, data source versions and the facade
 * base classes. The facades below are registered in META-INF/services and claim only the configs
 * and locations of this class, so other tests never see them.
 */
public class FacadesTest {

  /**
   * Default task context, which supplies the data structure factory for the hand-built tables and
   * the task for the anonymous storer.
   */
  static final TaskContext CTX = TaskContext.DEFAULT_TASK_CONTEXT;

  /** What the test plug-ins were handed, in order. */
  static final List<String> EVENTS = new ArrayList<>();

  /**
   * Graph config accepted by PgFacade; its two flags steer the test facades.
   */
  public static class PgConfig extends AbstractPgGraphConfig {
    /**
     * When true, OtherPgFacade also accepts the config, so lookup finds two facades.
     */
    boolean twoFacades;
    /**
     * Returned by PgFacade.supportsDeltaUpdate, so it decides whether the graph updater is
     * initialized.
     */
    boolean delta;
  }

  /**
   * Table config accepted by TableFacade while its format is PG; delta does for tables what it
   * does in PgConfig.
   */
  public static class TableConfig extends AbstractFileTableConfig {
    boolean delta;

    /**
     * The name becomes the prefix of the table's updater events, as in "a@v2". Setting PG here
     * lets TableFacade's format check pass; the CSV case in
     * baseFacadesMatchByFormatAndDatastoreAndRefusePreparing shows the other format is refused.
     */
    TableConfig(String name) {
      setName(name);
      setFormat(Format.PG);
    }
  }

  /** Format detection input: which facade's detector matches by location, which by contents. */
  record Location(Format getFormat, String byLocation, Set<String> byContents) implements GraphLocation {
  }

  /**
   * Detector whose answers depend only on the Location record and its owner name, so a test picks
   * which facade matches by location and which by contents.
   */
  static class Detector extends FormatDetector<Location> {
    final String owner;
    boolean closed;

    Detector(Location location, String owner) {
      super(location);
      this.owner = owner;
    }

    @Override
    public boolean matchesLocation() {
      // Location match: byLocation names this owner exactly, for example "other".
      return owner.equals(getLocation().byLocation());
    }

    @Override
    public boolean matchesContents() {
      // Content match: the owner is among byContents.
      return getLocation().byContents().contains(owner);
    }

    /**
     * The named configs expected by the detection test show that the chosen detector is analyzed
     * before it is closed, since after close this returns null.
     */
    @Override
    public GraphConfig analyze() {
      // like a detector reading its input: nothing to read once closed
      return closed ? null : new PgConfig().setName(owner);
    }

    /**
     * Logs "closed <owner>" so the test can check that every detector created is closed, the
     * losing one included.
     */
    @Override
    public void close() {
      closed = true;
      EVENTS.add("closed " + owner);
    }
  }

  /** An updater that records the version it is initialized with. */
  static DeltaUpdater updater(String name) {
    // A JDK dynamic proxy that answers every call with null. Only DeltaUpdater methods returning
    // void or an object can be called on it; a primitive return type would make the proxy throw
    // NullPointerException.
    return (DeltaUpdater) Proxy.newProxyInstance(DeltaUpdater.class.getClassLoader(),
        new Class<?>[] {DeltaUpdater.class}, (proxy, method, args) -> {
          // Only initialize is recorded, as "name@version" with the version taken from the first
          // argument, for example "graph@v1".
          if (method.getName().equals("initialize")) {
            EVENTS.add(name + "@" + args[0]);
          }
          return null;
        });
  }

  /**
   * PG graph facade that accepts only PgConfig. Loading through it is unsupported, while detection
   * and delta updates are recorded for the tests.
   */
  public static class PgFacade extends AbstractLoaderFacade {
    @Override
    protected Format getFormat() {
      return Format.PG;
    }

    @Override
    public boolean matches(GraphConfig config) {
      // The instanceof check runs first, so configs of other tests are refused before the base
      // check.
      return config instanceof PgConfig && super.matches(config);
    }

    @Override
    public Loader getLoader(TaskContext origin, List<GraphBuilderListener> listeners, GraphConfig config) {
      throw new UnsupportedOperationException();
    }

    @Override
    public FormatDetector<Location> getFormatDetector(GraphLocation location) {
      // Other GraphLocation types get no detector.
      return location instanceof Location ? new Detector((Location) location, "pg") : null;
    }

    @Override
    public boolean supportsDeltaUpdate(GraphConfig config) {
      // The cast relies on matches having accepted only PgConfig.
      return ((PgConfig) config).delta;
    }

    @Override
    public DeltaUpdater getUpdater(GraphConfig config) {
      // Every graph updater is labelled "graph", whatever the config's name.
      return updater("graph");
    }
  }

  /**
   * Second PG facade, accepted only with twoFacades, so one config can be matched by two facades
   * at once; its detector owner is "other".
   */
  public static class OtherPgFacade extends PgFacade {
    @Override
    public boolean matches(GraphConfig config) {
      // super.matches runs first, so the cast is reached only for a PgConfig.
      return super.matches(config) && ((PgConfig) config).twoFacades;
    }

    @Override
    public FormatDetector<Location> getFormatDetector(GraphLocation location) {
      return location instanceof Location ? new Detector((Location) location, "other") : null;
    }
  }

  /**
   * PG table facade for TableConfig; table loading is unsupported, and storing goes to a recording
   * storer.
   */
  public static class TableFacade extends AbstractTableLoaderFacade {
    @Override
    protected Format getFormat() {
      return Format.PG;
    }

    @Override
    public boolean matches(GraphTableConfig config) {
      return config instanceof TableConfig && super.matches(config);
    }

    @Override
    public TableLoader getTableLoader(TaskContext task, List<GraphBuilderListener> listeners, GraphTableConfig config) {
      throw new UnsupportedOperationException();
    }

    @Override
    public TableStorer getTableStorer(TaskContext task, GraphTableConfig config) {
      // Each store logs its arguments plus the inherited overwrite flag as a list's toString, and
      // close logs "closed". EVENTS therefore shows one store followed by one close per TableIo
      // call.
      return new AbstractTableStorer(task, config) {
        @Override
        protected void storeVertexTable(GmVertexTable table, PropertyMap props, GmSetProperty<String> labels) {
          EVENTS.add(Arrays.asList(table, props, labels, overwrite).toString());
        }

        @Override
        protected void storeEdgeTable(GmEdgeTable table, GmVertexTable source, GmVertexTable destination,
            PropertyMap props, GmStringProperty label) {
          EVENTS.add(Arrays.asList(table, source, destination, props, label, overwrite).toString());
        }

        @Override
        protected void storeRowTable(GmRowTable table, PropertyMap props) {
          EVENTS.add(Arrays.asList(table, props, overwrite).toString());
        }

        @Override
        public void close() {
          EVENTS.add("closed");
        }
      };
    }

    @Override
    public boolean supportsDeltaUpdate(GraphTableConfig config) {
      // Per-table delta support: in the delta test, a and e answer true and b answers false.
      return ((TableConfig) config).delta;
    }

    @Override
    public DeltaUpdater getUpdater(GraphTableConfig config) {
      // Table updaters are named after the table, giving events such as "e@v2".
      return updater(config.getName());
    }
  }

  /**
   * Database-backed two-tables facade used only to test the base class's matching; its loader and
   * detector are null.
   */
  static class TwoTablesFacade extends AbstractTwoTablesLoaderFacade {
    @Override
    protected TwoTablesDatastore getDatastore() {
      return TwoTablesDatastore.DATABASE;
    }

    @Override
    protected boolean matchesDatastoreType(GraphLocation location) {
      // Reads the Location's byLocation, so "database" matches and "files" does not; the cast
      // assumes a Location.
      return ((Location) location).byLocation().equals("database");
    }

    @Override
    public Loader getLoader(TaskContext origin, List<GraphBuilderListener> listeners, GraphConfig config) {
      return null;
    }

    @Override
    public FormatDetector<Location> getFormatDetector(GraphLocation location) {
      return null;
    }
  }

  /** A service of its own, so that a plug-in of another version is refused without touching GraphIo. */
  public interface TestService extends Plugin {
  }

  /**
   * Takes its version from AbstractPlugin and is expected to pass the version check in
   * refusesAPluginOfAnotherVersion.
   */
  public static class CurrentService extends AbstractPlugin implements TestService {
  }

  /**
   * Reports a version the loader is expected to refuse, so OldService ends up in the refused list.
   */
  public static class OldService implements TestService {
    @Override
    public String getVersion() {
      return "0.1-old";
    }
  }

  /**
   * A single matching facade is returned and checked by type. No match throws
   * UnsupportedOperationException naming the config, and two matches throw IllegalStateException
   * naming both facades.
   */
  @Test
  void findsTheOneMatchingFacade() {
    assertEquals(RowsLoaderFacade.class, GraphIo.findFacade(new RowsGraphConfig().setFormat(Format.CSV)).getClass());
    assertEquals(TableFacade.class, TableIo.findFacade(new TableConfig("t")).getClass());

    // A plain GraphConfig is not a PgConfig, so neither test graph facade takes it, and loadGraph
    // is expected to find no facade.
    GraphConfig nowhere = new GraphConfig().setName("nowhere");
    assertTrue(assertThrows(UnsupportedOperationException.class, () -> GraphIo.loadGraph(nowhere))
        .getMessage().contains(nowhere.toString()));
    GraphTableConfig noTable = new GraphTableConfig().setName("noTable");
    assertTrue(assertThrows(UnsupportedOperationException.class, () -> TableIo.loadVertexTable(noTable))
        .getMessage().contains(noTable.toString()));

    // With twoFacades set, both PgFacade and OtherPgFacade accept the config.
    PgConfig twice = new PgConfig();
    twice.twoFacades = true;
    String message = assertThrows(IllegalStateException.class, () -> GraphIo.findLoader(twice)).getMessage();
    assertTrue(message.contains(PgFacade.class.getName()) && message.contains(OtherPgFacade.class.getName()),
        message);
  }

  @Test
  void detectsTheFormatByLocationThenByContents() throws Exception {
    // Cleared so that only this test's detector close events are checked.
    EVENTS.clear();
    // the location match wins over a content match of a facade found earlier
    Location location = new Location(null, "other", Set.of("pg"));
    // The pg detector matches by contents and the other detector by location. The location match
    // decides, so the config is named "other".
    assertEquals("PgConfig[name=other, format=PG]", GraphIo.describeGraph(location).toString());
    // Compared as a set: both detectors were closed, in an order this check leaves open.
    assertEquals(Set.of("closed pg", "closed other"), Set.copyOf(EVENTS));
    // No owner is named "none", so only pg's content match remains.
    assertEquals("PgConfig[name=pg, format=PG]",
        GraphIo.describeGraph(new Location(null, "none", Set.of("pg"))).toString());
    // with an explicit format the first facade of that format is asked
    assertEquals("PgConfig[name=pg, format=PG]",
        GraphIo.describeGraph(new Location(Format.PG, "other", Set.of())).toString());

    // Two content matches and no location match leave the format undecided, so describeGraph
    // throws with the location in its message.
    Location ambiguous = new Location(null, "none", Set.of("pg", "other"));
    assertTrue(assertThrows(UnsupportedOperationException.class, () -> GraphIo.describeGraph(ambiguous))
        .getMessage().contains(ambiguous.toString()));
  }

  @Test
  void refusesAPluginOfAnotherVersion() {
    List<TestService> refused = new ArrayList<>();
    // Loads TestService plug-ins against the version of the GmGraph class and hands those of
    // another version to the refused consumer.
    Plugins.loadPlugins(TestService.class, Versions.getVersionOf(GmGraph.class), refused::add);
    // Only OldService is refused; CurrentService passes.
    assertEquals(1, refused.size());
    assertEquals(OldService.class, refused.get(0).getClass());
  }

  @Test
  void storesGraphsAndTablesThroughThePluginsMethods() throws Exception {
    // A small CSV graph config from GraphLoadingTest with LONG ids, loaded through the test rows
    // plug-in.
    RowsGraphConfig config = GraphLoadingTest.smallGraph(Format.CSV, IdType.LONG, 1L, 2L, 3L, 4L);
    // Labels are loaded so that they reach the storer and can be compared.
    config.getLoading().setLoadVertexLabels(true).setLoadEdgeLabel(true);
    GmGraphWithProperties graph = GraphIo.loadGraph(config);
    // Reset before storing, so the assertion below proves that storeGraph closed its storer.
    RecordingStorer.closed = false;
    GraphIo.storeGraph(config, graph);
    // RecordingStorer keeps its last call's arguments in this order: graph, vertex properties,
    // edge properties, vertex labels, edge label, overwrite.
    Object[] stored = RecordingStorer.lastStored;
    assertTrue(RecordingStorer.closed);
    assertSame(graph.getGraph(), stored[0]);
    // copies, so the plug-in may change them without changing the graph
    assertEquals(graph.getVertexPropertiesWithNames(), stored[1]);
    assertNotSame(graph.getVertexPropertiesWithNames(), stored[1]);
    assertEquals(graph.getEdgePropertiesWithNames(), stored[2]);
    assertNotSame(graph.getEdgePropertiesWithNames(), stored[2]);
    // Labels arrive as the very same objects, unlike the property maps.
    assertSame(graph.getVertexLabels(), stored[3]);
    assertSame(graph.getEdgeLabel(), stored[4]);
    // storeGraph stores with overwrite set to true.
    assertEquals(true, stored[5]);

    // a storer that does not store labels gets the label-less call
    List<Object> plain = new ArrayList<>();
    // Overrides only the label-less storeGraphAndProperties; the one-argument call is expected to
    // unpack the graph into it.
    new AbstractStorer(CTX, config) {
      @Override
      public void storeGraphAndProperties(GmGraph g, PropertyMap vertexProps, PropertyMap edgeProps, boolean over) {
        plain.addAll(List.of(g, vertexProps, edgeProps, over));
      }
    }.storeGraphAndProperties(graph);
    // Property maps equal to the graph's, and overwrite true, reach the label-less method.
    assertEquals(List.of(graph.getGraph(), graph.getVertexPropertiesWithNames(), graph.getEdgePropertiesWithNames(),
        true), plain);

    // Cleared before the table stores, so EVENTS holds only their records.
    EVENTS.clear();
    TableConfig tableConfig = new TableConfig("t");
    // Empty tables are enough, because the storer records the objects themselves, not their
    // contents.
    GmVertexTable vertices = new GmVertexTable(CTX.getDataStructureFactory());
    // Empty properties and null labels show up as "{}" and "null" in the recorded lists.
    GmVertexTableWithProperties vertexTable = new GmVertexTableWithProperties(vertices, new PropertyMap(), null);
    GmEdgeTable edges = new GmEdgeTable(CTX.getDataStructureFactory(), vertices, vertices);
    GmRowTable rows = new GmRowTable(CTX.getDataStructureFactory());
    TableIo.storeVertexTable(tableConfig, vertexTable, true);
    // Both ends of the edge table are the same vertex table, so vertices is recorded as both
    // source and destination; overwrite is false here.
    TableIo.storeEdgeTable(tableConfig,
        new GmEdgeTableWithProperties(vertexTable, vertexTable, edges, new PropertyMap(), null), false);
    TableIo.storeRowTable(tableConfig, new GmRowTableWithProperties(rows, new PropertyMap()), true);
    // Each TableIo store call passes overwrite through unchanged and closes its storer right
    // after, hence a "closed" after every record.
    assertEquals(List.of(List.of(vertices, "{}", "null", true).toString(), "closed",
        List.of(edges, vertices, vertices, "{}", "null", false).toString(), "closed",
        List.of(rows, "{}", true).toString(), "closed"), EVENTS);
  }

  @Test
  void initializesTheDeltaUpdatersOfFacadesThatSupportThem() {
    EVENTS.clear();
    PgConfig graph = new PgConfig();
    // delta is false, so nothing is initialized for v0.
    Loader.initializeDeltaUpdaters(graph, "v0");
    graph.delta = true;
    // Now supported, recorded as "graph@v1".
    Loader.initializeDeltaUpdaters(graph, "v1");

    TableConfig a = new TableConfig("a");
    TableConfig b = new TableConfig("b");
    TableConfig e = new TableConfig("e");
    a.delta = true;
    e.delta = true;
    RelationalGraphConfig relational = new RelationalGraphConfig();
    relational.setVertexTables(List.of(a, b)).setEdgeTables(List.of(e));
    // Only a and e support delta updates, so b adds nothing; a is recorded before e.
    Loader.initializeDeltaUpdaters(relational, "v2");
    assertEquals(List.of("graph@v1", "a@v2", "e@v2"), EVENTS);
  }

  @Test
  void fileConfigsAreVersionedByTheirFirstFile(@TempDir Path dir) throws Exception {
    // Empty files are enough, because only their modification times matter.
    Path first = Files.writeString(dir.resolve("first"), "");
    Path second = Files.writeString(dir.resolve("second"), "");
    // First file at 1,000,000 ms and second at 2,000,000 ms, so a result of "1000000" shows that
    // the first file decides, not the newest.
    Files.setLastModifiedTime(first, FileTime.fromMillis(1_000_000L));
    Files.setLastModifiedTime(second, FileTime.fromMillis(2_000_000L));

    RowsGraphConfig graphConfig = GraphLoadingTest.smallGraph(Format.CSV, IdType.LONG, 1L, 2L, 3L, 4L);
    graphConfig.setVertexUris(List.of(first.toString(), second.toString()));
    // try-with-resources closes the loader after the version is read.
    try (Loader loader = GraphIo.findLoader(graphConfig)) {
      assertEquals("1000000", loader.getDataSourceVersion());
    }
    TableConfig tableConfig = new TableConfig("t");
    // The first URI is given in file: form and the second as a plain path; the version still comes
    // from the first.
    tableConfig.setUris(List.of(first.toUri().toString(), second.toString()));
    assertEquals("1000000", new RawTableLoadingContext(CTX, List.of(), tableConfig).getDataSourceVersion());
  }

  @Test
  void baseFacadesMatchByFormatAndDatastoreAndRefusePreparing() {
    TableFacade tableFacade = new TableFacade();
    // Only the format differs from an accepted TableConfig, so CSV is refused.
    assertFalse(tableFacade.matches(new TableConfig("t").setFormat(Format.CSV)));

    TwoTablesFacade twoTables = new TwoTablesFacade();
    // Two-tables configs match by datastore: DATABASE matches, FILES does not, and a rows config
    // does not either.
    assertTrue(twoTables.matches(new TwoTablesGraphConfig().setDatastore(TwoTablesDatastore.DATABASE)));
    assertFalse(twoTables.matches(new TwoTablesGraphConfig().setDatastore(TwoTablesDatastore.FILES)));
    assertFalse(twoTables.matches(new RowsGraphConfig().setFormat(Format.CSV)));
    // Locations need both the TWO_TABLES format and "database" to match.
    assertTrue(twoTables.matches(new Location(Format.TWO_TABLES, "database", Set.of())));
    assertFalse(twoTables.matches(new Location(Format.TWO_TABLES, "files", Set.of())));
    assertFalse(twoTables.matches(new Location(Format.CSV, "database", Set.of())));

    PgConfig config = new PgConfig();
    config.setName("prepared");
    // prepare on the base facades is unsupported and names the config in its message, for the
    // graph facade and the table facade alike.
    assertTrue(assertThrows(UnsupportedOperationException.class, () -> new PgFacade().prepare(CTX, config, true))
        .getMessage().contains(config.toString()));
    TableConfig table = new TableConfig("preparedTable");
    assertTrue(assertThrows(UnsupportedOperationException.class, () -> tableFacade.prepare(CTX, table, true))
        .getMessage().contains(table.toString()));
  }
}
