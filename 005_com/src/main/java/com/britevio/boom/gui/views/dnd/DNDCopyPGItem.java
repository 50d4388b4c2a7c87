/*
 * Copy action that puts the toString() forms of the selected PGItems on the system clipboard as
 * newline-separated plain text. The strings are captured once, in the constructor, from the
 * viewer's selection, and only GroupTreeObjectLast entries that wrap a PGItem count. The action is
 * disabled without owner rights, with an empty selection or when no PGItem is found. run() opens
 * its own Clipboard and disposes it after writing.
 */
package com.britevio.boom.gui.views.dnd;

import com.britevio.shared.pg.PGItem;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class DNDCopyPGItem extends Action {

	private StructuredViewer m_viewer = null;
	private List<String> m_selection = new LinkedList<String>();
	
	public DNDCopyPGItem(StructuredViewer vi, boolean hasOwnerRights) {
		setText("Copy");
		setId("dndcopytreeobjectaction");
		
		ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
		setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
		setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY_DISABLED));
		
		m_viewer = vi;
		
		// Callers without owner rights always get a disabled action, whatever is selected.
		if (!hasOwnerRights || m_viewer == null || m_viewer.getSelection().isEmpty()) {
			setEnabled(false);
		}
		
		// The selection is captured here, so later selection changes do not affect what run()
		// copies.
		m_selection = getSelection();
		
		if (m_selection.size() == 0) setEnabled(false);
	}

	@Override
	public void run() {
		// run() checks enablement itself, so calling it directly on a disabled action does
		// nothing.
		if (!isEnabled()) return;

		Clipboard clipboard = new Clipboard(Display.getCurrent());
		clipboard.clearContents();
		StringBuilder sb = new StringBuilder();
		Iterator<String> its = m_selection.iterator();
		while (its.hasNext()) {
			sb.append(its.next());
			// A newline goes only between items; two items "a" and "b" give "a\nb", with no
			// trailing newline.
			if (its.hasNext()) sb.append('\n');
		}
		clipboard.setContents(new Object[] { sb.toString()}, new Transfer[] { TextTransfer.getInstance() });
		clipboard.dispose();
	}

	private List<String> getSelection() {
		List<String> selection = new LinkedList<String>(); // PGItem.toString()
		
		if (m_viewer == null) return selection;
		
		StructuredSelection sel = (StructuredSelection) m_viewer.getSelection();
		
		// The iterator is typed loosely; each element is type-checked below, and only
		// GroupTreeObjectLast leaves are used.
		Iterator<GroupTreeObject> it = sel.iterator();
		
		while (it.hasNext()) {
			Object o = it.next();
			if (o instanceof GroupTreeObjectLast) {
				GroupTreeObjectLast gtoL = (GroupTreeObjectLast)o;
				try {
					// Any failure while unwrapping, such as the wrapped object not being a PGItem,
					// is swallowed and that entry is skipped.
					PGItem item = (PGItem)gtoL.getTreeObject().getObject();
					String strI = item.toString();
					// Duplicate strings are dropped, and the first-seen order is kept.
					if (!selection.contains(strI)) {
						selection.add(strI);
					}
				} catch (Throwable e) {
				}
			}
		}
		
		return selection;
	}
}
