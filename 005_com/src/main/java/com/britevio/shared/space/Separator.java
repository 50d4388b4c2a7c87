package com.britevio.shared.space;

/**
 * An empty place holder in a row of a GCube, keeping a level or a slot open. It is stored without
 * properties or connections.
 */
public class Separator extends Node {

	public Separator(GCube cube, String id, double x, double y, double z, String name, String type) {
		super(cube, id, x, y, z, name, type);
	}
}
