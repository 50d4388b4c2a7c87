/*
 * Supplies ForwardPolicy rows to a JFace table, renders their cells and tooltips, and sorts them
 * by a chosen column. loadFwdPolicies fills one shared list from FPolicyManager, picking user
 * policies, server policies, or all policies. getElements sorts that same list in place and
 * returns it; first it drops the policy the matching view is still creating. The labelProvider
 * fills cells through the static getText and getImage, keyed by column index. compare maps the
 * current column name to an index through ServerFilterOverviewTab.m_colIndices and orders rows by
 * that column. setSortingProps changes the column and direction used by later sorts.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.authentication.UserManager;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.policies.FFilterManager;
import com.britevio.boom.gui.policies.FPolicyManager;
import com.britevio.shared.ext.ForwardCondition;
import com.britevio.shared.ext.ForwardConditions;
import com.britevio.shared.ext.ForwardFilter;
import com.britevio.shared.ext.ForwardPolicy;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.IElementComparer;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

/**
 * Acts as content provider, sorter and element comparer at once, so one instance holds both the
 * row list and the sort state.
 */
public class ServerFilterTableProvider extends ViewerSorter implements IElementComparer, IStructuredContentProvider, Comparator {
	/**
	 * Sorted in place by loadFwdPolicies and getElements, and getElements also removes entries
	 * from it.
	 */
	private ArrayList<ForwardPolicy> m_fPolicies = null;
	private String m_polType = null ;
	
	/*
	 * Sorting state
	 */
	private String column = null;
	/**
	 * SWT.DOWN negates every comparison result. The constructor replaces this default with SWT.UP.
	 */
	private int dir = SWT.DOWN;
	
	/**
	 * These column titles are compared against the current sort column and used as keys into
	 * ServerFilterOverviewTab.m_colIndices.
	 */
	public static String COL_STATUS = "Active";
	public static String COL_NAME = "Name";	
	public static String COL_DESC = "Description";
	public static String COL_ATTR_FILTERS = "Attribute Filters";
	public static String COL_FCONDITIONS = "Forward Conditions";
	public static String COL_USERROLES = "UserRoles";
	public static String COL_NOTIFICATION = "Notification";
	
	/**
	 * Caps how many entries getText puts in one cell for columns 3, 4 (server policies only) and
	 * 5. Tooltips are not capped.
	 */
	public static int MAX_LINES = 3;
	public static String SERVER_POLICIES = "SERVER_POLICIES";
	
	public static String USER_POLICIES = "USER_POLICIES";
	
	public ServerFilterTableProvider(TableViewer tableViewer, String polType)
	{
		// Rows start sorted by name, ascending.
		column = COL_NAME; dir = SWT.UP;
		m_polType = polType;
		loadFwdPolicies();
	}
	
	public void setSortingProps(String column, int direction)
	{
		this.column = column;
		this.dir = direction;
	}
	

	/**
	 * A null or unrecognised type, or a null list from the manager, falls back to all forward
	 * policies. If the list was already loaded and the type is unrecognised, the old list is kept
	 * and only re-sorted.
	 */
	public void loadFwdPolicies()
	{
		if ( m_polType != null)
		{
			if (m_polType.equals(USER_POLICIES))
				m_fPolicies = FPolicyManager.getInstance().getUserPolicies();
			else if ( m_polType.equals(SERVER_POLICIES))
				m_fPolicies = FPolicyManager.getInstance().getServerPolicies();
		}
		
		if ( m_fPolicies == null )
			m_fPolicies = FPolicyManager.getInstance().getAllForwardPolicies();
			
		Collections.sort(m_fPolicies);
	}
	
	public int getNumOfFwdPolicies()
	{
		if ( m_fPolicies == null)
			return 0;
		
		return m_fPolicies.size();
	}
	
	public ForwardPolicy getFirstElement()
	{
		if ((m_fPolicies != null) && m_fPolicies.size() >0 )
		
			return m_fPolicies.get(0);
		else
			return null;
	}
	
	/**
	 * inputElement is ignored. Rows always come from the list loaded earlier. If the view matching
	 * this provider's type is in "new" mode, its current policy is removed so the unsaved entry
	 * does not show as a row.
	 */
	public Object[] getElements(Object inputElement)
	{
		if ( m_polType != null)
		{
			if (m_polType.equals(SERVER_POLICIES))
			{
				if ((ServerFilterView.getInstance() != null) && (ServerFilterView.getInstance().isNew()))
				{
					m_fPolicies.remove(ServerFilterView.getInstance().getCurrentPolicy());
				} 
			}
			else if ( m_polType.equals(USER_POLICIES))
			{
				//Is this view in "New Filter" mode ?
				if ((ServerFilterUsersTab.getInstance() != null) && (ServerFilterUsersTab.getInstance().isNew()))
				{
					m_fPolicies.remove(ServerFilterUsersTab.getInstance().getCurrentPolicy());
				}
			}
		}
		Collections.sort(m_fPolicies);
		return m_fPolicies.toArray();
	}
	
	public CellLabelProvider labelProvider = new CellLabelProvider() {
		
		// Builds an HTML tooltip for a ForwardPolicy. Any other element yields an empty string.
		// Unlike the cells, every filter and condition is listed, separated by <br>.
		public String getToolTipText(Object element) {
			
			StringBuffer htmlStr = new StringBuffer();
			if ( element instanceof ForwardPolicy)
			{
				ForwardPolicy fp = (ForwardPolicy)element;
				
				String sFilterName = fp.policyName;
				String sFilterDesc = fp.description;
				String isSFilterActive = "NOT ACTIVE";
				if (fp.isActive())
					isSFilterActive = "ACTIVE";
				String fFilters = ServerFilterTableProvider.this.getFFilterString(fp);
				String fConditions = getFConditionString(fp);
				// A valid user policy is labelled UserFilter and shows user roles. Any other
				// policy shows notification targets.
				String polType = fp.isUserPolicyValid()?"UserFilter":"ServerPolicy";
				String type2 = fp.isUserPolicyValid()?"UserRole(s)":"Notification";
				String fCondToString = getFCondToString(fp);
				
				htmlStr.append("<html><body bgcolor='#FFFFE1'>")
				.append("  <table border='0' cellspacing='0' cellpadding='0'>")
				.append("    <tr valign='top'>")
				.append("      <td nowrap><font face='Arial' size='1' color='#000000'>Server Filter:&nbsp;&nbsp;</font></td>")
				.append("      <td nowrap><font face='Arial' size='1' color='#000000'><b>")
				.append(sFilterName)
				.append("</b></font></td></tr>")
				
				.append("    <tr valign='top'>")
				.append("      <td nowrap><font face='Arial' size='1' color='#000000'>Status:</font></td>")
				.append("      <td nowrap><font face='Arial' size='1' color='#000000'><b>")
				.append(isSFilterActive)
				.append("</b></font></td></tr>")

				.append("    <tr valign='top'>")
				.append("      <td nowrap><font face='Arial' size='1' color='#000000'>Type:</font></td>")
				.append("      <td nowrap><font face='Arial' size='1' color='#000000'><b>")
				.append(polType)
				.append("</b></font></td></tr>")
				
				.append("    <tr valign='top'>")
				.append("      <td nowrap><font face='Arial' size='1' color='#000000'>Description:</font></td>")
				.append("      <td nowrap ><font face='Arial' size='1' color='#000000'><b>")
				.append(sFilterDesc)
				.append("</b></font></td></tr>")
				
				.append("    <tr valign='top'>")
				.append("      <td nowrap><font face='Arial' size='1' color='#000000'>FFilters:</font></td>")
				.append("      <td nowrap><font face='Arial' size='1' color='#000000'><b>")
				.append(fFilters)
				.append("</b></font></td></tr>")
				
				.append("    <tr valign='top'>")
				.append("      <td nowrap><font face='Arial' size='1' color='#000000'>FConditions:&nbsp;&nbsp;</font></td>")
				.append("      <td nowrap><font face='Arial' size='1' color='#000000'><b>")
				.append(fConditions)
				.append("</b></font></td></tr>")
				
				.append("    <tr valign='top'>")
				.append("      <td nowrap><font face='Arial' size='1' color='#000000'>")
				.append(type2).append(":&nbsp;&nbsp;")
				.append("</font></td>")
				.append("      <td nowrap><font face='Arial' size='1' color='#000000'><b>")
				.append(fCondToString)
				.append("</b></font></td></tr>")
				.append("  </table>")
				.append("</body></html>");
			}
			return htmlStr.toString();
		}

		// The tooltip is offset by 3 pixels on each axis, appears after 50 ms, and stays for about
		// 9999999 ms, so it effectively remains until the pointer moves.
		public Point getToolTipShift(Object object) {
			return new Point(3, 3);
		}

		public int getToolTipDisplayDelayTime(Object object) {
			return 50; //msec
		}

		public int getToolTipTimeDisplayed(Object object) {
			return 9999999; //msec
		}

		// Cells whose element is not a ForwardPolicy are left untouched.
		public void update(ViewerCell cell) {
			ForwardPolicy fp = null;
			int columnIndex = cell.getColumnIndex();
			if (cell.getElement() instanceof ForwardPolicy)
			{
					fp = (ForwardPolicy)cell.getElement();
					String result = ServerFilterTableProvider.getText(columnIndex, fp);
					Image image = ServerFilterTableProvider.getImage(columnIndex, fp);
					cell.setText(result);
					cell.setImage(image);
					return;
			}
		}
	};
	
	/**
	 * Column 1 gives the name, 2 the description, 3 the attribute filters, 4 the conditions or
	 * user roles, and 5 the targets. Column 0 and any other index give "", so the status column
	 * shows only an image.
	 */
	public static String getText(int columnIndex, ForwardPolicy fp)
	{
		String result = "";
		int maxCount = 0;
		if (fp == null)
			return result;
		
		switch (columnIndex)
		{
			case 1:
			{
				result = fp.policyName;
				break;
			}
			case 2:
			{
				result = fp.description;
				break;
			}
			case 3:
			{
				Properties p = fp.getMainProperties();
				String fFiltersNumbersStr = (String) p.get(ForwardPolicy.FILTER_LIST);
				
				if ( fFiltersNumbersStr.length() == 0 )
					return "";
				
				// The cap counts raw entries, not parsed ones. For "12,7,x,3", only "12", "7" and
				// "x" are examined; "x" is skipped, so just two filters are shown.
				String [] fFilterNumbers = fFiltersNumbersStr.split(",");
				maxCount = fFilterNumbers.length;
				if ( maxCount > MAX_LINES)
					maxCount = MAX_LINES;
				
				for (int i=0; i<maxCount; i++)
				{
					try
					{
						int num = Integer.valueOf(fFilterNumbers[i]);
						ForwardFilter ff = FFilterManager.getInstance().getFilter(num);
						if ( ff == null)
						{
							// A number with no registered filter still appears, through a
							// placeholder filter built from that number.
							ff = ForwardFilter.getFakeFilter(num);
						}
						result += ff.toString()+", \n";
					}catch(NumberFormatException nfe)
					{
						// non-numeric entries are skipped
					}
				}
				// Strips the trailing ", \n" separator, which is three characters long.
				if ( result.endsWith(", \n"))
					result = result.substring(0, result.length()-3);
				break;
			}
			
			case 4:
			{
				ArrayList<ForwardCondition> fCondList = fp.getConditions().getConditionList();
				// For a user policy, column 4 lists the roles held on the first condition, not the
				// condition names.
				if ( fp.isUserPolicyValid()) //user policies keep their user roles on the first condition
				{
					ForwardCondition forwardCondition = fCondList.get(0);
					List<String> userRoles = forwardCondition.getUsersAssociated();
					
					// remove dummy user roles
				    Iterator<String> it = userRoles.iterator();
				    while(it.hasNext())
				    {
				    	String ur = it.next();
						if (ur.contains(UserManager.DUMMY_USERROLE))
				    		it.remove();
				    }

					// If the simplified string still starts with "[", the brackets are removed and
					// each comma becomes a line break. So "[ops, dba]" would show as "ops" and "
					// dba" on two lines.
					String users = ServerFilterView.getSimplifiedUserString(userRoles.toString());
					if ( users.startsWith("["))
					{
						users = users.replace("[", "");
						users = users.replace("]", "");
					}
					if ( users.contains(","))
						users = users.replace(",", "\n");
					
					result = users;
					
				}
				else
				{
					// For other policies, the cell holds the names of the first MAX_LINES
					// conditions, one per line.
					maxCount = fCondList.size();
					if ( maxCount > MAX_LINES)
						maxCount = MAX_LINES;

					for (int i=0; i<maxCount; i++)
					{
						ForwardCondition fc = fCondList.get(i);
						result += fc.name+"\n";
					}
				}
				
				if ( result.endsWith("\n"))
					result = result.substring(0, result.length()-1);
				
				break;
			}
			// Shows each condition's "to" value, one per line, capped at MAX_LINES.
			case 5:
			{
				ForwardConditions fConditions = fp.getConditions();
				ArrayList<ForwardCondition> fCondList = fConditions.getConditionList();
				maxCount = fCondList.size();
				if ( maxCount > MAX_LINES)
					maxCount = MAX_LINES;

				for (int i=0; i<maxCount; i++)
				{
					ForwardCondition fc = fCondList.get(i);
					result += fc.to+"\n";
				}
				
				if ( result.endsWith("\n"))
					result = result.substring(0, result.length()-1);
				
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Only column 0 gets an image: a green accept icon when the policy is active, a round cancel
	 * icon otherwise.
	 */
	public static Image getImage(int columnIndex, ForwardPolicy fp)
	{
		Image image = null;
		
		switch (columnIndex)
		{
		
		case 0:
			if (fp.isActive())
				image = BMUI.IMAGE_ACCEPT_GREEN;
			else
				image = BMUI.IMAGE_CANCEL_ROUND;
			break;
		}
		
		return image;
	}
	
	/**
	 * Nothing to do here, because rows come from loadFwdPolicies and not from the viewer input.
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
	{

	}
	
	/**
	 * Every non-null filter is followed by "<br>", including the last one.
	 */
	public String getFFilterString (ForwardPolicy fp)
	{
		String fFilterString = "";
		List<ForwardFilter> filterList = ServerFilterView.getCurrentAttrFilters_SortedByNumber(fp);
		
		for ( int i=0; i< filterList.size(); i++)
		{
			ForwardFilter ff = filterList.get(i);
			if ( ff == null)
				continue;
			
			fFilterString += ff.toString()+"<br>";
		}
				
		return fFilterString;
	}
	
	public String getFConditionString(ForwardPolicy fp)
	{
		String fCondString = "";

		ForwardConditions fConditions = fp.conditions;
		ArrayList<ForwardCondition> fCondList = fConditions.getConditionList();
		for ( int i=0; i< fCondList.size(); i++)
		{
			ForwardCondition fc = fCondList.get(i);
			if ( fc == null)
				continue;
			
			fCondString += fc.name+"<br>";
		}
		return fCondString;
	
	}
	
	/**
	 * Server policies list every condition target with "<br>". User policies show the first
	 * condition's users with brackets stripped but commas kept, and dummy roles are not filtered
	 * here.
	 */
	public String getFCondToString(ForwardPolicy fp)
	{
		String fCondToString = "";
		if ( !fp.isUserPolicyValid())
		{
			ForwardConditions fConditions;
			fConditions = fp.conditions;
			Iterator<ForwardCondition> it = fConditions.getConditionList().iterator();
			while(it.hasNext())
			{
				ForwardCondition fc = it.next();
				if ( fc == null)
					continue;
				
				fCondToString += fc.to+"<br>";
			}
		}
		else
		{
			ForwardCondition fc = fp.getConditions().getConditionList().get(0);
			if ( fc != null)
			{
				String users = fc.getUsersAssociated().toString();
				users = ServerFilterView.getSimplifiedUserString(users);
				if ( users.startsWith("["))
				{
					users = users.replace("[", "");
					users = users.replace("]", "");
				}
				
				fCondToString = users;
			}
		}
		return fCondToString;
	}

	public int compare(Viewer viewer, Object e1, Object e2)
	{
		return compare(e1, e2);
	}

	/**
	 * Returns 0 unless both objects are ForwardPolicy. The comparison uses the displayed cell text
	 * from getText, so it is case-sensitive and sees only the first MAX_LINES entries.
	 */
	public int compare(Object o1,Object o2)
	{
		int returnValue = 0;
		
		if ((o1 instanceof ForwardPolicy) && (o2 instanceof ForwardPolicy))
		{
			String p1Str;
			String p2Str;
			ForwardPolicy fp1 = (ForwardPolicy)o1;
			ForwardPolicy fp2 = (ForwardPolicy)o2;
			p1Str = "";
			p2Str = "";
			int colIndex = ServerFilterOverviewTab.m_colIndices.get(column);
			if ( colIndex > -1)
			{
				if ( column.equals(COL_NAME) ||
						column.equals(COL_DESC) ||
						column.equals(COL_ATTR_FILTERS) ||
						column.equals(COL_FCONDITIONS) ||
						column.equals(COL_NOTIFICATION))
				{
					p1Str = getText(colIndex, fp1);
					p2Str = getText(colIndex, fp2);
					returnValue = (p1Str.compareTo(p2Str));
				}
				else if ( column.equals(COL_USERROLES))
				{
					p1Str = getText(colIndex, fp1);
					p2Str = getText(colIndex, fp2);
					// A roles cell that is exactly the dummy role counts as empty, so it sorts
					// with the policies that have no roles.
					if ( colIndex == ServerFilterOverviewTab.m_colIndices.get(COL_USERROLES))
					{
						if (p1Str.equals(UserManager.DUMMY_USERROLE))
							p1Str = "";
						if (p2Str.equals(UserManager.DUMMY_USERROLE))
							p2Str = "";
					}
					returnValue = (p1Str.compareTo(p2Str));
				}
				else if ( column.equals(COL_STATUS) )
				{
					// In ascending order, inactive policies come before active ones.
					int r1 = fp1.isActive() ? 1 : 0;
					int r2 = fp2.isActive() ? 1 : 0;
					
					if (r1 < r2) returnValue = -1;
					if (r1 > r2) returnValue = 1;
					if (r1 == r2) returnValue = 0;
				}
			}
			
			// The negation also runs when no column branch matched, but 0 stays 0. For example,
			// names "a" and "b" compare to -1, which becomes 1 under SWT.DOWN.
			if (dir == SWT.DOWN)
				returnValue *= -1;
		}
		return returnValue;
	}
	
	/**
	 * Arrays.sort on objects is a stable merge sort, so rows with equal keys keep the order
	 * getElements gave them.
	 */
	public void sort(Viewer viewer, Object[] elements)
	{
		Arrays.sort(elements, this);
	}

	public void dispose()
	{
		
	}

	/**
	 * GroupTreeObjectLast instances are equal when their names match, and ForwardPolicy instances
	 * when their policy names match. Any other pair falls back to a null check or to equals.
	 */
	public boolean equals(Object a, Object b)
	{
		if ((a instanceof GroupTreeObjectLast) && (b instanceof GroupTreeObjectLast))
		{
			return a == null ? b == null : ((GroupTreeObjectLast) a).getName().equals(((GroupTreeObjectLast) b).getName());
		}
		else if ((a instanceof ForwardPolicy) && (b instanceof ForwardPolicy))
		{
			return a == null ? b == null : ((ForwardPolicy) a).getPolicyName().equals(((ForwardPolicy) b).getPolicyName());
		}
		else
		{
			return a == null ? b == null : a.equals(b);
		}
	}

	/**
	 * A GroupTreeObjectLast hashes by its name, matching equals. Every other element uses its own
	 * hashCode.
	 */
	public int hashCode(Object element)
	{
		if (element instanceof GroupTreeObjectLast)
		{
			return ((GroupTreeObjectLast) element).getName().hashCode();
		}
		else
		{
			return element.hashCode();
		}
	}
}
