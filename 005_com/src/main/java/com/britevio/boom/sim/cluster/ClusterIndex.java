/*
 * Contract for storing clusters, finding one for an element by threshold, and removing clusters.
 */
package com.britevio.boom.sim.cluster;

import java.util.List;

/**
 * Index of clusters.
 */
public interface ClusterIndex {
	void index(Cluster cluster);

	Cluster findCluster(ClusterElement ce, float threshold);

	void removeCluster(Cluster cluster);

	List<Cluster> getClusters();

	int getClustersCount();
}
