/*
 * Base for tree viewer filters that adds one abstract method, cleanCache, for subclasses to
 * implement.
 */
package com.britevio.boom.gui.utils;

import org.eclipse.jface.viewers.ViewerFilter;

abstract public class MIBBrowserTreeFilterAbstract extends ViewerFilter {

	abstract public void cleanCache();
	
}
