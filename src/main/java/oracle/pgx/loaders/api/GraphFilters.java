package oracle.pgx.loaders.api;

import java.util.EnumSet;
import java.util.Set;

import oracle.pgx.api.filter.FilterType;
import oracle.pgx.common.ObjectHolder;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.filter.evaluation.FilterTarget;
import oracle.pgx.filter.evaluation.loading.IntermediateLoadingResult;
import oracle.pgx.filter.evaluation.loading.IntermediatePrepareContext;
import oracle.pgx.filter.evaluation.loading.LoadingFilter;
import oracle.pgx.filter.nodes.FilterExpression;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.mutation.MutationResult;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;

/**
 * Contains filter expressions (graph queries) defined as part
 * of a {@link GraphConfig} (see @{@link GraphFilterExtractor#extractFilters(GraphConfig)}.
 *
 * A loader can then apply such filters during its ingestion process.
 */
public abstract class GraphFilters {

  /**
   * Fixed at construction and passed to every prepare context created by createStreamFilter.
   */
  private final FilterType filterType;

  /**
   * Null means no stream filter; getAvailableFilters reports STREAM only when this is set.
   */
  protected FilterExpression streamFilter;
  /**
   * Null means no post filter; when set it is reported as the SUB_GRAPH target.
   */
  protected FilterExpression postFilter;

  /**
   * @param filterType The type of filters
   */
  public GraphFilters(FilterType filterType) {
    this.filterType = filterType;
  }

  /**
   * Applies filters post edge and vertex providers
   * @param graph created graph
   * @param graphConfig graph config with post filter
   * @param vertexProps mutable map of vertex properties
   * @param edgeProps mutable map of edge properties
   * @param edgeLabel mutable label
   * @param vertexLabels mutable label
   * @return mutation result containing MutatedIds
   */
  public abstract MutationResult applyPostFilter(
    GmGraph graph,
    GraphConfig graphConfig,
    PropertyMap vertexProps,
    PropertyMap edgeProps,
    ObjectHolder<GmStringProperty> edgeLabel,
    ObjectHolder<GmSetProperty<String>> vertexLabels
  );

  /**
   * Gets the available filter targets.
   *
   * @return Set of {@link FilterTarget}.
   */
  public Set<FilterTarget> getAvailableFilters() {
    // Empty when neither filter is set; EnumSet keeps targets in declaration order.
    Set<FilterTarget> availableFilters = EnumSet.noneOf(FilterTarget.class);
    if (streamFilter != null) {
      availableFilters.add(FilterTarget.STREAM);
    }
    if (postFilter != null) {
      availableFilters.add(FilterTarget.SUB_GRAPH);
    }
    return availableFilters;
  }

  /**
   * Creates stream filter for selected input provider. Filter can be created only for
   * filter expressions with target {@code STREAM}.
   *
   * @param loadingResult The input provider for which stream filter should be created
   * @return loading filter
   */
  public LoadingFilter createStreamFilter(IntermediateLoadingResult loadingResult) {
    // The prepare context needs the input format and the property names and types from this config
    // before the filter can be compiled.
    GraphConfig graphConfig = loadingResult.getGraphConfig();
    IntermediatePrepareContext prepareContext = new IntermediatePrepareContext(filterType, graphConfig.getFormat());
    prepareContext.setIntermediateLoadingResult(loadingResult);
    prepareContext.setPropertyNameAndTypesFromGraphConfig(graphConfig);
    // Uses streamFilter as it stands; callers should check getAvailableFilters for STREAM first,
    // since this field may be null.
    return LoadingFilter.createFromIntermediateLoadingResult(streamFilter, loadingResult, prepareContext);
  }

  public FilterExpression getStreamFilter() {
    return streamFilter;
  }

  public void setStreamFilter(FilterExpression streamFilter) {
    this.streamFilter = streamFilter;
  }

  public FilterExpression getPostFilter() {
    return postFilter;
  }

  public void setPostFilter(FilterExpression postFilter) {
    this.postFilter = postFilter;
  }

  public FilterType getFilterType() {
    return filterType;
  }

  @Override
  public String toString() {
    return "GraphFilters{" +
        "filterType=" + filterType +
        ", streamFilter=" + streamFilter +
        ", postFilter=" + postFilter +
        '}';
  }
}
