/*
 * Turns a search result map into rows for a JFace table, and also sorts, compares and labels those
 * rows. Each result key is split on a separator into either a main-property match (three parts) or
 * a condition-property match (five parts). createTableItems groups these matches by policy name in
 * m_elements_allResult and then builds one five-column row per name in m_elements. getElements
 * rebuilds the rows on every call, so setResult followed by a viewer refresh is enough to show a
 * new search. compare and sort order the rows by the column set through setConfig, and
 * labelProvider draws the cells and builds an HTML tooltip from the grouped matches.
 */
package com.britevio.boom.gui.policies;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.views.PolicyView;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.IElementComparer;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

public class PolicySearchTableProvider extends ViewerSorter implements IElementComparer, Comparator, IStructuredContentProvider {

    /**
     * Table rows, each {type, name, version, main-property summary, condition-property summary};
     * these indexes match the ones read by compare and by labelProvider.update.
     */
    private ArrayList<String[]> m_elements = null;
    /**
     * Raw search result; only its keys are read, and the values are ignored.
     */
    private Map<String, String> m_result = null;

    /**
     * Split match arrays grouped by policy name; they are kept between rebuilds so the tooltip can
     * list every match, not only the first four shown in the cells.
     */
    private Map<String, List<String[]>> m_elements_allResult = new HashMap<String, List<String[]>>();

    /**
     * Details per policy name from the policy overview tab, where element 0 is the version; empty
     * if that tab could not be reached.
     */
    private Map<String, String[]> m_policyDetails = null;

    // ////////////////
    ///// sorting
    private String column = null;
    /**
     * SWT.DOWN reverses the natural order in compare; any other value keeps it.
     */
    private int dir = SWT.DOWN;

    // ////////////
    public final static String REFRESH = "REFRESH";
    // /// table columns
    public final static String COL_POLICY_TYPE = "Type";
    public final static String COL_POLICY_NAME = "Name";
    public final static String COL_VERSION = "Version";
    public final static String COL_MATCHES_MAIN_PROPS = "Results in Main Properties";
    public final static String COL_MATCHES_COND_PROPS = "Results in Condition Properties";

    public PolicySearchTableProvider(Map<String, String> searchResult) {
	super();
	// Default order is by name, ascending, since only SWT.DOWN flips the comparison.
	column = COL_POLICY_NAME;
	dir = SWT.UP;
	setResult(searchResult);

	m_elements = new ArrayList<String[]>();
	m_elements_allResult = new HashMap<String, List<String[]>>();
    }

    /**
     * Pass one of the COL_ constants: compare tests column with ==, so only those instances select
     * a column, and an unmatched value gives 0 for every pair and leaves the order unchanged.
     */
    public void setConfig(String column, int direction) {
	this.column = column;
	this.dir = direction;
    }

    /**
     * Only stores the map; rows are rebuilt from it the next time getElements runs.
     */
    public void setResult(Map<String, String> searchResult) {
	m_result = searchResult;
	m_elements = new ArrayList<String[]>();

    }

    /**
     * Runs in two passes: first every key is split and grouped by policy name, then each group is
     * folded into one table row with its version looked up.
     */
    public void createTableItems() {
	m_elements.clear();
	m_elements_allResult.clear();

	if (m_result != null && m_result.size() > 0) {
	    Iterator<String> it = m_result.keySet().iterator();

	    while (it.hasNext()) {
		String str = it.next();
		// Three parts mean type, name and main property; five parts mean type, name, condition id,
		// condition description and condition property.
		String[] result = str.split("\u25ba");// triangle separator character

		String[] allResults = null;

		String polType = "";
		String polName = "";
		if (result.length == 3) {

		    polType = result[0];
		    polName = result[1];
		    String mainPropName = result[2];

		    allResults = new String[] { polType, polName, mainPropName };
		} else if (result.length == 5) {

		    polType = result[0];
		    polName = result[1];
		    String condID = result[2];
		    String condDesc = result[3];
		    String condPropName = result[4];

		    allResults = new String[] { polType, polName, condID, condDesc, condPropName };
		}

		// A key with any other part count leaves polName empty and adds a null array under the
		// empty name, which the second pass skips.
		if (m_elements_allResult.containsKey(polName)) {
		    List<String[]> l = m_elements_allResult.get(polName);
		    l.add(allResults);
		} else {
		    List<String[]> l = new LinkedList<String[]>();
		    l.add(allResults);
		    m_elements_allResult.put(polName, l);
		}

	    }

	}

	// Fetched once per rebuild, before any version lookup in the loop below.
	getPolicyDetails();
	StringBuffer mainPropsBuf = null;
	StringBuffer condPropsBuf = null;

	Iterator<String> nameIt = m_elements_allResult.keySet().iterator();
	while (nameIt.hasNext()) {
	    int mainPropsCount = 0;
	    int condPropsCount = 0;

	    mainPropsBuf = new StringBuffer();
	    condPropsBuf = new StringBuffer();

	    // polType ends up as the type of the last non-empty match in the group.
	    String polType = "";
	    String polName = nameIt.next();
	    if (polName != null && !"".equals(polName)) {

		String polVersion = getPolicyVersion(polName);
		List<String[]> searchResult = m_elements_allResult.get(polName);
		Iterator<String[]> matchIt = searchResult.iterator();
		while (matchIt.hasNext()) {
		    String[] matches = matchIt.next();
		    if (matches == null || matches.length == 0) {
			continue;
		    }
		    polType = matches[0];
		    if (matches.length == 3) {
			// At most four property names are joined, then one ellipsis marks the rest: six
			// matches a to f give "a | b | c | d | ...", and matches after the fifth only raise
			// the count.
			if (mainPropsCount < 4) {
			    String propName = matches[2];
			    if (mainPropsBuf.length() > 0) {
				mainPropsBuf.append(" | ");
			    }
			    mainPropsBuf.append(propName);
			} else if (mainPropsCount == 4) {
			    mainPropsBuf.append(" | ").append("...");
			}
			mainPropsCount++;
		    } else if (matches.length == 5) {// condition properties
			if (condPropsCount < 4) {
			    String condDesc = matches[3];
			    String propName = matches[4];
			    if (condPropsBuf.length() > 0) {
				condPropsBuf.append(" | ");
			    }
			    // Each condition entry reads as "description (property)".
			    condPropsBuf.append(condDesc).append(" (").append(propName).append(")");
			} else if (condPropsCount == 4) {
			    condPropsBuf.append(" | ").append("...");
			}
			condPropsCount++;

		    }
		}

		// The version comes from the overview tab details and is empty when the policy is not
		// found there.
		String[] props4Table = { polType, polName, polVersion, mainPropsBuf.toString(), condPropsBuf.toString() };
		m_elements.add(props4Table);
	    }
	}

    }

    /**
     * Reaches the overview tab through PolicyView's static field; any exception falls back to an
     * empty map, so every version comes out empty.
     */
    private void getPolicyDetails() {
	try {
	    PolicyView.getInstance();
	    m_policyDetails = PolicyView.m_policyOverviewTab.m_policyTableProvider.getPolicyDetails();
	} catch (Exception e) {
	    m_policyDetails = new HashMap<String, String[]>();
	}
    }

    /**
     * Returns element 0 of the detail array, or an empty string when the details, the entry or the
     * array are missing.
     */
    public String getPolicyVersion(String polName) {
	String version = "";
	if (m_policyDetails != null) {
	    String[] arr = m_policyDetails.get(polName);
	    if (arr != null && arr.length > 0) {
		version = arr[0];
	    }
	}
	return version;
    }

    public int getPolicyCount() {
	return m_elements.size();
    }

    /**
     * The input element is ignored; rows always come from the stored search result, and rebuilding
     * here means each viewer refresh reflects the latest setResult.
     */
    public Object[] getElements(Object inputElement) {
	createTableItems();
	return m_elements.toArray();
    }

    public void dispose() {
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }

    /**
     * Elements must be row arrays built by createTableItems. Version uses case-sensitive order,
     * and the other columns ignore case. Example: with COL_POLICY_NAME and SWT.DOWN, "abc" against
     * "Abd" gives -1, which is flipped to 1, so "Abd" comes first.
     */
    public int compare(Object e1, Object e2) {
	int returnValue = 0;
	String p1Str = "";
	String p2Str = "";
	String[] p1_item = (String[]) e1;
	String[] p2_item = (String[]) e2;

	if (column == COL_POLICY_TYPE) {
	    p1Str = p1_item[0];
	    p2Str = p2_item[0];
	    returnValue = p1Str.compareToIgnoreCase(p2Str);

	} else if (column == COL_POLICY_NAME) {
	    p1Str = p1_item[1];
	    p2Str = p2_item[1];
	    returnValue = p1Str.compareToIgnoreCase(p2Str);

	} else if (column == COL_VERSION) {
	    p1Str = p1_item[2];
	    p2Str = p2_item[2];
	    returnValue = p1Str.compareTo(p2Str);
	} else if (column == COL_MATCHES_MAIN_PROPS) {
	    p1Str = p1_item[3];
	    p2Str = p2_item[3];
	    returnValue = p1Str.compareToIgnoreCase(p2Str);
	} else if (column == COL_MATCHES_COND_PROPS) {
	    p1Str = p1_item[4];
	    p2Str = p2_item[4];
	    returnValue = p1Str.compareToIgnoreCase(p2Str);
	}

	if (dir == SWT.DOWN) {
	    returnValue = returnValue * (-1);
	}

	return returnValue;
    }

    // This method must be overridden to sort the elements in the viewer
    public void sort(Viewer viewer, Object[] elements) {
	// Uses this object's compare directly, so the column and direction from setConfig decide the
	// order; Arrays.sort on objects is stable, so equal rows keep their order.
	Arrays.sort(elements, this);
    }

    /**
     * GroupTreeObjectLast elements are equal when their names are equal; everything else falls
     * back to Object.equals.
     */
    public boolean equals(Object a, Object b) {
	if (a instanceof GroupTreeObjectLast && b instanceof GroupTreeObjectLast) {
	    return (a == null) ? b == null : ((GroupTreeObjectLast) a).getName().equals(((GroupTreeObjectLast) b).getName());
	} else {
	    return (a == null) ? b == null : a.equals(b);
	}
    }

    /**
     * Hashes GroupTreeObjectLast by name so that elements equal under the rule above share a hash.
     */
    public int hashCode(Object element) {
	if (element instanceof GroupTreeObjectLast) {
	    return ((GroupTreeObjectLast) element).getName().hashCode();
	}
	return element.hashCode();
    }

    /**
     * Cell and tooltip labels for the rows; the tooltip reads m_elements_allResult, so it relies
     * on the rows having been built from the current result.
     */
    public CellLabelProvider labelProvider = new CellLabelProvider() {

	@Override
	public String getToolTipText(Object element) {

	    StringBuffer html = new StringBuffer();

	    if (element instanceof String[]) {
		String[] item = (String[]) element;
		// Known type codes are shown as words; any other code is printed as it is.
		String polType = item[0];

		if (polType.equals(BMUI.type_mon))
		{
		    polType = "Monitor";
		} else if (polType.equals(BMUI.type_msg)) {
		    polType = "Indication";
		}

		String polName = item[1];

		StringBuffer mainProps = new StringBuffer();
		StringBuffer condProps = new StringBuffer();

		// Unlike the table cells, the tooltip lists every match for the name, one per line, and
		// condition entries also show the condition id.
		List<String[]> list = m_elements_allResult.get(polName);
		Iterator it = list.iterator();
		while (it.hasNext()) {
		    String[] match = (String[]) it.next();
		    if (match.length == 3)// main Props
		    {
			String propName = match[2];
			mainProps.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;").append(propName).append("<br>");

		    } else if (match.length == 5)// condition Props
		    {
			String condID = match[2];
			String condDesc = match[3];
			String propName = match[4];

			condProps.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;").append(condID).append(" ").append(condDesc).append(" (").append(propName).append(")<br>");
		    }
		}

		// Name and type go in a first table, then the two match lists follow; an empty list prints
		// a dash.
		html.append("<html><body bgcolor='#FFFFE1'>");
		html.append("<table border='0' cellspacing='0' cellpadding='0'>");
		html.append("<tr valign='top'>" + "<td nowrap><font face='Arial' size='1' color='#000000'>Name:&nbsp;&nbsp;&nbsp;&nbsp;</font></td>" + "<td nowrap><font face='Arial' size='1' color='#000000'><b>" + polName + "</b></font></td>" + "</tr>");
		html.append("<tr valign='top'>" + "<td nowrap><font face='Arial' size='1' color='#000000'>Type:</font></td>" + "<td nowrap><font face='Arial' size='1' color='#000000'><b>" + polType + "</b></font></td>" + "</tr>");
		html.append("</table>");

		html.append("<table border='0' cellspacing='0' cellpadding='0'>");
		html.append("<tr valign='top'>" + "<td colspan='2' nowrap><font face='Arial' size='1' color='#000000'>Result in MainProps:</font></td>" + "</tr>");
		html.append("<tr valign='top'>");
		if (mainProps.length() > 0) {
		    html.append("<td colspan='2' nowrap><font face='Arial' size='1' color='#000000'><b>" + mainProps.toString() + "</b></font></td>");
		} else {
		    html.append("<td colspan='2' nowrap><font face='Arial' size='1' color='#000000'>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;-</font></td>");
		}
		html.append("</tr>");

		html.append("<tr valign='top'>" + "<td colspan='2' nowrap><font face='Arial' size='1' color='#000000'>Result in CondProps:</font></td>" + "</tr>");
		html.append("<tr valign='top'>");
		if (condProps.length() > 0) {
		    html.append("<td colspan='2' nowrap><font face='Arial' size='1' color='#000000'><b>" + condProps.toString() + "</b></font></td>");
		} else {
		    html.append("<td colspan='2' nowrap><font face='Arial' size='1' color='#000000'>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;-</font></td>");
		}
		html.append("</tr>");

		html.append("</table>");
		html.append("</body></html>");

	    }

	    return html.toString();
	}

	@Override
	public Point getToolTipShift(Object object) {
	    // Offsets the tooltip 3 pixels right and down from the mouse pointer.
	    return new Point(3, 3);
	}

	// The time from the tooltip being activated to it's display on the screen
	@Override
	public int getToolTipDisplayDelayTime(Object object) {
	    return 50;
	}

	// The time the tooltip is shown on the screen before disappearing
	@Override
	public int getToolTipTimeDisplayed(Object object) {
	    // In milliseconds, so the tooltip stays up for close to three hours.
	    return 9999999;
	}

	@Override
	public void update(ViewerCell cell) {
	    String result = "";
	    Image image = null;
	    String[] item = null;

	    int columnIndex = cell.getColumnIndex();
	    if (cell.getElement() instanceof String[]) {
		item = (String[]) cell.getElement();

		// Column 0 shows only an icon chosen by type code and no text; columns 1 to 4 show the
		// matching row entry as text.
		switch (columnIndex) {
		case 0:
		    String type = item[0];
		    if (type.equals(BMUI.type_mon))
		    {
			image = BMUI.IMAGE_MON;
		    } else if (type.equals(BMUI.type_msg))
		    {
			image = BMUI.IMAGE_MSG;
		    }

		    break;
		case 1:
		    result = item[1];
		    break;

		case 2:
		    result = item[2];
		    break;

		case 3:
		    result = item[3];
		    break;

		case 4:
		    result = item[4];
		    break;

		default:
		    break;
		}// end switch

		// Guards against null entries so the cell text is never null.
		if (result == null) {
		    result = "";
		}

		cell.setText(result);
		cell.setImage(image);

	    }// end outer if

	}// End update

    };// End labelProvider

}
