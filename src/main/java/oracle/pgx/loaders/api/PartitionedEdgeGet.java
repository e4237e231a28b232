/*
 * Exposes the output of a partitioned edge read: per-partition source and destination vertex
 * lists, property helpers, label and key slot indices, and counts.
 */
package oracle.pgx.loaders.api;

import oracle.pgx.runtime.util.collections.lists.BigIntSegmentList;

public interface PartitionedEdgeGet {
    BigIntSegmentList[] getSrcVertexSplits();

    BigIntSegmentList[] getDstVertexSplits();

    AdditionalVertexKeyData getAdditionalVertexKeyData();

    int getEdgeKeyPropIdx();

    int getEdgeLabelPropIdx();

    boolean isEdgeLabelLoadingEnabled();

    boolean isCreateEdgeMapping();

    PropReadHelper[][] getPropSplits();

    long getLoadedElementCount();

    int getNumProperties();
}
