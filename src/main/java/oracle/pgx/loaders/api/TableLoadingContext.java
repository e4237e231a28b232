package oracle.pgx.loaders.api;

import java.util.List;
import java.util.function.BiFunction;

import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;

/**
 * Context for loading a set of rows for vertices, edges, or entities.
 *
 * Provides parallelism data. Users of this class should access the number of partitions and batch size to coordinate
 * parallel execution.
 *
 * {@link SeparatedParser} instances provide parallel access to the data using the partition numbers (
 * {@link #getNumPartitions()} retrieves the number of partitions).
 */
public final class TableLoadingContext<ParserContext extends TableParsingContext> extends RawTableLoadingContext {

    /**
     * Builds the parser for one partition from the shared parsing context and the partition index.
     */
    private final BiFunction<? super ParserContext, Integer, Parser> parserConstructor;
    private final ParserContext parsingContext;

    /**
     * Stays 0 until initializeParsingContext is called, so getNumPartitions and getBatchSize
     * return 0 before then.
     */
    private int numPartitions;

    public TableLoadingContext(TaskContext origin,
            List<GraphBuilderListener> listeners,
            ParserContext parsingContext,
            BiFunction<? super ParserContext, Integer, Parser> parserConstructor) {
        // The table config comes from the parsing context, so both contexts always describe the
        // same table.
        super(origin, listeners, parsingContext.getTableConfig());
        this.parsingContext = parsingContext;
        this.parserConstructor = parserConstructor;
    }

    /**
     * Fetch the number of partitions to be loaded from the parsing context.
     */
    public void initializeParsingContext() throws LoaderException {
        // Must run before batching: getBatchSize and callers that iterate partitions read this
        // cached count.
        this.numPartitions = parsingContext.getNumPartitions();
    }

    /**
     * Initializes the parsing context for a given batch. Should be called as soon as parallel loaders claim the next
     * batch to be parsed.
     *
     * @param batchStart start partition number for the batch
     * @param batchSize number of partitions in the batch
     * @throws LoaderException when failing to initialize the parsing context
     */
    public void initializeBatch(int batchStart, int batchSize) throws LoaderException {
        parsingContext.initializeBatch(batchStart, batchSize);
    }

    /**
     * Create a parser to load partition number {@code bucketId} from the input data. Records can be parsed once the
     * batch containing this number is initialized by calling {@link TableLoadingContext#initializeBatch(int, int)}.
     *
     * @param bucketId index of the partition to be parsed
     * @return parser
     */
    public SeparatedParser createSeparatedVertexEdgeParser(int bucketId) {
        // The cast relies on parserConstructor producing SeparatedParser instances; any other
        // Parser fails here with a ClassCastException.
        return (SeparatedParser) parserConstructor.apply(parsingContext, bucketId);
    }

    /**
     * @return total number of partitions to be loaded
     */
    public int getNumPartitions() {
        return numPartitions;
    }

    /**
     * Batch size specifies how many threads to execute at the same time.
     *
     * @return size of a batch
     */
    public int getBatchSize() {
        // Capped by the partition count so no thread is left without a partition; for example,
        // parallelism 8 with 3 partitions gives a batch size of 3.
        return Math.min(parallelism, numPartitions);
    }

}
