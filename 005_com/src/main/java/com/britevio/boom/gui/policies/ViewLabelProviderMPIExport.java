/*
 * Supplies the labels, icons and colours for the export trees of a JFace view. Each instance reads
 * its tree type once from the viewer's data when it is built. That type decides whether a
 * top-level "Assignments" node is relabelled and which rows get a light-red background. Icons come
 * from the shared image map, looked up by a last-level object's icon name or by the wrapped
 * object's type, with workbench images as the fallback.
 */
package com.britevio.boom.gui.policies;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.utils.IColorer;
import com.britevio.boom.gui.views.AssignmentListView;
import com.britevio.boom.gui.views.ExportMPIView;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.GroupTreeObjectUnsubmitted;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Multiple Platforms Integrator - Export : Label Provider for all trees !
 */
public class ViewLabelProviderMPIExport extends LabelProvider implements IColorProvider {
	// ATTRIBUTS
	private IColorer m_colorer = null;
	/**
	 * Stays null if the viewer carries no type data, which turns off both the relabelling and the
	 * background colouring.
	 */
	private String m_treeType = null;
	// Key : tree type - Value : List of GroupTreeObject which are in conflict
	private Map<String, List<GroupTreeObject>> m_conflicts = null;
	
	// CONSTUCTEUR
	public ViewLabelProviderMPIExport(IColorer colorer, TreeViewer treeViewer) {
		m_colorer = colorer;
		// The viewer's type data must be set before this runs, because later changes to it are not
		// picked up.
		m_treeType = (String) treeViewer.getData(ExportMPIView.TREE_VIEWER_TYPE);
	}
	// CONSTUCTEUR
	public ViewLabelProviderMPIExport(IColorer colorer, TreeViewer treeViewer, Map<String, List<GroupTreeObject>> conflicts) {
		m_colorer = colorer;
		m_treeType = (String) treeViewer.getData(ExportMPIView.TREE_VIEWER_TYPE);
		// Without this map, no conflict highlighting is done.
		m_conflicts = conflicts;
	}

	// METHODES
	@Override
	public String getText(Object obj) {
		if (obj instanceof String) {
			return (String) obj;
		} else if (obj instanceof GroupTreeObject &&  m_treeType != null &&   (m_treeType.equals(AssignmentListView.ASSIGNMENT_LIST)
				|| m_treeType.equals(ExportMPIView.ASSIGNMENT)
				|| m_treeType.equals(ExportMPIView.ASSIGNMENT_4EXPORT))) {
			// display Assignment Groups instead of "Assignments"
			GroupTreeObject gto = (GroupTreeObject) obj;
			// For example, a top-level node named "Assignments" in an ASSIGNMENT tree shows
			// "Assignment Groups", while in a binary tree it keeps its toString text.
			if (gto.getType().equals(BMUI.type_toplevel) && gto.getName().equals("Assignments")) {
				return "Assignment Groups";
			}
		}
		// Reached by every object not handled above, including group objects that did not match.
		return obj.toString();
	}

	@Override
	public Image getImage(Object obj) {
		String imageKey = "";

		// These classes are tested before the generic GroupTreeObject branch, so they get their
		// own icon rule.
		if (obj instanceof GroupTreeObjectUnsubmitted) {
			imageKey = ISharedImages.IMG_TOOL_NEW_WIZARD;
		} else if (obj instanceof GroupTreeObjectLast) {
			// if LAST => get icon from the object's icon name
			GroupTreeObjectLast gtol = (GroupTreeObjectLast) obj;
			String iconName = gtol.getIcon();
			Image icon = BMUI.IMAGE_MAP.get(iconName);
			if (icon != null) {
				return icon;
			} else {
				imageKey = ISharedImages.IMG_OBJ_FILE;
			}
		} else if (obj instanceof GroupTreeObject) {
			// get icon image from object type
			GroupTreeObject gto = (GroupTreeObject) obj;
			String type = gto.getTreeObject().getType();
			if (type != null) {
				Image icon = BMUI.IMAGE_MAP.get(type);
				if (icon != null) {
					return icon;
				}
			}
			// Used when the type is null or has no image in the map.
			return BMUI.IMAGE_FOLDER_DEFAULT; // folder by default
		}
		// Reached by unsubmitted objects, by last-level objects without a mapped icon, and by any
		// other object.
		return PlatformUI.getWorkbench().getSharedImages().getImage(imageKey);
	}

	public void dispose() {
	}

	// ---------------------------------------------
	//       COLORS
	// ---------------------------------------------
	@Override
	public Color getBackground(Object element) {
		if (element != null && m_treeType != null) {
			// in export links, background light-red for links that are not ok
			if (m_treeType.equals(ExportMPIView.ASSIGNMENT_4EXPORT) && element instanceof GroupTreeObjectLast) {
				GroupTreeObjectLast gtol = (GroupTreeObjectLast) element;
				// Only link rows whose link is broken are tinted, and non-link rows keep the
				// default.
				if (gtol.isItLink() && !gtol.isLinkOK()) {
					return BMUI.color_light_red;
				}
			}
			// in export binary Name Conflict detected
			if (m_treeType.equals(ExportMPIView.BINARY_4EXPORT) && m_conflicts != null && m_conflicts.containsKey(m_treeType)	&& element instanceof GroupTreeObject) { // show conflict in red
				GroupTreeObject gto = (GroupTreeObject) element;
				List<GroupTreeObject> cList = m_conflicts.get(m_treeType);
				// The list's contains method is used, so matching follows GroupTreeObject's
				// equals.
				if (cList.contains(gto)) {
					return BMUI.color_light_red;
				}
			}
			// Null leaves the viewer's default background.
			return null;
		} else {
			return null;
		}
	}

	@Override
	public Color getForeground(Object element) {
		if (m_colorer != null) {
			// The foreground colour is always delegated to the colorer when one is present.
			return m_colorer.getForeground(element);
		} else {
			return null;
		}
	}
}
