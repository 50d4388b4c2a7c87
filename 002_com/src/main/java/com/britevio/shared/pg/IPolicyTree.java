/*
 * One getter hands out the policy tree as a GroupTreeObject.
 */
package com.britevio.shared.pg;

import com.britevio.shared.utils.GroupTreeObject;

public interface IPolicyTree {

	GroupTreeObject getPolicyTree();
}
