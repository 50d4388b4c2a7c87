package com.britevio.shared.pg;

/**
 * Actions a power group item grants or denies. The names are part of the item text (see PGItem)
 * and of the tree attributes set by PowerGroupFactory.
 */
public enum PGEntityAction {
	READ,
	MODIFY
}
