package com.britevio.boom.sim.cluster;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Main "controller class" for clustering subsystem.
 *
 * finds clusters, builds clusters index and provide other cluster related actions (join, removal of elements etc.).
 *
 * <b>Object of this class need to be synchronized externally for adding events to clusters.</b>
 *
 * An element is identified by its id and can be assigned only to one cluster at a time.
 */
public class ClusterFinder {
	/**
	 * Used both as the minimum token count ratio and as the fraction of bigrams that must match.
	 */
	public static final float DEFAULT_THRESHOLD = 0.8F;

	private Map<String, Cluster> elementToClusterMap;

	private String name;
	private ClusterIndex index;

	public ClusterFinder(String name, ClusterIndex index) {
		this.name = name;
		this.index = index;
		this.elementToClusterMap = new HashMap<String, Cluster>(1000);
	}

	/**
	 * Finds previously unknown clusters from elements and assigns elements to clusters,
	 * using the default threshold.
	 * @param elements - elements to generate clusters from.
	 */
	public void findClusters(List<ClusterElement> elements) {
		findClusters(elements, DEFAULT_THRESHOLD);
	}

	/**
	 * Finds previously unknown clusters from elements and assigns elements to clusters.
	 * @param elements - elements to generate clusters from.
	 * @param threshold - minimum matching(identicalness) strength of elements/clusters
	 */
	public void findClusters(List<ClusterElement> elements, float threshold) {
		for (ClusterElement ce : elements) {
			findCluster(ce, threshold);
		}
	}

	/**
	 * Finds one cluster for single clusterElement.
	 * If cluster can't be found new one is created and cluster pattern is null.
	 *
	 * @param ce element to assign
	 * @param threshold minimum matching strength
	 * @return cluster the element was added to
	 */
	public Cluster findCluster(ClusterElement ce, float threshold) {
		Cluster result = null;
		result = index.findCluster(ce, threshold);

		if (result == null) {
			//No cluster found -> create new one
			result = new Cluster();
			result.addElement(ce);
			// The map keeps only the latest cluster per element id.
			elementToClusterMap.put(ce.getId(), result);
			index.index(result);
		} else {
			// Appending leaves the pattern element unchanged, so index entries stay valid without
			// reindexing.
			result.addElement(ce);
			elementToClusterMap.put(ce.getId(), result);
		}

		return result;
	}

	public List<Cluster> getClustersListCopy() {
		return index.getClusters();
	}

	public int getClustersCount() {
		return index.getClustersCount();
	}

	public void removeClusterElements(Collection<ClusterElement> elements) {
		Set<Cluster> clustersToUpdatePattern = new HashSet<>();
		Set<Cluster> clustersToIndex = new HashSet<>();
		for (ClusterElement element : elements) {
			Cluster cluster = elementToClusterMap.get(element.getId());
			if (cluster != null) {
				elementToClusterMap.remove(element.getId());
				// The last element's cluster is dropped. It is also taken out of both pending sets
				// in case an earlier element in this call queued it.
				if (cluster.size() == 1) {
					//remove cluster
					index.removeCluster(cluster);
					clustersToUpdatePattern.remove(cluster);
					clustersToIndex.remove(cluster);
				} else {
					//check if it is a pattern
					String patternElementId = cluster.getPatternElement().getId();
					if (patternElementId.equals(element.getId())) {
						//remove cluster and reindex it
						index.removeCluster(cluster);
						cluster.removeElement(element);
						clustersToIndex.add(cluster);
					} else {
						cluster.removeElement(element);
					}

					clustersToUpdatePattern.add(cluster);
				}
			}
		}

		//Each changed cluster is reindexed and its pattern recomputed only once, after all removals.
		for (Cluster cluster : clustersToIndex) {
			index.index(cluster);
		}

		for (Cluster cluster : clustersToUpdatePattern) {
			cluster.computePattern();
		}
	}

	public void clear() {
		// Only the element map is cleared. The index and its clusters are left as they are.
		elementToClusterMap.clear();
	}

	public String getName() {
		return name;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Finders are equal by name only.
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ClusterFinder other = (ClusterFinder) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}
}
