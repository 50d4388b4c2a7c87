package com.britevio.shared.pg;

/**
 * Object types a power group item can point at: policy tree (pol), assignment tree (pga) and
 * node group tree (ngr). The names are part of the item text (see PGItem).
 */
public enum ObjectType {
	pol,
	pga,
	ngr
}
