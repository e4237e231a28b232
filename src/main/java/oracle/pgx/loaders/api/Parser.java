/*
 * Declares a closable parser that parses a header and reports whether elements remain.
 */
package oracle.pgx.loaders.api;

public interface Parser extends AutoCloseable {

    boolean hasMoreElements() throws Exception;

    void parseHeader() throws Exception;

    @Override
    void close() throws Exception;
}
