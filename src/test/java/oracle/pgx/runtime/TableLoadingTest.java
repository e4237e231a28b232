package oracle.pgx.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.Format;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.config.RelationalGraphConfig;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.loaders.api.GraphIo;
import oracle.pgx.loaders.api.Loader;
import oracle.pgx.loaders.api.TableIo;
import oracle.pgx.loaders.testplugin.RowsTableConfig;
import oracle.pgx.loaders.testplugin.RowsTableLoaderFacade;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.OnHeapDataStructureFactory;

/**
 * Vertex, edge and row tables loaded through TableIo and the test table plug-in,
 * and a relational graph assembled from them by the GraphLoader. In this package so that an edge
 * table's CSR and edge key mapping can be read.
 */
class TableLoadingTest {

  private static RowsTableConfig table(String name, IdType keyType, GraphPropertyConfig... props) {
    RowsTableConfig config = new RowsTableConfig();
    // CSV, so the table facade, which also checks the format, takes these configs.
    config.setName(name).setFormat(Format.CSV).setIdType(keyType).setProps(List.of(props));
    return config;
  }

  private static GraphPropertyConfig prop(String name, PropertyType type) {
    return new GraphPropertyConfig(name, type);
  }

  /** Persons 1..3 (key type as given) living in cities "b" and "a"; edge keys 100..102. */
  private static List<RowsTableConfig> personsAndCities(IdType personKey, Object p1, Object p2, Object p3) {
    RowsTableConfig persons = table("persons", personKey, prop("age", PropertyType.INTEGER),
        prop("name", PropertyType.STRING));
    persons.setLabelLoadingEnabled(true);
    // Person 1's row label "P" is not what the loaded vertex carries: its only label is the table
    // name.
    persons.row(p1, Set.of("P"), 31, "ann").row(p2, null, 42, "bob").row(p3, null, 53, "cid");
    RowsTableConfig cities = table("cities", IdType.STRING, prop("zip", PropertyType.INTEGER));
    // Ids follow read order, not key order, so "b" becomes 0 and "a" becomes 1.
    cities.row("b", null, 2000).row("a", null, 1000);
    RowsTableConfig livesIn = table("livesIn", IdType.LONG, prop("since", PropertyType.INTEGER));
    // The source and destination id types must be the key types of the two vertex tables; key
    // mapping lets the edges be found by key.
    livesIn.setSourceVertexTable("persons").setDestinationVertexTable("cities").setSourceVertexIdType(personKey)
        .setDestinationVertexIdType(IdType.STRING).setKeyMappingEnabled(true).setLabelLoadingEnabled(true);
    // person 1's edges are read in descending order of destination id, so semi-sorting moves them
    livesIn.row(102L, p1, "a", "z", 2003).row(100L, p3, "a", "x", 2001).row(101L, p1, "b", "y", 2002);
    return List.of(persons, cities, livesIn);
  }

  /** Each edge, found by its key, as "key: source->destination since". */
  private static List<String> edgesByKey(GmGraph csr, PropertyMap props, long... keys) {
    // The source of edge e is the vertex v with getBegin(v) <= e < getBegin(v + 1), found by a
    // linear scan. Ids are table ids, not keys.
    List<String> edges = new ArrayList<>();
    for (long key : keys) {
      long e = csr.edgeKeyToId(key);
      int source = 0;
      while (csr.getBegin(source + 1) <= e) {
        source++;
      }
      edges.add(key + ": " + source + "->" + csr.getDestination(e) + " " + props.get("since").GET(e));
    }
    return edges;
  }

  @Test
  void loadsVertexEdgeAndRowTablesThroughTableIo() throws Exception {
    List<RowsTableConfig> configs = personsAndCities(IdType.LONG, 1L, 2L, 3L);
    GmVertexTableWithProperties persons = TableIo.loadVertexTable(configs.get(0));
    GmVertexTableWithProperties cities = TableIo.loadVertexTable(configs.get(1));
    GmEdgeTableWithProperties livesIn = TableIo.loadEdgeTable(configs.get(2), persons, cities);

    GmVertexTable personTable = persons.getVertexTable();
    assertEquals(3, personTable.numVertices());
    int bob = personTable.vertexKeyToId(2L);
    assertEquals(42, persons.getVertexPropertiesWithNames().get("age").GET(bob));
    assertEquals("bob", persons.getVertexPropertiesWithNames().get("name").GET(bob));
    // every vertex of a table carries the table's name as its only label
    assertEquals(Set.of("persons"), persons.getVertexLabels().GET(personTable.vertexKeyToId(1L)));
    assertEquals(1000, cities.getVertexPropertiesWithNames().get("zip").GET(cities.getVertexTable().vertexKeyToId("a")));

    // persons 1..3 have ids 0..2 and cities "b", "a" ids 0, 1: sources index the persons table,
    // destinations the cities table
    assertEquals(0, cities.getVertexTable().vertexKeyToId("b"));
    GmGraph csr = livesIn.getEdgeTable().csr;
    // The CSR counts the source table's vertices: 3 persons, not the 2 cities.
    assertEquals(3, csr.numVertices());
    // 101 is person 1 (id 0) to "b" (id 0), 102 is id 0 to "a" (id 1), and 100 is person 3 (id 2)
    // to "a".
    assertEquals(List.of("100: 2->1 2001", "101: 0->0 2002", "102: 0->1 2003"),
        edgesByKey(csr, livesIn.getEdgePropertiesWithNames(), 100L, 101L, 102L));
    // Every edge carries the table name, so checking edge 0 stands for all of them.
    assertEquals("livesIn", livesIn.getEdgeLabel().GET(0));
  }

  @Test
  void loadsRowTablesWithAndWithoutKeys() throws Exception {
    RowsTableConfig keyed = table("visits", IdType.STRING, prop("count", PropertyType.INTEGER),
        prop("note", PropertyType.STRING));
    // Partition 0 reads "k7" and "k5", partition 1 reads "k9".
    keyed.row("k7", 3, "x").row("k5", 4, "y").row("k9", 1, "z");
    GmRowTableWithProperties rows = TableIo.loadRowTable(keyed);
    assertEquals(3, rows.getRowTable().numRows());
    // rows keep the order they were read in, over both partitions
    assertEquals(List.of(3, 4, 1), List.of(rows.getPropertiesWithNames().get("count").GET(0),
        rows.getPropertiesWithNames().get("count").GET(1), rows.getPropertiesWithNames().get("count").GET(2)));

    RowsTableConfig unkeyed = table("log", IdType.LONG, prop("note", PropertyType.STRING));
    unkeyed.setHasKeys(false);
    // The key column is still present, as null, because row properties are read from column 1.
    unkeyed.row(null, "p").row(null, "q").row(null, "r");
    GmRowTableWithProperties log = TableIo.loadRowTable(unkeyed);
    // without keys the row count comes from the property columns
    assertEquals(3, log.getRowTable().numRows());
    assertEquals("r", log.getPropertiesWithNames().get("note").GET(2));
  }

  private static RelationalGraphConfig relational(List<RowsTableConfig> tables) {
    RelationalGraphConfig config = new RelationalGraphConfig();
    config.setVertexTables(List.of(tables.get(0), tables.get(1))).setEdgeTables(List.of(tables.get(2)));
    return config;
  }

  @Test
  void loadsRelationalGraphOverAllTables() throws Exception {
    List<RowsTableConfig> tables = personsAndCities(IdType.INTEGER, 1, 2, 3);
    // Only persons and livesIn keep key mappings; cities has none enabled.
    tables.get(0).setKeyMappingEnabled(true);
    // Cleared so that indexes 0..2 below refer to this load only.
    RowsTableLoaderFacade.LOADED.clear();
    GmGraphWithProperties loaded;
    try (Loader loader = GraphIo.findLoader(relational(tables))) {
      // Semi-sorting orders each source's edges by destination and moves their properties with
      // them.
      loader.doSemiSort(true);
      loader.createReverseEdges(true);
      loaded = loader.loadGraphAndProperties();
    }

    // persons take ids 0..2 in read order, cities 3 ("b") and 4 ("a")
    GmGraph graph = loaded.getGraph();
    // 3 persons plus 2 cities.
    assertEquals(5, graph.numVertices());
    List<String> edges = new ArrayList<>();
    List<String> reverse = new ArrayList<>();
    for (int v = 0; v < graph.numVertices(); v++) {
      for (long e = graph.getBegin(v); e < graph.getBegin(v + 1); e++) {
        edges.add(v + "->" + graph.getDestination(e) + " " + loaded.getEdgePropertiesWithNames().get("since").GET(e)
            + " " + loaded.getEdgeLabel().GET(e));
      }
      for (long r = graph.getReverseBegin(v); r < graph.getReverseBegin(v + 1); r++) {
        reverse.add(v + "<-" + graph.getReverseSource(r));
      }
    }
    // semi-sorted: person 0's edges ordered by destination, properties moved along
    assertEquals(List.of("0->3 2002 livesIn", "0->4 2003 livesIn", "2->4 2001 livesIn"), edges);
    // Reverse edges are grouped by destination: "b" (3) has one from 0, and "a" (4) has ones from
    // 0 and 2.
    assertEquals(List.of("3<-0", "4<-0", "4<-2"), reverse);
    // Person 3, "cid", has id 2.
    assertEquals(53, loaded.getVertexPropertiesWithNames().get("age").GET(2));
    assertEquals(Set.of("persons"), loaded.getVertexLabels().GET(1));
    assertEquals(Set.of("cities"), loaded.getVertexLabels().GET(4));

    // key mappings are kept or dropped as each table config says
    GmVertexTableWithProperties persons = (GmVertexTableWithProperties) RowsTableLoaderFacade.LOADED.get(0);
    GmVertexTableWithProperties cities = (GmVertexTableWithProperties) RowsTableLoaderFacade.LOADED.get(1);
    GmEdgeTableWithProperties livesIn = (GmEdgeTableWithProperties) RowsTableLoaderFacade.LOADED.get(2);
    // The key is an int because the persons' key type is INTEGER; key 2 is the second person read,
    // id 1.
    assertEquals(1, persons.getVertexTable().vertexKeyToId(2));
    assertNull(cities.getVertexTable().getVertexKeyMapping());
    // Edge 102 is person 0's second edge, to "a", after semi-sorting.
    assertEquals(1, livesIn.getEdgeTable().csr.edgeKeyToId(102L));
  }

  @Test
  void failuresEndTheLoadAndCloseTheTablesLoadedBefore() {
    List<RowsTableConfig> tables = personsAndCities(IdType.INTEGER, 1, 2, 3);
    // livesIn fails when its loading is prepared, after both vertex tables have been loaded.
    tables.get(2).failing();
    RowsTableLoaderFacade.LOADED.clear();
    LoaderException e = assertThrows(LoaderException.class, () -> GraphIo.loadGraph(relational(tables)));
    assertTrue(e.getMessage().contains("cannot read livesIn"), e.getMessage());
    // Only the two vertex tables were recorded, since the failed edge load returned no table.
    assertEquals(2, RowsTableLoaderFacade.LOADED.size());
    for (GmEntityTableWithProperties table : RowsTableLoaderFacade.LOADED) {
      // closing a vertex table drops its key mapping
      assertNull(((GmVertexTableWithProperties) table).getVertexTable().getVertexKeyMapping());
    }

    // the tables are loaded in the caller's task context, so cancelling it ends the load
    TaskContext cancelled = new TaskContext(2, new OnHeapDataStructureFactory(), new RuntimeConfig());
    // Cancelled before the load begins, so it ends before any table is loaded.
    cancelled.cancel();
    assertThrows(LoaderException.class,
        () -> GraphIo.loadGraph(cancelled, List.of(), relational(personsAndCities(IdType.INTEGER, 1, 2, 3))));
  }
}
