package com.britevio.boom.sim.cluster;

import com.britevio.boom.sim.token.Token;
import com.britevio.boom.sim.util.Histogram;
import com.britevio.boom.sim.util.MultiValueHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation mixes bigram approach with strong token set model.
 */
public class BigramIndex implements ClusterIndex {

	/**
	 * These marker tokens are shared by every bigram, so all elements get the same begin and end
	 * bigram hashes.
	 */
	private Token BEGIN_TOKEN = new Token(Token.BEGIN_MARKER, 0);
	private Token END_TOKEN = new Token(Token.END_MARKER, 0);

	/**
	 * Clusters are keyed by bigram hash, not by bigram. Two different bigrams with the same hash
	 * find the same clusters and count as a match.
	 */
	private MultiValueHashMap<Integer, Cluster> bigramHashToClusterMap = new MultiValueHashMap<Integer, Cluster>(50000);
	private Map<Cluster, Histogram<Integer>> clusterToTokenStatistics = new HashMap<Cluster, Histogram<Integer>>(1000);
	private Set<String> debugIds = new HashSet<String>();
	private List<Cluster> clusters = new ArrayList<Cluster>(1000);
	private Set<String> strongStringTokens = new HashSet<String>();

	public BigramIndex() {
		initStrongTokens();
	}

	private void initStrongTokens() {
		strongStringTokens.add("exit");
		strongStringTokens.add("establish");
		strongStringTokens.add("lost");
		strongStringTokens.add("not");
		strongStringTokens.add("receive");
		strongStringTokens.add("alarm");
		strongStringTokens.add("able");
		strongStringTokens.add("install");
		strongStringTokens.add("fail");
		strongStringTokens.add("warn");
		strongStringTokens.add("start");
		strongStringTokens.add("stop");
		strongStringTokens.add("end");
		strongStringTokens.add("error");
		strongStringTokens.add("down");
		// These entries are matched by substring in isStrongToken, so stems like "succe" also
		// cover longer words.
		strongStringTokens.add("succe");
		strongStringTokens.add("schedul");
	}

	@Override
	public void index(Cluster cluster) {
		ClusterElement ce = cluster.getPatternElement();
		//clusters with empty pattern element are ignored
		if (ce != null) {
			List<Bigram> bigrams = getBigrams(ce);
			for (Bigram bi : bigrams) {
				// Lookups return a Set, so each query bigram adds at most one hit per cluster,
				// even if the pattern repeats that bigram.
				bigramHashToClusterMap.add(getBigramHash(bi), cluster);
			}
			// Statistics are cached from the pattern element as it is now. If the first element
			// changes, the cluster must be removed and indexed again.
			clusterToTokenStatistics.put(cluster, getStrongTokenStatistics(cluster.getPatternElement()));
			clusters.add(cluster);
		}
	}

	/**
	 * Builds bigrams of all neighbouring tokens of element, including the begin and end markers.
	 * @param element element to take tokens from
	 * @return list of bigrams; a single begin/end bigram for an element without tokens
	 */
	private List<Bigram> getBigrams(ClusterElement element) {
		List<Bigram> bigrams = new ArrayList<Bigram>();
		// An element with n tokens yields n + 1 bigrams, e.g. [a, b, c] gives ^a, ab, bc, c$. With
		// no tokens it yields only the begin/end bigram.
		if (element.getTokens().size() == 0) {
			bigrams.add(new Bigram(BEGIN_TOKEN, END_TOKEN));
			return bigrams;
		}

		List<Token> tokens = element.getTokens();
		bigrams.add(new Bigram(BEGIN_TOKEN, tokens.get(0)));
		for (int i = 0; i < (tokens.size() - 1); i++) {
			bigrams.add(new Bigram(tokens.get(i), tokens.get(i + 1)));
		}
		bigrams.add(new Bigram(tokens.get(tokens.size() - 1), END_TOKEN));

		return bigrams;
	}

	private int getBigramHash(Bigram bi) {
		int hash = 0;
		// Only when both tokens are of class -4 are their concrete ids hashed. A single -4 token
		// next to another token is hashed by its class id.
		if (bi.getFirst().getTokenClassId() == -4 &&
			bi.getSecond().getTokenClassId() == -4) {
			hash = getHash(bi.getFirst().getTokenId(), bi.getSecond().getTokenId());
		} else {
			int first = getIdForTokenToUseInIndex(bi.getFirst());
			int second = getIdForTokenToUseInIndex(bi.getSecond());
			hash = getHash(first, second);
		}

		return hash;
	}

	/**
	 * Token id is used unless token belongs to one of the abstract token classes.
	 * @param token token to get the index id for
	 * @return token class id for abstract tokens, token id otherwise
	 */
	private int getIdForTokenToUseInIndex(Token token) {
		// Tokens of classes -5, -4 and -2 collapse to their class id, so any two tokens of the
		// same such class give the same hash.
		int id = 0;
		if (token.getTokenClassId() == -5 ||
			token.getTokenClassId() == -4 ||
			token.getTokenClassId() == -2) {
			id = token.getTokenClassId();
		} else {
			id = token.getTokenId();
		}

		return id;
	}

	/**
	 * Collisions are possible: (0, 31) and (1, 0) both give 31.
	 */
	private int getHash(int first, int second) {
		int result = first;
		result = 31 * result + second;
		return result;
	}

	private int getMinBigramCountToMatch(int bigramsCount, float similarityIndex) {
		// The cast truncates. For example, 5 bigrams at 0.8 gives (int) 3.2 = 3. An index of 0
		// gives 0, so any hit is enough.
		return (int) ((bigramsCount - 1) * similarityIndex);
	}

	private Histogram<Integer> getStrongTokenStatistics(ClusterElement element) {
		Histogram<Integer> statistics = new Histogram<Integer>();
		for (Token token : element.getTokens()) {
			// Token ids and class ids share one key space in this histogram.
			if (isStrongToken(token, element)) {
				if (token.getTokenClassId() == -1) {
					statistics.add(token.getTokenId());
				} else {
					statistics.add(token.getTokenClassId());
				}
			}
		}

		return statistics;
	}

	/**
	 * Finds most suitable cluster for specified element and similarity index.
	 * Algorithm is based on bigram(n-gram where n=2) model.
	 * @param element - token model of log message/cluster pattern/etc.
	 * @param similarityIndex - number between 0 (all clusters) and 1 (almost identical) matching strategy for finding similar clusters.
	 * @return - found Cluster or null if no similar cluster found.
	 */
	@Override
	public Cluster findCluster(ClusterElement element, float similarityIndex) {

		Cluster result = null;

		int currentIndicationTokensCount = element.getTokens().size();
		Histogram<Cluster> matchedClustersHistogram = new Histogram<Cluster>(element.getTokens().size());

		//bigrams of element, including begin and end markers:
		List<Bigram> bigrams = getBigrams(element);

		//we also need to match strong tokens(of fixed or abstract/generic type) between element and cluster.
		Histogram<Integer> indicationStatistics = getStrongTokenStatistics(element);

		for (Bigram bi : bigrams) {
			Set<Cluster> clusters = bigramHashToClusterMap.get(getBigramHash(bi));
			if (clusters != null) {
				//some clusters has this bigram - mark those clusters as matched (by bigram) cluster.
				for (Cluster cluster : clusters) {
					int clusterIndicationTokensCount = cluster.getPatternElement().getTokens().size();

					//check tokens size
					float sizeIndex = (float)Math.min(currentIndicationTokensCount, clusterIndicationTokensCount) / (float)Math.max(currentIndicationTokensCount, clusterIndicationTokensCount);
					// Ratio of token counts, e.g. 4 and 5 tokens give 0.8. If both counts are 0
					// the ratio is NaN and this test always fails.
					if (sizeIndex >= similarityIndex) {
						//now check the same number of strong tokens.
						if (indicationStatistics.contentEquals(clusterToTokenStatistics.get(cluster)))
							matchedClustersHistogram.add(cluster);
					}
				}
			}
		}

		//now find best matching cluster - must have count >= minimum_match:
		List<Map.Entry<Cluster, Integer>> topEntries = matchedClustersHistogram.getTopEntries();
		List<Cluster> results = new ArrayList<>();
		for (Map.Entry<Cluster, Integer> entry : topEntries) {
			Integer hitCount = entry.getValue();
			Cluster topCluster = entry.getKey();
			// Uses the larger bigram count of the two sides (cluster tokens + 1). For example, 5
			// and 7 bigrams at 0.8 gives (int) 4.8 = 4.
			int minBigramsToMatch = getMinBigramCountToMatch(Math.max(bigrams.size(), topCluster.getPatternElement().getTokens().size() + 1), similarityIndex);

			//for debugging purposes:
			if (debugIds.contains(element.getId()) || debugIds.contains(topCluster.getPatternElement().getId())) {
				explain(element, topCluster, hitCount, minBigramsToMatch);
			}

			if (hitCount >= minBigramsToMatch) {
				results.add(topCluster);
			}
		}

		// Either way the first qualifying entry, in getTopEntries order, is returned.
		if (results.size() == 1)
			result = results.get(0);
		else if (results.size() > 1)
			result = results.get(0);

		if (topEntries.size() == 0 && debugIds.contains(element.getEvent().getID())) {
			System.out.println("No hits for " + element.getEvent().getID());
			System.out.println("Indications Element: " + element.getFullText());
			System.out.println("Indications Tokens: " + element.getFilteredText());
			System.out.println("Indications Tokens Count: " + element.getTokens().size());
		}

		return result;
	}

	private void explain(ClusterElement element, Cluster topCluster, int hitCount, int minBigramsToMatch) {
		System.out.println("--------- " + element.getEvent().getID() + " ---------");
		System.out.println("Indications Element: " + element.getFullText());
		System.out.println("Indications Tokens: " + element.getFilteredText());
		System.out.println("Indications Tokens Count: " + element.getTokens().size());
		System.out.println("Cluster ElementId: " + topCluster.getPatternElement().getEvent().getID());
		System.out.println("Cluster Element: " + topCluster.getPatternElement().getFullText());
		System.out.println("Cluster Tokens: " + topCluster.getPatternElement().getFilteredText());
		System.out.println("Cluster Tokens Count: " + topCluster.getPatternElement().getTokens().size());
		System.out.println("Min bigrams to match: " + minBigramsToMatch);
		System.out.println("Hit count: " + hitCount);
		System.out.println("Matched bigrams: ");
		List<Bigram> bigrams = getBigrams(element);
		for (Bigram bi : bigrams) {
			int hash = getBigramHash(bi);
			Set<Cluster> bigramClusters = bigramHashToClusterMap.get(getBigramHash(bi));
			if (bigramClusters != null && bigramClusters.contains(topCluster)) {
				System.out.print(bi.asString(element));

				List<Bigram> clusterBigrams = getBigrams(topCluster.getPatternElement());
				for (Bigram clusterBi : clusterBigrams) {
					if (hash == getBigramHash(clusterBi))
						System.out.print(" || " + clusterBi.asString(topCluster.getPatternElement()));
				}
				System.out.println();
			}
		}
	}

	@Override
	public void removeCluster(Cluster cluster) {
		// Bigrams are recomputed from the current pattern element. If it differs from the one
		// indexed, the old hash entries are not found.
		List<Bigram> bigrams = getBigrams(cluster.getPatternElement());
		for (Bigram bi : bigrams) {
			Set<Cluster> bigramClusters = bigramHashToClusterMap.get(getBigramHash(bi));
			if (bigramClusters != null) {
				bigramClusters.remove(cluster);
			}
		}
		clusterToTokenStatistics.remove(cluster);
		clusters.remove(cluster);
	}

	/**
	 * joins n clusters into one (elements are fetched from clusters, clusters are removed from index,
	 * then the new cluster is indexed).
	 * @param clusters clusters to join
	 * @return the new cluster holding all elements
	 */
	public Cluster joinClusters(List<Cluster> clusters) {
		int count = 0;
		for (Cluster cluster : clusters) {
			count += cluster.size();
		}

		// Elements are copied before removal, because removeCluster still needs each cluster's
		// pattern element.
		List<ClusterElement> elements = new ArrayList<ClusterElement>(count);
		for (Cluster cluster : clusters) {
			elements.addAll(cluster.getElementsCopy());
		}

		for (Cluster cluster : clusters) {
			removeCluster(cluster);
		}

		// The first element of the first cluster becomes the new pattern element. The pattern
		// string is not computed here.
		Cluster result = new Cluster(elements);
		index(result);

		return result;
	}

	@Override
	public List<Cluster> getClusters() {
		// A copy is returned, so callers cannot change the index's list.
		return new ArrayList<Cluster>(clusters);
	}

	@Override
	public int getClustersCount() {
		return clusters.size();
	}

	private boolean isStrongToken(Token t, ClusterElement element) {
		//some abstract token classes are always strong.
		boolean result = t.getTokenClassId() == -2 || t.getTokenClassId() == -3 ||
				t.getTokenClassId() == -5;
		//if not abstract check if constant (fixed) string token type.
		if (!result && t.getTokenClassId() == -1) {
			String str = element.getTokenText(t).toLowerCase();

			//"ok" and "up" are always strong:
			if (str.equals("ok") || str.equals("up"))
				return true;

			//check if constant token text matches any of "strong string tokens" list.
			for (String strongToken : strongStringTokens) {
				// Substring match, so any text containing a listed stem counts as strong.
				if (str.contains(strongToken)) {
					result = true;
					break;
				}
			}
		}

		return result;
	}

}
