/*
 * Filters table rows by matching one column's text against a regular expression built from a user
 * pattern and a match mode. The constructor turns the column name into an index by header text and
 * compiles the expression. select then asks getValue for that column's text in the row and
 * requires the whole text to match. getValue reads the viewer type stored on the table viewer to
 * decide whether rows are single-deployed assignments, queued assignments or running deployment
 * statuses, and what each column number means.
 */
package com.britevio.boom.engine;

import com.britevio.boom.gui.views.AssignmentsSummaryView;
import com.britevio.log.RTLogger;
import com.britevio.shared.Assignment;
import com.britevio.shared.DeploymentStatus;
import com.britevio.shared.utils.GroupTreeObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.widgets.TableColumn;

public class AssignmentFilter extends ViewerFilter {

	public static final int START_WITH = 1;
	public static final int ENDS_WITH = 2;
	public static final int CONTAINS = 3;
	public static final int EXACTLY = 4;	
	private TableViewer m_tv = null;
	public boolean m_isLocked=false;
	private String m_column = null;	
	private int m_columnInt = -1;
	private String m_pattern = null;
	private Pattern m_filter = null;
	/**
	 * Any other mode leaves the compiled expression unchanged by the switch.
	 */
	private int m_mode = 0; // 1 = startswith, 2 = endswith, 3 = contains, 4 = exactly
	public boolean m_isActive=true;
	public boolean m_isDefault=false;
	
	private SimpleDateFormat m_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat m_sdf_milliSec = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
	
	

	public AssignmentFilter(String columnName, String pattern, boolean caseSensitive, int mode, TableViewer tv, boolean isLocked) {
		super();
		m_isLocked=isLocked;
		m_tv = tv;
		try {
		m_column = columnName;		
		m_columnInt = getColumnPosition(m_column);
		// An unknown column first gets a match-everything expression; a valid mode below then
		// replaces it.
		if (m_columnInt==-1)
			m_filter = Pattern.compile(".*");
		m_mode=mode;
		m_pattern=pattern;
		switch (mode) {
		// The pattern is quoted so regex characters match literally. START_WITH with web gives
		// ^\Qweb\E.*, which matches webserver but not myweb.
		case START_WITH: m_filter = Pattern.compile("^"+ Pattern.quote(String.valueOf(m_pattern))+".*"); break;
		case ENDS_WITH: m_filter = Pattern.compile(".*"+ Pattern.quote(String.valueOf(m_pattern))+"$"); break;
		case CONTAINS: m_filter = Pattern.compile(".*"+Pattern.quote(String.valueOf(m_pattern))+".*"); break;
		case EXACTLY: m_filter = Pattern.compile(Pattern.quote(String.valueOf(pattern))); break;
		default: break;
		}
		} catch (RuntimeException e) {
			// Runtime errors are logged, and the filter keeps whatever expression was set before
			// the failure.
			RTLogger.print(4,"",e);
		}
		
	}

	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (!m_isActive) return true;	// when deactivated, then simply select element
		String text = getValue(m_columnInt, element);
		Matcher m = m_filter.matcher(text);
		// matches() must cover the whole text, which is why the modes wrap the quoted pattern in
		// .* and why EXACTLY needs the full string to be equal.
		return m.matches();
	}

	/**
	 * returns the index of the table column whose header matches the given
	 * name (ignoring case), or -1 if there is none.
	 */
	public int getColumnPosition(String colName) {
		int index = -1;
		TableColumn[] cols = m_tv.getTable().getColumns();
		// The loop does not stop at a hit, so when two headers match, the last one wins.
		for (int i = 0; i < cols.length; i++) {
			TableColumn col = cols[i];
			if (col.getText().equalsIgnoreCase(colName)) {
				index = i;
			}
		}
		return index;
	}

	/**
	 * get a string representation for the specific column
	 */
	@SuppressWarnings("static-access")
	public String getValue(int columnNumber, Object element) {
		String res="";
		Date d = null;
		// Which column numbers mean what depends on this viewer-type data key set on the table
		// viewer; unknown types and columns yield "".
		String viewerType = (String)m_tv.getData(AssignmentsSummaryView.VIEWER_TYPE);
		if (viewerType.equals(AssignmentsSummaryView.SINGLE_DEPLOYED_TABLE_VIEWER)) {
			Assignment a = (Assignment) element;
			switch (columnNumber) {
			case 0: // type
				res=a.getType();
				break;
			case 1: // name
				res = a.getName();	
				break;
			case 2: // (X) or not
				res="";
				break;
			case 3: // ON -> hostname
				AgentCard ac = Repository.getInstance().getAgentCard(a.getAgentID());				
				if (ac!=null)
					res = ac.toString();
				break;
			case 4: // user
				res = a.getUser();
				break;
			case 5:
				d = new Date(a.getFtime());
				// The filter text carries milliseconds, unlike the displayed time, so patterns are
				// matched against this longer form.
				res = m_sdf_milliSec.format(d);
				break;
			case 6:
				d = new Date(a.getUtime());
				res = m_sdf_milliSec.format(d);
				break;
			default: 
				break;
			}
		}
		else if (viewerType.equals(AssignmentsSummaryView.DEPLOYMENT_QUEUE_TABLE_VIEWER)) {
			Assignment a = (Assignment) element;		
			switch (columnNumber) {
			case 0: // related assignment groups
				// Uses the deployment queue provider so that filter text equals the displayed
				// group names.
				AllAssignmentTableProvider p = AssignmentsSummaryView.getInstance().getTableProvider_deploymentQueue();
				res = p.getAllRelatedAsnGroups(a);
				break;
			case 1: // Type
				// Filters on the type string even though the table cell shows only an icon.
				res = a.getType();
				break;
			case 2: // Name
				res = a.getName();
				break;
			case 4: // ON -> hostname
				AgentCard ac = Repository.getInstance().getAgentCard(a.getAgentID());	
				if (ac!=null)
					res=ac.toString();
				break;
			case 5: // action
				// Every lock value above 3 counts as cancel here.
				if (a.getLock()==1)
					res = AssignmentsSummaryView.DEPLOY;
				else if (a.getLock()==2)
					res = AssignmentsSummaryView.REDEPLOY;
				else if (a.getLock()==3)
					res = AssignmentsSummaryView.UNDEPLOY;
				else
				if (a.getLock()>3)
					res = AssignmentsSummaryView.CANCEL_DEPLOYMENT;
				else
					res = "";
				break;
			case 6:
				res = a.getUser();
				break;
			case 7: // U-time, or F-time if not set
				if (a.getUtime()!=0)
					res = m_sdf.format(new Date(a.getUtime()));
				else
					res = m_sdf.format(new Date(a.getFtime()));
				break;
			default: 
				break;
			}
		}
		else if (viewerType.equals(AssignmentsSummaryView.DEPLOYMENTS_RUNNING_TABLE_VIEWER)) {
			DeploymentStatus ds = (DeploymentStatus) element;	
			switch (columnNumber) {
			case 1: // #
				res = ds.getFileNames().size()+"";
				break;
			case 2: // file names
				res = ds.getFileNames().toString();
				break;
			case 3: // State
				res = GAssignments.getDeploymentState(ds.getState());
				break;
			case 4: // Type
				// Deployment types starting with U read as Undeploy; all others read as Deploy.
				res = ds.getType().startsWith("U")?"Undeploy":"Deploy";
				break;
			case 5:
				String oid = ds.getAcid();
				// Resolves node-group paths and agent names the same way as the queue table's
				// agent column.
				if (oid!=null && oid.length()==32) {
					GroupTreeObject nodeGroup = Repository.getInstance().getAgentTree().findByOID(oid);
					if (nodeGroup!=null)
						oid = nodeGroup.getPath();
					res = oid;
				} else {
					String str=ds.getAcid();
					AgentCard ac1 = Repository.getInstance().getAgentCard(ds.getAcid());					 
					if (ac1!=null)
						str = ac1.toString().replace(AgentCard.DISABLED_PREFIX, "");
					res = str;					
				}	
				break;
			case 6: // Since
				res = m_sdf.format(new Date(ds.getInitTime()));
				break;
			case 7: // expire time
				res = m_sdf.format(new Date(ds.getExpireTime()));
				break;
			default: 
				break;
			}
		}

		return res ;
	}
	
	public String toString() {
		String res=m_column;
		switch (m_mode) {
		case START_WITH: res+=" STARTS WITH "; break;
		case ENDS_WITH: res+=" ENDS WITH "; break;
		case CONTAINS: res+=" CONTAINS "; break;
		case EXACTLY: res+=" == "; break;
		default: break;
		}
		res+=m_pattern;
		// Gives e.g. Name STARTS WITH web, or "" when no column name is set.
		if (m_column==null || m_column.length()==0)	res="";
		return res;
	}


	public TableViewer getTableViewer() {
		return m_tv;
	}

}
