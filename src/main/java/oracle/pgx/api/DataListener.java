package oracle.pgx.api;

/**
 * Listener of a data source, returned by a facade's prepare(...) as desired or required.
 */
public interface DataListener {
}
