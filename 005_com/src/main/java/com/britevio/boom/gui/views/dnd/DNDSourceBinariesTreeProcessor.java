package com.britevio.boom.gui.views.dnd;

import org.eclipse.jface.viewers.TreeViewer;

/**
 * Drag source of the binaries tree: packages and package folders (not the top-level nodes) can
 * be dragged onto the assignment tree to link them (binaries module (1006) read rights).
 */
public class DNDSourceBinariesTreeProcessor extends DNDSourceTreeProcessor
{
	public DNDSourceBinariesTreeProcessor(TreeViewer tv)
	{
		super(tv, 1006);
	}
}
