package com.britevio.shared.space;

import java.util.Comparator;

/**
 * Orders nodes by their x position.
 */
public class NodeXComparator implements Comparator<Node> {

	@Override
	public int compare(Node n1, Node n2) {
		return Double.compare(n1.getx(), n2.getx());
	}
}
