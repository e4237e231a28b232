/*
 * Builds CSV-format row configs whose property values are given as strings, loads them with
 * GraphIo, and compares each vertex's stored values with expected Java objects. The values helper
 * turns one vertex's properties into text through Arrays.deepToString, normalising points and sets
 * so that the expected arrays built here print the same way. The tests cover every property type
 * including vectors, the error and logging paths for values that do not parse or have the wrong
 * vector length, two string pooling strategies, and vertex-typed properties under long keys.
 */
package oracle.pgx.loaders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import oracle.pgql.lang.spatial.Point2D;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.Format;
import oracle.pgx.config.GraphErrorHandlingConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.config.OnMismatch;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.config.StringPoolingStrategy;
import oracle.pgx.loaders.api.GraphIo;
import oracle.pgx.loaders.testplugin.RowsGraphConfig;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.OnHeapDataStructureFactory;

/**
 * Property values handed over as text, as a file format would, are parsed into every
 * property type and stored at their vertex.
 */
class PropertyParsingTest {

  private static GraphPropertyConfig prop(String name, PropertyType type) {
    // The returned config is chained further below, with setFormat or setDimension.
    return new GraphPropertyConfig(name, type);
  }

  /** Values of the vertex with the given key, in property order, as comparable text. */
  private static String values(GmGraphWithProperties loaded, Object key) {
    // The expected arrays list values in declared property order, so this relies on the map
    // iterating in that order.
    GmGraph graph = loaded.getGraph();
    PropertyMap props = loaded.getVertexPropertiesWithNames();
    List<Object> values = new ArrayList<>();
    for (GmProperty<?> property : props.values()) {
      // Each property is indexed by the internal id the graph maps the key to, not by the key
      // itself.
      Object value = property.GET(graph.vertexKeyToId(key));
      // A Point2D is rewritten as the same "POINT(x y)" text that point builds, and a set is
      // copied into a TreeSet so that it prints in sorted, stable order.
      if (value instanceof Point2D) {
        value = point(((Point2D) value).getX(), ((Point2D) value).getY());
      } else if (value instanceof Set) {
        value = new TreeSet<>((Set<?>) value);
      }
      values.add(value);
    }
    // deepToString prints primitive arrays element by element, so vector properties compare by
    // content, e.g. [1.0, 2.5, -3.0].
    return Arrays.deepToString(values.toArray());
  }

  private static String point(double x, double y) {
    // Concatenating doubles gives "POINT(1.5 -2.5)" and "POINT(0.0 0.0)", which is the form values
    // produces for stored points.
    return "POINT(" + x + " " + y + ")";
  }

  @Test
  void parsesEveryPropertyTypeFromText() throws Exception {
    RowsGraphConfig config = new RowsGraphConfig();
    // The DATE property uses this graph-wide pattern, so "02/01/2020 03:04" is 2 January; the
    // expected Date is the UTC instant 2020-01-02T03:04Z.
    config.setFormat(Format.CSV).setVertexIdType(IdType.INTEGER).setDateFormat("dd/MM/yyyy HH:mm")
        .setVertexProps(List.of(prop("b", PropertyType.BOOLEAN), prop("d", PropertyType.DATE),
            prop("dbl", PropertyType.DOUBLE), prop("f", PropertyType.FLOAT), prop("i", PropertyType.INTEGER),
            prop("l", PropertyType.LONG),
            // the property's own format list replaces the ISO default
            prop("ld", PropertyType.LOCAL_DATE).setFormat(List.of("yyyyMMdd", "dd.MM.yyyy")),
            prop("t", PropertyType.TIME), prop("ts", PropertyType.TIMESTAMP),
            prop("tz", PropertyType.TIME_WITH_TIMEZONE), prop("tsz", PropertyType.TIMESTAMP_WITH_TIMEZONE),
            prop("p", PropertyType.POINT2D), prop("s", PropertyType.STRING), prop("ss", PropertyType.RO_STRING_SET),
            prop("e", PropertyType.EDGE), prop("v", PropertyType.VERTEX),
            prop("vd", PropertyType.DOUBLE).setDimension(3), prop("vf", PropertyType.FLOAT).setDimension(2),
            prop("vi", PropertyType.INTEGER).setDimension(2), prop("vl", PropertyType.LONG).setDimension(2)));
    // Values follow the declared property order, and vector components are separated by ';'. The
    // Java literal "a\\tb" is a, backslash, t, b, which the loader turns into a tab, as the
    // expected "a\tb" shows. "04.03.2021" matches only the second LOCAL_DATE pattern, dd.MM.yyyy.
    config.vertex(1, null, "TRUE", "02/01/2020 03:04", "1.25", "2.5", "-7", "8000000000", "04.03.2021",
        "05:06:07", "2021-03-04T05:06:07", "05:06:07+02:00", "2021-03-04T05:06:07-01:30", "POINT(1.5 -2.5)",
        "a\\tb", "x", "12", "2", "1;2.5;-3", "0.5;4", "3;-4", "9000000000;5");
    // This row uses other spellings: lower-case false, 1e3 for a float, the first LOCAL_DATE
    // pattern yyyyMMdd, a fractional second, Z offsets, and a lower-case point with a space.
    config.vertex(2, null, "false", "31/12/1999 23:59", "-0.5", "1e3", "0", "-1", "19991231", "23:59:59.5",
        "1999-12-31T23:59:59", "00:00Z", "1999-12-31T23:59:59Z", "point (0 0)", "b", "y", "13", "1", "0;0;0",
        "1;1", "0;0", "0;0");

    GmGraphWithProperties loaded = GraphIo.loadGraph(config);

    // EDGE 12 reads back as the long 12L, while VERTEX 2 is an int here because vertex keys are
    // INTEGER.
    Object[] first = {true, Date.from(Instant.parse("2020-01-02T03:04:00Z")), 1.25, 2.5f, -7, 8000000000L,
        LocalDate.of(2021, 3, 4), LocalTime.of(5, 6, 7), LocalDateTime.of(2021, 3, 4, 5, 6, 7),
        OffsetTime.of(5, 6, 7, 0, ZoneOffset.ofHours(2)),
        OffsetDateTime.of(2021, 3, 4, 5, 6, 7, 0, ZoneOffset.ofHoursMinutes(-1, -30)), point(1.5, -2.5),
        "a\tb", Set.of("x"), 12L, 2, new double[] {1, 2.5, -3}, new float[] {0.5f, 4}, new int[] {3, -4},
        new long[] {9000000000L, 5}};
    assertEquals(Arrays.deepToString(first), values(loaded, 1));
    // 23:59:59.5 becomes 500_000_000 nanoseconds, and the all-zero vectors are written as
    // default-initialised arrays.
    Object[] second = {false, Date.from(Instant.parse("1999-12-31T23:59:00Z")), -0.5, 1000f, 0, -1L,
        LocalDate.of(1999, 12, 31), LocalTime.of(23, 59, 59, 500_000_000), LocalDateTime.of(1999, 12, 31, 23, 59, 59),
        OffsetTime.of(0, 0, 0, 0, ZoneOffset.UTC), OffsetDateTime.of(1999, 12, 31, 23, 59, 59, 0, ZoneOffset.UTC),
        point(0, 0), "b", Set.of("y"), 13L, 1, new double[3], new float[] {1, 1}, new int[2], new long[2]};
    assertEquals(Arrays.deepToString(second), values(loaded, 2));
  }

  /**
   * Vertex 2 carries the values under test. Age defaults to -1 and vec has dimension 2, so a
   * three-component vector is a length mismatch.
   */
  private static RowsGraphConfig oneBadValue(GraphErrorHandlingConfig errorHandling, String badAge, String badVector) {
    RowsGraphConfig config = new RowsGraphConfig();
    config.setFormat(Format.CSV).setErrorHandling(errorHandling)
        .setVertexProps(List.of(prop("age", PropertyType.INTEGER).setParsedDefaultValue(-1),
            prop("vec", PropertyType.LONG).setDimension(2)));
    // the first partition holds the first two rows, so the bad values are on its line 2
    return config.vertex(1L, null, "1", "1;1").vertex(2L, null, badAge, badVector).vertex(3L, null, "3", "3;3");
  }

  @Test
  void reportsUnparsableValuesAsConfigured() throws Exception {
    // Default error handling throws on the first unparsable value, naming the property and the
    // line.
    LoaderException typeError = assertThrows(LoaderException.class,
        () -> GraphIo.loadGraph(oneBadValue(new GraphErrorHandlingConfig(), "2x", "2;2")));
    assertTrue(typeError.getMessage().contains("age, line 2: value \"2x\""), typeError.getMessage());

    GraphErrorHandlingConfig logging = new GraphErrorHandlingConfig().setOnTypeMismatch(OnMismatch.LOG_WARN)
        .setOnVectorLengthMismatch(OnMismatch.LOG_WARN);
    // With both mismatches logged, vertex 2 gets the age default -1 and a zero vector, while
    // vertex 3 in the same load is unaffected.
    GmGraphWithProperties loaded = GraphIo.loadGraph(oneBadValue(logging, "2x", "2;2;2"));
    assertEquals("[-1, [0, 0]]", values(loaded, 2L));
    assertEquals("[3, [3, 3]]", values(loaded, 3L));

    // A well-formed age isolates the vector check, whose message states 3 components against the
    // dimension 2.
    LoaderException vectorError = assertThrows(LoaderException.class,
        () -> GraphIo.loadGraph(oneBadValue(new GraphErrorHandlingConfig(), "2", "2;2;2")));
    assertTrue(vectorError.getMessage().contains("vec, line 2: vector \"2;2;2\" has 3 components, 2 expected"),
        vectorError.getMessage());
  }

  @ParameterizedTest
  @EnumSource(value = StringPoolingStrategy.class, names = {"INDEXED", "ON_HEAP"})
  void loadsStringsWithEachPoolingStrategy(StringPoolingStrategy strategy) throws Exception {
    RowsGraphConfig config = new RowsGraphConfig();
    config.setFormat(Format.CSV).setVertexProps(List.of(prop("name", PropertyType.STRING)));
    // a repeated value, then another: both the single-value and the list storage are taken
    config.vertex(1L, null, "ann").vertex(2L, null, "ann").vertex(3L, null, "bob").vertex(4L, null, "ann");
    // The pooling strategy is carried by the RuntimeConfig inside this context, not by the graph
    // config, so the context is passed explicitly.
    TaskContext context = new TaskContext(2, new OnHeapDataStructureFactory(),
        new RuntimeConfig().setStringPoolingStrategy(strategy));

    GmGraphWithProperties loaded = GraphIo.loadGraph(context, List.of(), config);

    // Each value prints inside brackets because values wraps the single property in a list.
    assertEquals("[ann] [ann] [bob] [ann]",
        values(loaded, 1L) + " " + values(loaded, 2L) + " " + values(loaded, 3L) + " " + values(loaded, 4L));
  }

  @Test
  void readsVertexPropertiesUnderLongKeys() throws Exception {
    RowsGraphConfig config = new RowsGraphConfig();
    // Key 8000000000 is beyond the int range, so LONG keys are needed both for the vertex and for
    // the VERTEX property that refers to it.
    config.setFormat(Format.CSV).setVertexIdType(IdType.LONG).setVertexProps(List.of(prop("friend", PropertyType.VERTEX)));
    config.vertex(1L, null, "8000000000").vertex(8000000000L, null, "1");

    GmGraphWithProperties loaded = GraphIo.loadGraph(config);

    // Each vertex's friend property reads back as the other's key, so VERTEX values keep the full
    // long key.
    assertEquals("[8000000000] [1]", values(loaded, 1L) + " " + values(loaded, 8000000000L));
  }
}
