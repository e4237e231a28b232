/*
 * Base for loader plugins that claim a graph config or location by comparing its format with the
 * single format the subclass reports. Optional features get defaults here: no caching, no delta
 * updates, and storing or read preparation are refused with UnsupportedOperationException. The
 * one-argument getLoader and getStorer are final and pass the default task context to the
 * overloads that subclasses supply; getLoader also passes an empty listener list.
 */
package oracle.pgx.loaders;

import java.util.Collections;
import java.util.List;

import oracle.pgx.api.DataListener;
import oracle.pgx.common.AbstractPlugin;
import oracle.pgx.common.Pair;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.Format;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.loaders.api.DeltaUpdater;
import oracle.pgx.loaders.api.Loader;
import oracle.pgx.loaders.api.LoaderFacade;
import oracle.pgx.loaders.api.Storer;
import oracle.pgx.loaders.location.GraphLocation;
import oracle.pgx.runtime.TaskContext;

/**
 * @see LoaderFacade
 */
public abstract class AbstractLoaderFacade extends AbstractPlugin implements LoaderFacade {

    @Override
    public boolean matches(GraphConfig config) {
        // Formats are compared by identity, so a facade claims only configs of exactly its own
        // format.
        return config.getFormat() == getFormat();
    }

    @Override
    public boolean matches(GraphLocation location) {
        return location.getFormat() == getFormat();
    }

    protected abstract Format getFormat();

    @Override
    public final Loader getLoader(GraphConfig config) {
        // A loader obtained this way notifies no listeners.
        return getLoader(TaskContext.DEFAULT_TASK_CONTEXT, Collections.emptyList(), config);
    }

    @Override
    public final Storer getStorer(GraphConfig config) {
        return getStorer(TaskContext.DEFAULT_TASK_CONTEXT, config);
    }

    @Override
    public Storer getStorer(TaskContext origin, GraphConfig config) {
        // Unless a subclass overrides this, the final getStorer(config) also ends up throwing
        // here.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean supportsDeltaUpdate(GraphConfig config) {
        return false;
    }

    @Override
    public DeltaUpdater getUpdater(GraphConfig config) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Pair<List<DataListener>, List<DataListener>> prepare(TaskContext origin, GraphConfig config, boolean prepareForRead) {
        // The message is looked up by key, with the config passed in for the text.
        throw new UnsupportedOperationException(ErrorMessages.getMessage("READ_PREPARE_NOT_SUPPORTED", config));
    }

    @Override
    public void clearCache(GraphConfig config) {
        // by default, do not cache anything
    }

}
