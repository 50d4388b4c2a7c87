/*
 * Chooses folder icons for tree cells: a GroupTreeObject whose wrapped object is the string
 * "SELECTED" gets the red folder image, other groups get the base provider's folder image, and
 * cells that are not groups get no image set here.
 */
package com.britevio.boom.gui.views.outages;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.views.StyledTreeLabelProvider;
import com.britevio.shared.utils.GroupTreeObject;

import org.eclipse.jface.viewers.ViewerCell;

public class StyledTreeLabelProvider_S extends StyledTreeLabelProvider {
	
	/**
	 * Sets the image for folder elements; selected groups get a red folder.
	 */
	@Override
	protected void setFolderImage(ViewerCell cell) {
		Object element = cell.getElement();
		
		if (element != null && element instanceof GroupTreeObject) {
			GroupTreeObject gto = (GroupTreeObject)element;
			Object o = gto.getTreeObject().getObject();
			
			if (o != null && o instanceof String && "SELECTED".equals((String)o)) {
				cell.setImage(BMUI.IMAGE_FOLDER_RED);
			}
			else {
				super.setFolderImage(cell);
			}
		}
	}

}
