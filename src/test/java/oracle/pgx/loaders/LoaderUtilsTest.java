/*
 * Tests LoaderUtils helpers. The error helpers build the messages for parse failures and keep the
 * parse exception as the cause. batchInvoke and batchInvokeStorer run a list of tasks and rethrow
 * a task's failure as LoaderException or StorerException. allocatePropertyForSize picks a property
 * implementation from the type, the dimension and the string splits. stringSplits prepares two
 * per-split PropReadHelpers for the string cases.
 */
package oracle.pgx.loaders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

import oracle.pgx.common.GmParseException;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.loaders.api.LoaderUtils;
import oracle.pgx.loaders.api.PropReadHelper;
import oracle.pgx.loaders.api.PropReadHelperBuilder;
import oracle.pgx.loaders.api.PropReadHelperString;
import oracle.pgx.loaders.api.StorerException;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.PgxObjectParser;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.property.GmIntegerProperty;
import oracle.pgx.runtime.property.impl.IndexedPooledStringProperty;
import oracle.pgx.runtime.property.impl.SingleValueStringProperty;
import oracle.pgx.runtime.string.InMemIndexedStringPool;
import oracle.pgx.runtime.string.IndexedStringPool;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.vectors.IntVectProperty;

/**
 * The loader utilities a plug-in calls.
 */
class LoaderUtilsTest {

  private static final DataStructureFactory FACTORY = TaskContext.DEFAULT_TASK_CONTEXT.getDataStructureFactory();

  @Test
  void parseErrorsNameWhereTheInputFailed() {
    GmParseException parseError = new GmParseException("not a number: x1", 1234, 7);
    LoaderException fromFile = LoaderUtils.createGraphParsingErrorException("edges.csv", parseError);
    assertEquals("Cannot parse graph file edges.csv at line 1234, offset 7: not a number: x1", fromFile.getMessage());
    // The original parse exception is kept as the cause.
    assertSame(parseError, fromFile.getCause());

    // The 2 takes the place the file name has in the message above.
    LoaderException fromStream = LoaderUtils.createSparkParsingErrorException("CANNOT_PARSE_GRAPH_FILE", 2, parseError);
    assertEquals("Cannot parse graph file 2 at line 1234, offset 7: not a number: x1", fromStream.getMessage());
    // The GraphML message says "position" where the other two say "offset".
    assertEquals("Cannot parse GraphML file g.xml at line 1234, position 7: not a number: x1",
        LoaderUtils.createGraphMLParsingErrorMessage("g.xml", parseError));
  }

  @Test
  void failingTasksSurfaceAsLoaderOrStorerExceptions() {
    // The first task succeeds and the second throws. The second task's message must come through
    // unchanged.
    List<Callable<Void>> tasks = List.of(() -> null, () -> {
      throw new LoaderException("partition 1 broke");
    });
    LoaderException loading = assertThrows(LoaderException.class, () -> LoaderUtils.batchInvoke(tasks));
    assertEquals("partition 1 broke", loading.getMessage());
    // The same tasks run through the storer variant must end in a StorerException that carries the
    // same message.
    StorerException storing = assertThrows(StorerException.class, () -> LoaderUtils.batchInvokeStorer(tasks));
    assertEquals("partition 1 broke", storing.getMessage());
  }

  /** Two splits of a STRING property holding the given values, pooled in the given global pool if any. */
  private static PropReadHelper[][] stringSplits(IndexedStringPool globalPool, String first, String second)
      throws LoaderException {
    GraphConfig config = new GraphConfig();
    // One builder serves both splits, so they share the property config. Each build call returns
    // its own helper.
    PropReadHelperBuilder builder = new PropReadHelperBuilder(FACTORY, config)
        .setFrom(config, new GraphPropertyConfig("name", PropertyType.STRING))
        .setErrorHandlingConfig(PgxObjectParser.ErrorHandlingConfig.createGraphErrorHandlingConfig(config.getErrorHandling()))
        .setGlobalStringPool(globalPool);
    // The array is indexed by split and then by property, with one property per split.
    PropReadHelper[][] splits = {{builder.build()}, {builder.build()}};
    splits[0][0].addValue(first);
    splits[1][0].addValue(second);
    return splits;
  }

  @Test
  void allocatesThePropertyKindByTypeDimensionAndPool() throws Exception {
    // The third argument acts as the dimension: -1 is rejected, 3 gives a vector property and 0 a
    // plain one.
    assertThrows(LoaderException.class,
        () -> LoaderUtils.allocatePropertyForSize(FACTORY, PropertyType.INTEGER, -1, 2, null, 0));
    assertInstanceOf(IntVectProperty.class, LoaderUtils.allocatePropertyForSize(FACTORY, PropertyType.INTEGER, 3, 2, null, 0));
    assertInstanceOf(GmIntegerProperty.class, LoaderUtils.allocatePropertyForSize(FACTORY, PropertyType.INTEGER, 0, 2, null, 0));

    InMemIndexedStringPool globalPool = InMemIndexedStringPool.createIndexedPoolWithMaxSize(10);
    // With a global pool given, string values are stored as indexed pooled entries.
    assertInstanceOf(IndexedPooledStringProperty.class,
        LoaderUtils.allocatePropertyForSize(FACTORY, PropertyType.STRING, 0, 2, stringSplits(globalPool, "a", "b"), 0));
    // the same value in every split needs no column of values
    SingleValueStringProperty single = assertInstanceOf(SingleValueStringProperty.class,
        LoaderUtils.allocatePropertyForSize(FACTORY, PropertyType.STRING, 0, 2, stringSplits(null, "a", "a"), 0));
    // Index 1 of the two-entry property returns the one shared value "a".
    assertEquals("a", single.GET(1));
    // a split holding two distinct values has no single value
    PropReadHelper[][] twoValues = stringSplits(null, "a", "a");
    // Split 0 now holds "a" and "b". A single split with two different values already rules out a
    // single value.
    twoValues[0][0].addValue("b");
    assertEquals(Optional.empty(), ((PropReadHelperString<?>) twoValues[0][0]).getSingleValue());
  }
}
