/*
 * Supplies the rows and cell text of a table that lists either the attribute forward filters or
 * the forward conditions of one ForwardPolicy. The constructor reads a String tag stored as the
 * table's data, picks the matching list from the policy, and keeps it for getElements. The public
 * labelProvider turns each ForwardFilter or ForwardCondition into column text and an HTML tooltip
 * built from its Properties. Comma-separated severity numbers are turned into readable text by
 * getSeverityString, which calls getSeparator between names.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.gui.views.ServerFilterView;
import com.britevio.shared.Severity;
import com.britevio.shared.ext.ForwardCondition;
import com.britevio.shared.ext.ForwardConditions;
import com.britevio.shared.ext.ForwardFilter;
import com.britevio.shared.ext.ForwardPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

public class ServerFilterDialogTableProvider implements IStructuredContentProvider {
	
	private TableViewer m_tv = null;
	private ForwardPolicy m_fp = null;
	/**
	 * Rows handed out by getElements, filled once in the constructor. It stays null when no viewer
	 * is given, and stays an empty list when the table tag matches neither known table type.
	 */
	private List m_elements = null;


	public ServerFilterDialogTableProvider(TableViewer tableViewer, ForwardPolicy fp) {
		super();
		m_tv = tableViewer;
		m_fp = fp;
		if(m_tv == null)
			return;
	    m_elements = new ArrayList();
	    // The table's data object must be a String tag, and it alone decides which list of the
	    // policy is shown.
	    String tableType = (String)m_tv.getTable().getData();
	
	    if( tableType.equals(RelatedServerFilterInfoDialog.ATTRIBUTE_FILTER_TABLE) ) {
		  ServerFilterView.getInstance();
		  // Attribute filters of the policy, in the order the sorted getter returns them by filter
		  // number.
		  m_elements = ServerFilterView.getCurrentAttrFilters_SortedByNumber(m_fp);
	    } 
	    else if( tableType.equals(RelatedServerFilterInfoDialog.FWD_CONDITION_TABLE) ) {
		  ForwardConditions fConditions = m_fp.conditions;
		  m_elements = fConditions.getConditionList();
	    } 
   }

	/**
	 * Ignores inputElement and returns a new array of the list built at construction, so a changed
	 * viewer input does not reload rows.
	 */
	public Object[] getElements(Object inputElement) {
		return m_elements.toArray();
	}

	public void dispose() {
	}

	/**
	 * Empty, so setting a new input on the viewer leaves the rows as they were.
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
	
/**************************************************************************/
	public CellLabelProvider labelProvider = new CellLabelProvider() {

		// Builds an HTML table of label and value rows from the element's properties, and returns
		// null for any element that is neither a filter nor a condition. Values are concatenated
		// as they are, so a missing property such as DESCRIPTION shows as the text null.
		public String getToolTipText(Object element) {
			String htmlStr = null;
			if( element instanceof ForwardFilter ) {
				ForwardFilter ff =  (ForwardFilter)element;
				Properties props = ff.getProperties();
				String name = props.getProperty("NAME");
				String number = props.getProperty("FILTER_NUMBER");
				String desc = props.getProperty("DESCRIPTION");
				String attr = props.getProperty("ATTRIBUTE");
				String pattern = props.getProperty("PATTERN");		
				htmlStr = "<html><body bgcolor='#FFFFE1'>";
				htmlStr += "<table border='0' cellspacing='0' cellpadding='0'>";
				
				htmlStr += "<tr valign='top'><td nowrap ><font face='Arial' size='1' color='#000000'>Forward Filter:&nbsp;&nbsp;</font></td>";
					htmlStr += "<td nowrap ><font face='Arial' size='1' color='#000000'><b>" + name + "</b></font></td></tr>";
				htmlStr += "<tr valign='top'><td nowrap ><font face='Arial' size='1' color='#000000'>Number:</font></td>";	
				htmlStr += "<td nowrap ><font face='Arial' size='1' color='#000000'><b>" + number + "</b></font></td></tr>";	
				htmlStr += "<tr valign='top'><td nowrap ><font face='Arial' size='1' color='#000000'>Description:</font></td>";								
				htmlStr += "<td nowrap ><font face='Arial' size='1' color='#000000'><b>" + desc + "</b></font></td></tr>";	
				htmlStr += "<tr valign='top'><td nowrap ><font face='Arial' size='1' color='#000000'>Type:</font></td>";	
				htmlStr += "<td nowrap ><font face='Arial' size='1' color='#000000'><b>" + attr + "</b></font></td></tr>";		
				
				// The label of the pattern row depends on ATTRIBUTE: NODEGROUP and AGENTID get
				// their own labels, and every other value is labelled as a Java pattern.
				if( attr.equals("NODEGROUP") ) {
					htmlStr += "<tr valign='top'><td nowrap ><font face='Arial' size='1' color='#000000'>Group Paths:</font></td>";
				}
				else if( attr.equals("AGENTID") ) {
					htmlStr += "<tr valign='top'><td nowrap ><font face='Arial' size='1' color='#000000'>Agent IDs:</font></td>";					
				}
				else {
					htmlStr += "<tr valign='top'><td nowrap ><font face='Arial' size='1' color='#000000'>Java Pattern:</font></td>";					
				}
				htmlStr += "<td nowrap ><font face='Arial' size='1' color='#000000'><b>" + pattern + "</b></font></td></tr>";	
			
				htmlStr += "</table>";
				htmlStr += "</body></html>";
		
			} // if( element instanceof ForwardFilter ) {

			else if( element instanceof ForwardCondition ) {
				
				ForwardCondition fc =  (ForwardCondition)element;
				Properties props = fc.getProperties();
				String name = props.getProperty("NAME");
				String desc = props.getProperty("C_DESCRIPTION");
				// Multi-line form, so a line break follows every third severity name. For example,
				// "1,2,3,4" gives three names on the first line and the fourth on the next.
				String severity = getSeverityString( props.getProperty("SEVERITY"), true );
				String xsend = props.getProperty("XSEND");
				// Read from the condition's type field, while column 5 of the table reads the TYPE
				// property instead.
				String type = fc.type;
				String typeA = props.getProperty("TYPE_A");
				String typeK = props.getProperty("TYPE_K");
				// A flag of "1" is shown as + and any other value as -. Table columns 3 and 4 use
				// the same mapping.
				typeA = typeA.equals("1") ? "+" : "-";
				typeK = typeK.equals("1") ? "+" : "-";
				String to = props.getProperty(ForwardCondition.TO);
				String aTime = props.getProperty(ForwardCondition.ACTIVATION_TIME);
				String dTime = props.getProperty(ForwardCondition.DEACTIVATION_TIME);
				
				htmlStr = "<html><body bgcolor='#FFFFE1'>";
				htmlStr += "<table border='0' cellspacing='0' cellpadding='0'>";
				
				htmlStr += "<tr valign='top'><td nowrap ><font face='Arial' size='1' color='#000000'>Forward Condition:&nbsp;&nbsp;</font></td>";
				htmlStr += "<td nowrap ><font face='Arial' size='1' color='#000000'><b>" + name + "</b></font></td></tr>";
				htmlStr += "<tr valign='top'><td nowrap ><font face='Arial' size='1' color='#000000'>Description:</font></td>";
				htmlStr += "<td nowrap ><font face='Arial' size='1' color='#000000'><b>" + desc + "</b></font></td></tr>";
				htmlStr += "<tr valign='top'><td nowrap ><font face='Arial' size='1' color='#000000'>Activation Time:</font></td>";
				htmlStr += "<td nowrap ><font face='Arial' size='1' color='#000000'><b>" + aTime + "</b></font></td></tr>";
				htmlStr += "<tr valign='top'><td nowrap ><font face='Arial' size='1' color='#000000'>Deactivation Time:</font></td>";
				htmlStr += "<td nowrap ><font face='Arial' size='1' color='#000000'><b>" + dTime + "</b></font></td></tr>";
				htmlStr += "<tr valign='top'><td nowrap ><font face='Arial' size='1' color='#000000'>Availability:&nbsp;&nbsp;</font></td>";
				htmlStr += "<td nowrap ><font face='Arial' size='1' color='#000000'><b>" + typeA + "</b></font></td></tr>";
				htmlStr += "<tr valign='top'><td nowrap ><font face='Arial' size='1' color='#000000'>KPI:</font></td>";
				htmlStr += "<td nowrap ><font face='Arial' size='1' color='#000000'><b>" + typeK + "</b></font></td></tr>";	
				htmlStr += "<tr valign='top'><td nowrap ><font face='Arial' size='1' color='#000000'>Type:</font></td>";
				htmlStr += "<td nowrap ><font face='Arial' size='1' color='#000000'><b>" + type + "</b></font></td></tr>";
				htmlStr += "<tr valign='top'><td nowrap ><font face='Arial' size='1' color='#000000'>Target:</font></td>";
				htmlStr += "<td nowrap ><font face='Arial' size='1' color='#000000'><b>" + to + "</b></font></td></tr>";
				htmlStr += "<tr valign='top'><td nowrap ><font face='Arial' size='1' color='#000000'>Severity:</font></td>";
				htmlStr += "<td nowrap ><font face='Arial' size='1' color='#000000'><b>" + severity + "</b></font></td></tr>";
				htmlStr += "<tr valign='top'><td nowrap ><font face='Arial' size='1' color='#000000'>Send:</font></td>";
				htmlStr += "<td nowrap ><font face='Arial' size='1' color='#000000'><b>" + xsend + "</b></font></td></tr>";
		
				htmlStr += "</table>";
				htmlStr += "</body></html>";
			
			} // if( element instanceof ForwardCondition ) {
			return htmlStr;
		}

		// The tooltip appears 3 pixels right of and below the mouse position.
		public Point getToolTipShift(Object object) {
			return new Point(3,3);
		}

		// The tooltip appears 50 ms after the mouse rests on a cell.
		public int getToolTipDisplayDelayTime(Object object) {
			return 50;
		}

		// 9999999 ms is about 2.8 hours, so the tooltip in effect stays until the mouse moves
		// away.
		public int getToolTipTimeDisplayed(Object object) {
			return 9999999;
		}

		// Fills one cell by its column index, so the cases must match the column order of the
		// attached table. Filters fill columns 0 to 4 and conditions fill columns 0 to 9. Any
		// other column or element type gets empty text, and the image is always cleared.
		public void update(ViewerCell cell) {
			String result = "";
			Image image = null;
			int columnIndex = cell.getColumnIndex();
			Object element = cell.getElement();
			
			if(  element instanceof ForwardFilter ) {
				ForwardFilter fp = (ForwardFilter)element;
				switch( columnIndex ) {	
			    case 0: result = fp.getProperties().getProperty("NAME"); 
			               break;
			    case 1: result = fp.getProperties().getProperty("ATTRIBUTE");
			               break;
			    case 2: result = fp.getProperties().getProperty("PATTERN");
			               break;
			    case 3: result = fp.getProperties().getProperty("DESCRIPTION");
			               break;
			    // Uses getNumber rather than the FILTER_NUMBER property that the tooltip shows.
			    case 4: result = "" + fp.getNumber();
			               break;
                } // switch( columnIndex ) {
			}
			else if(element instanceof ForwardCondition) {
				ForwardCondition fc = (ForwardCondition)element;
				Properties props = fc.getProperties();
				switch( columnIndex ) {	
			    case 0: result = props.getProperty("NAME"); 
			               break;
			    case 1: result = props.getProperty(ForwardCondition.ACTIVATION_TIME);
			               break;
			    case 2: result = props.getProperty(ForwardCondition.DEACTIVATION_TIME);
			               break;
			    case 3: String typeA = props.getProperty("TYPE_A");
			    		   result = typeA.equals("1") ? "+" : "-";
			               break;
			    case 4: String typeK = props.getProperty("TYPE_K");
			    		   result = typeK.equals("1") ? "+" : "-";
		                   break;
			    case 5: result = props.getProperty(ForwardCondition.TYPE);
		                   break;
			    case 6: result = props.getProperty(ForwardCondition.TO);
		                   break;
			    case 7: String sev = props.getProperty("SEVERITY");
			               // Single-line form: all names on one line, separated by ", ".
			               result = getSeverityString(sev, false );
			               break;
			    case 8: result = props.getProperty("C_DESCRIPTION");
               			   break;
			    case 9: result = props.getProperty("XSEND");
                           break;			               
                } // switch( columnIndex )
			}
			cell.setText(result);
			cell.setImage(image);
		}
	};

	/**
	 * Splits sevNumbers on commas, parses each item as an int and appends what
	 * Severity.getSeverity returns for it. Items that do not parse are skipped without error and
	 * do not advance count, so separators still fall between the names that are shown. For
	 * example, "2,x,5" gives two names with one separator.
	 */
	public String getSeverityString( String sevNumbers, boolean multiLine ) {
		StringBuffer sevString = new StringBuffer();
		String items[] = sevNumbers.split(",");
		int count = 0;
		for(int i=0; i<items.length; i++) {
			try {
				int num = Integer.parseInt(items[i]);
				// Puts a separator only before the second and later names. Passing count-1 and
				// count+1 means getSeparator's num becomes count after its own increment.
				if( count > 0 )
					sevString.append(getSeparator(count-1, count+1, multiLine));
				sevString.append(Severity.getSeverity(num));
				count++;
			}
			catch(NumberFormatException e) {}
		}
		return sevString.toString();
	}

	/**
	 * Returns "" when num equals total-1. Otherwise, in multi-line mode it bumps num and returns
	 * ",<br>" when the result is a multiple of 3, else ", ". Example: num 2 becomes 3, so the
	 * result is ",<br>". In single-line mode it always returns ", ".
	 */
	public String getSeparator(int num, int total, boolean multiLine) {
		String sep = "";
		if( num == total-1 )
			return sep;
		
		if( multiLine )	{
			num++;
			if( (num%3) == 0 )
				sep = ",<br>";
			else
				sep = ", ";
		}
		else
			sep = ", ";
		
		return sep;
	}
}
