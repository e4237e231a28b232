package oracle.pgx.loaders.api;

import oracle.pgx.loaders.api.entity.LoaderElement;
import oracle.pgx.runtime.LoaderException;

/**
 * Parser representing the data from a graph preparer that returns vertices and edges. These are
 * all returned in one stream, and there is no overall sorting that can be assumed.
 */
public interface CombinedVertexEdgeParser extends Parser {

  /**
   * Returns the next element to load from the stream. The elements will contain both vertices and edges. As
   * there is no overall sorting we will not know how many vertices or edges can be found in the stream.
   *
   * @return the next {@link LoaderElement} in the stream.
   * @throws Exception if there is a problem getting the next element.
   */
  LoaderElement getNextElement() throws Exception;

  /**
   * Runs any methods that need to be called before loading begins.
   *
   * @throws LoaderException if an unexpected error occurs.
   */
  void prepareLoading() throws LoaderException;
}
