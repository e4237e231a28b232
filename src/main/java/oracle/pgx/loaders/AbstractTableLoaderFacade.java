/*
 * Table-level counterpart of the graph loader facade: it claims a table config whose format equals
 * the subclass's format. Its final one-argument getTableLoader and getTableStorer forward to the
 * task-context overloads with the default context; getTableLoader also passes no listeners. Unless
 * a subclass overrides them, storing, delta updates and read preparation are refused, and
 * clearCache does nothing.
 */
package oracle.pgx.loaders;

import java.util.Collections;
import java.util.List;

import oracle.pgx.api.DataListener;
import oracle.pgx.common.AbstractPlugin;
import oracle.pgx.common.Pair;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.Format;
import oracle.pgx.config.GraphTableConfig;
import oracle.pgx.loaders.api.DeltaUpdater;
import oracle.pgx.loaders.api.TableLoaderFacade;
import oracle.pgx.loaders.api.TableStorer;
import oracle.pgx.loaders.api.heterogeneous.TableLoader;
import oracle.pgx.runtime.TaskContext;

public abstract class AbstractTableLoaderFacade extends AbstractPlugin implements TableLoaderFacade {

    @Override
    public boolean matches(GraphTableConfig config) {
        // Matching uses only the format, so two facades with the same format would both claim a
        // config.
        return config.getFormat() == getFormat();
    }

    protected abstract Format getFormat();


    @Override
    public final TableLoader getTableLoader(GraphTableConfig config) {
        // Only the overload with context and listeners is left for subclasses to implement.
        return getTableLoader(TaskContext.DEFAULT_TASK_CONTEXT, Collections.emptyList(), config);
    }

    @Override
    public final TableStorer getTableStorer(GraphTableConfig config) {
        return getTableStorer(TaskContext.DEFAULT_TASK_CONTEXT, config);
    }

    @Override
    public TableStorer getTableStorer(TaskContext origin, GraphTableConfig config) {
        // The final getTableStorer(config) reaches this method, so it throws too unless this
        // method is overridden.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean supportsDeltaUpdate(GraphTableConfig config) {
        return false;
    }

    @Override
    public DeltaUpdater getUpdater(GraphTableConfig config) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Pair<List<DataListener>, List<DataListener>> prepare(TaskContext origin, GraphTableConfig config, boolean prepareForRead) {
        // Uses the same message key as the graph-level facade.
        throw new UnsupportedOperationException(ErrorMessages.getMessage("READ_PREPARE_NOT_SUPPORTED", config));
    }

    @Override
    public void clearCache(GraphTableConfig config) {
        // by default, do not cache anything
    }
}
