/*
 * Supplies text, icons and colours for tree nodes in several views, with behaviour keyed on the
 * tree type stored in the viewer's data. Text adapts per view: assignment trees rename their top
 * level, the policy list shows the name being edited for unsubmitted policies, and viewers without
 * a type mark agents and stopped notifiers. Icons come from BMUI.IMAGE_MAP by icon name or node
 * type, and switch to a lock variant when permissions deny access in the node's area. Colours are
 * delegated to the IColorer given at construction.
 */
package com.britevio.boom.gui.policies;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.utils.IColorer;
import com.britevio.boom.gui.views.AssignmentListView;
import com.britevio.boom.gui.views.ExportMPIView;
import com.britevio.boom.gui.views.FilterPolicyTab;
import com.britevio.boom.gui.views.MonitorPolicyTab;
import com.britevio.boom.gui.views.PolicyListView;
import com.britevio.boom.gui.views.PolicyView;
import com.britevio.shared.notify.NovelConfig;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.GroupTreeObjectUnsubmitted;

import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class ViewLabelProvider extends LabelProvider implements
		IColorProvider
{
	private IColorer m_colorer = null;
	/**
	 * Read once at construction; null when no viewer was given or the viewer carries no type,
	 * which selects the generic text rules.
	 */
	private String m_treeType = null;
	
	public ViewLabelProvider(IColorer colorer, TreeViewer treeViewer) 
	{
		m_colorer = colorer;
		if (treeViewer != null)
		{
			m_treeType = (String)treeViewer.getData(
									AssignmentListView.TREE_VIEWER_TYPE);			
		}
	}

	public String getText(Object obj)
	{
		if (obj instanceof String)
		{
			return (String) obj;
		}
		else if (obj instanceof GroupTreeObject)
		{
			if (m_treeType != null)
			{
				// Assignment-style trees show the top-level "Assignments" node as "Assignment
				// Groups"; other nodes fall through to toString.
				if (m_treeType.equals(AssignmentListView.ASSIGNMENT_LIST) ||
					m_treeType.equals(ExportMPIView.ASSIGNMENT) ||
					m_treeType.equals(ExportMPIView.ASSIGNMENT_4EXPORT))
				{
					GroupTreeObject gto = (GroupTreeObject)obj;
					if (gto.getType().equals(BMUI.type_toplevel) && 
							gto.getName().equals("Assignments"))
					{
						return "Assignment Groups";					
					}
				}
				else if (m_treeType.equals(PolicyListView.POLICY_LIST))
				{
					if (obj instanceof GroupTreeObjectUnsubmitted)
					{
						GroupTreeObjectUnsubmitted gtou = (GroupTreeObjectUnsubmitted)obj;
						// The stored current name wins; only without it are the open editor tabs
						// searched for the one whose unsubmitted policy is this node.
						String current_name = gtou.getAttribute(PolicyManager.CURRENT_NAME);
						if(current_name == null)
						{
							// look up the name currently edited in an open policy tab
							Map<String, CTabItem> openTabs = PolicyView.getInstance().getTabList();
							Iterator<CTabItem> it = openTabs.values().iterator();
							GroupTreeObjectLast gtol = null;
							CTabItem cTab;
							
							while(it.hasNext())
							{
								cTab = it.next();
								if(cTab instanceof MonitorPolicyTab)
								{
									MonitorPolicyTab tab = (MonitorPolicyTab)cTab;
									// A tab matches when its unsubmitted name, looked up in the
									// policy tree under the tab's type code, yields this very
									// node.
									gtol = PolicyManager.getInstance().getPolicyTree().findElement(tab.getPolicyNameUnsubmitted(), BMUI.type_mon);
									if(gtol != null && gtol.equals(gtou))
									{
										current_name = tab.m_policy.getName();
										break;
									}
								}
								else if(cTab instanceof FilterPolicyTab)
								{
									FilterPolicyTab tab = (FilterPolicyTab)cTab;
									gtol = PolicyManager.getInstance().getPolicyTree().findElement(tab.getPolicyNameUnsubmitted(), BMUI.type_msg);
									if(gtol != null && gtol.equals(gtou))
									{
										current_name = tab.m_policy.getName();
										break;								
									}
								}
							}
						}
						// The edited name is shown only when it differs from the node's own name;
						// otherwise the default text is used.
						if(current_name != null && !current_name.equals(gtou.getName()))
						{
							return current_name;
						}
						
					}
				} 
			}
			else
			{
				if (obj instanceof GroupTreeObjectLast)
				{
					GroupTreeObjectLast gtol = (GroupTreeObjectLast)obj;
					// Agent nodes show the agent card's own text.
					if("agt".equals(gtol.getType()) && gtol.getTreeObject() instanceof AgentCard)
					{
						return gtol.getTreeObject().toString();
					}
					if (gtol.getTreeObject() != null && gtol.getTreeObject().getObject() instanceof NovelConfig)
					{
						NovelConfig nc = (NovelConfig)gtol.getTreeObject().getObject();
						// A notifier whose status reports it is not started gets a warning suffix;
						// a missing status leaves the name plain.
						if (nc != null && nc.getNotifierStatus() != null && !nc.getNotifierStatus().isStarted())
						{
							return obj.toString() + "   (Not Running!)";
						}
					}
				}
			}
		}
		return obj.toString();
	}

	public Image getImage(Object obj)
	{
		String imageKey = "";
		boolean modifyRestricted = false;
		if(obj instanceof GroupTreeObject)
		{
			GroupTreeObject gt = (GroupTreeObject)obj;
			
			// The path prefix decides which permission check applies, and nodes elsewhere are
			// never marked restricted; policies count as restricted if either modify or read is
			// denied.
			String path = gt.getPath();
			if(path.startsWith("/root/Assignments"))
			{				
				if (!PolicyManager.getInstance().isPermittedPGAModify(gt))
				{
					modifyRestricted = true;
				}
			}
			else if(path.startsWith("/root/Policies"))
			{
				if (!PolicyManager.getInstance().isPermittedPolicyModify(gt)
						|| !PolicyManager.getInstance().isPermittedPolicyRead(gt))
				{
					modifyRestricted = true;
				}
			}
			
			// Unsubmitted nodes always get the new-wizard icon, whatever their permissions.
			if (obj instanceof GroupTreeObjectUnsubmitted)
			{
				imageKey = ISharedImages.IMG_TOOL_NEW_WIZARD;
			}
			else if (obj instanceof GroupTreeObjectLast)
			{
				GroupTreeObjectLast g = (GroupTreeObjectLast)obj;
				String iconName = g.getIcon();
				Image icon = BMUI.IMAGE_MAP.get(iconName);
				if (modifyRestricted)
				{
					// locked variant of the icon is registered with a trailing '-'
					Image iconLock = BMUI.IMAGE_MAP.get(iconName + '-');
					if (iconLock != null)
					{
						return iconLock;
					}
				}
				// Without a lock variant the normal icon is used, and without either the generic
				// file image.
				if (icon != null)
				{
					return icon;
				}
				imageKey = ISharedImages.IMG_OBJ_FILE;
			}
			else if (obj instanceof GroupTreeObject)
			{
				GroupTreeObject gto = (GroupTreeObject)obj;
				// Group nodes take their icon from the type of their tree object and fall back to
				// the default folder image.
				String type = gto.getTreeObject().getType();
				if (type != null)
				{
					Image icon =  BMUI.IMAGE_MAP.get(type);
					if (modifyRestricted)
					{
						Image iconLock = BMUI.IMAGE_MAP.get(type + '-');
						if (iconLock != null)
						{
							return iconLock;
						}
					}					
					if (icon != null)
					{
						return icon;						
					}
				}
				return BMUI.IMAGE_FOLDER_DEFAULT;
			}
		}
		
		return PlatformUI.getWorkbench().getSharedImages().getImage(imageKey);
	}
	
	public void dispose()
	{
	}

	/**
	 * Without a colorer both colours are null, which lets the viewer use its defaults.
	 */
	public Color getBackground(Object element)
	{
		if (m_colorer != null)
		{
			return m_colorer.getBackground(element);
		}
		else
		{
			return null;
		}
	}

	public Color getForeground(Object element)
	{
		if (m_colorer != null)
		{
			return m_colorer.getForeground(element);
		}
		else
		{
			return null;
		}
	}
}
