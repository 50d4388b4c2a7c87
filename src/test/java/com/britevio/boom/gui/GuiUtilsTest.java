/*
 * Tests two tree helpers without a display: how the tree comparator orders a tree node against
 * another kind of element, and how the name filter for the MIB browser collects its matches.
 */
package com.britevio.boom.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.britevio.boom.gui.utils.MIBBrowserTreeFilterName;
import com.britevio.boom.gui.utils.TreeComparator;
import com.britevio.shared.utils.GroupTreeObject;

import org.junit.jupiter.api.Test;

class GuiUtilsTest {

	@Test
	void treeComparatorOrdersNodeAgainstOtherElement() {
		GroupTreeObject node = new GroupTreeObject("b", "folder");
		TreeComparator comparator = new TreeComparator();
		// A tree node sorts after a plain element, and swapping the arguments flips the sign, so
		// the order does not depend on argument order.
		assertTrue(comparator.compare(null, node, "a") > 0);
		assertTrue(comparator.compare(null, "a", node) < 0);
	}

	@Test
	void mibNameFilterListsEachMatchOnceAfterCleanCache() {
		GroupTreeObject root = new GroupTreeObject("root", "folder");
		GroupTreeObject sysName = new GroupTreeObject("sysName", "leaf");
		root.addElement(sysName);
		MIBBrowserTreeFilterName filter = new MIBBrowserTreeFilterName("sys");
		// "sys" matches the start of "sysName"; selecting again after cleanCache must not list the
		// same element twice.
		filter.select(null, root, sysName);
		filter.cleanCache();
		filter.select(null, root, sysName);
		assertEquals(1, filter.getFilteredElements().size());
	}
}
