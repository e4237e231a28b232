/*
 * Builds a table loader for row-table configs by wrapping a PgxTableLoader whose parsers come from
 * the RowsTableParser constructor. Every vertex, edge or row table it returns is first added to
 * the shared LOADED list. LOADED is static and never cleared here, so tests clear it before a load
 * and pick tables by position, which follows the order of the load calls.
 */
package oracle.pgx.loaders.testplugin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.pgx.config.Format;
import oracle.pgx.config.GraphTableConfig;
import oracle.pgx.loaders.AbstractTableLoaderFacade;
import oracle.pgx.loaders.api.TableLoadingContext;
import oracle.pgx.loaders.api.heterogeneous.PgxTableLoader;
import oracle.pgx.loaders.api.heterogeneous.TableLoader;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmEntityTableWithProperties;
import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;

/**
 * Test table facade for {@link RowsTableConfig}s; other table configs of the same format are left
 * to other facades. Every table it loads is kept in {@link #LOADED}, so tests can look at tables
 * a graph loader does not hand out.
 */
public class RowsTableLoaderFacade extends AbstractTableLoaderFacade {

  /**
   * Iteration over a copy-on-write list sees a snapshot, so adding a table while a test iterates
   * the list does not throw.
   */
  public static final List<GmEntityTableWithProperties> LOADED = new CopyOnWriteArrayList<>();

  @Override
  protected Format getFormat() {
    return Format.CSV;
  }

  @Override
  public boolean matches(GraphTableConfig config) {
    // A row-table config must also pass the superclass check; being a RowsTableConfig alone does
    // not select this facade.
    return config instanceof RowsTableConfig && super.matches(config);
  }

  @Override
  public TableLoader getTableLoader(TaskContext origin, List<GraphBuilderListener> listeners, GraphTableConfig config) {
    RowsTableParsingContext parsingContext = new RowsTableParsingContext((RowsTableConfig) config);
    TableLoader loader =
        new PgxTableLoader(new TableLoadingContext<>(origin, listeners, parsingContext, RowsTableParser::new));
    // Each method delegates first and records only the returned table. A load that throws adds
    // nothing, which is why a failing edge table leaves only the two vertex tables in LOADED.
    return new TableLoader() {
      @Override
      public GmVertexTableWithProperties loadVertexTable() throws InterruptedException, LoaderException {
        return record(loader.loadVertexTable());
      }

      @Override
      public GmEdgeTableWithProperties loadEdgeTable(GmVertexTableWithProperties source,
          GmVertexTableWithProperties destination) throws InterruptedException, LoaderException {
        return record(loader.loadEdgeTable(source, destination));
      }

      @Override
      public GmRowTableWithProperties loadRowTable() throws InterruptedException, LoaderException {
        return record(loader.loadRowTable());
      }
    };
  }

  private static <T extends GmEntityTableWithProperties> T record(T table) {
    LOADED.add(table);
    return table;
  }
}
