package com.britevio.boom.editors;

import org.eclipse.jface.action.IMenuManager;

/**
 * Implementors add their own actions to the editor context menu each time it is about to open.
 */
public interface IEditorMenuListener {
	/*
	 * delegate method to add menu actions. Registration gets handled in the view class / tree panel
	 */
	public void editorContextMenuAboutToShow(IMenuManager menu);
}
