package com.britevio.boom.editors;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.PlatformUI;

/**
 * Editor input for a file of the local file system, given by its path.
 */
public class PathEditorInput implements IPathEditorInput {

	private IPath m_path;

	/**
	 * @param path the path of the file, not null
	 */
	public PathEditorInput(IPath path) {
		if (path == null)
			throw new IllegalArgumentException();
		m_path = path;
	}

	public IPath getPath() {
		return m_path;
	}

	public boolean exists() {
		return m_path.toFile().exists();
	}

	public ImageDescriptor getImageDescriptor() {
		return PlatformUI.getWorkbench().getEditorRegistry().getImageDescriptor(m_path.toString());
	}

	/**
	 * The file name, shown on the editor tab.
	 */
	public String getName() {
		return m_path.lastSegment();
	}

	public String getToolTipText() {
		return m_path.toOSString();
	}

	/**
	 * Not saved with the workbench state.
	 */
	public IPersistableElement getPersistable() {
		return null;
	}

	public <T> T getAdapter(Class<T> adapter) {
		return null;
	}

	/**
	 * Two inputs of the same path open the same editor.
	 */
	public boolean equals(Object obj) {
		return obj instanceof PathEditorInput && m_path.equals(((PathEditorInput) obj).m_path);
	}

	public int hashCode() {
		return m_path.hashCode();
	}
}
