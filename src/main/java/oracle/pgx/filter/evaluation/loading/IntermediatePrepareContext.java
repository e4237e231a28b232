package oracle.pgx.filter.evaluation.loading;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.pgx.api.filter.FilterType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.Format;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphPropertyConfig;

/**
 * What a stream filter is compiled against: the filter type (which decides the variables the
 * expression sees), the input format, the bound result and the graph's property names and types.
 * Expressions are evaluated dynamically, so compiling needs only the filter type; the rest is
 * recorded as given.
 */
public class IntermediatePrepareContext {

  private final FilterType filterType;

  private final Format format;

  private IntermediateLoadingResult intermediateLoadingResult;

  /**
   * LinkedHashMap keeps the config's property order. A repeated name keeps its first position but
   * takes the type of its last occurrence.
   */
  private final Map<String, PropertyType> vertexPropertyTypes = new LinkedHashMap<>();

  private final Map<String, PropertyType> edgePropertyTypes = new LinkedHashMap<>();

  public IntermediatePrepareContext(FilterType filterType, Format format) {
    this.filterType = filterType;
    this.format = format;
  }

  public void setIntermediateLoadingResult(IntermediateLoadingResult result) {
    this.intermediateLoadingResult = result;
  }

  /**
   * Adds to what is already recorded, so calling it with two configs merges their properties.
   */
  public void setPropertyNameAndTypesFromGraphConfig(GraphConfig graphConfig) {
    for (GraphPropertyConfig property : graphConfig.getVertexProps()) {
      vertexPropertyTypes.put(property.getName(), property.getType());
    }
    for (GraphPropertyConfig property : graphConfig.getEdgeProps()) {
      edgePropertyTypes.put(property.getName(), property.getType());
    }
  }

  /**
   * LoadingFilter reads it to decide which variables the expression sees.
   */
  FilterType getFilterType() {
    return filterType;
  }
}
