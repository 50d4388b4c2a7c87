/*
 * Supplies the rows, cell text, icons, tooltips, ordering and element identity for a JFace table
 * of agent cards. Rows come from the Repository singleton's agent cards, while inputChanged passes
 * the viewer input array to recalculateCounters, whose tallies the getNumber getters then report.
 * The static getText and getImage map a column index to a string or an icon, and both the
 * labelProvider field and compare use them, so text columns sort by the text they show. Sorting
 * follows the column name and direction set through setSortingProps, and sort hands the elements
 * to Arrays.sort with this object as the comparator.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.IElementComparer;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

public class AgentOverviewTableProvider extends ViewerSorter implements IElementComparer, Comparator, IStructuredContentProvider {

	/**
	 * Counters filled by recalculateCounters; they keep their last values until a non-null input
	 * arrives.
	 */
	private int m_total = 0;

	private int m_online = 0;

	private int m_offline = 0;

	private int m_disabled = 0;
	
	private int m_notApproved = 0;

	private int m_firewalled = 0;

	/**
	 * Every card counts as exactly one of normal or external and one of online or offline, so each
	 * of those pairs sums to m_total.
	 */
	private int m_normalNodes = 0;

	private int m_externalNodes = 0;

	/**
	 * Sort column name, matched against the COL_* string constants in compare and looked up in
	 * AgentOverviewTab.m_colIndices to get its table index.
	 */
	private String column = null;

	/**
	 * SWT.DOWN reverses the result of compare; the constructor replaces this default with SWT.UP.
	 */
	private int dir = SWT.DOWN;

	public static final String REFRESH = "REFRESH";

	public static final String COL_STATUS = "Status";

	public static final String COL_OS = "OS";

	public static final String COL_DISABLED = "Disabled";

	public static final String COL_MAINTENANCED = "Maintenanced";

	public static final String COL_AGENT_LABEL = "Label";

	public static final String COL_AGENT_MAXSeverity = "Max Severity";

	public static final String COL_AGENT_VERSION = "Version";

	public static final String COL_IP = "IP";

	public static final String COL_PORT = "Port";

	public static final String COL_TRANSPORT = "Transport";

	public static final String COL_HOST = "Host";

	public static final String COL_LAST_MSG = "Last Indication (Days)";

	public static final String COL_SERVER = "BOOM Server";

	public static final String COL_AGENT_ID = "Agent ID";

	/**
	 * Column positions used by getText and getImage; the cell's column index is passed straight
	 * in, so these must follow the table's column order or cells show another column's data.
	 */
	public static final int COL_STATUS_INT = 0;

	public static final int COL_AGENT_LABEL_INT = 1;

	public static final int COL_OS_INT = 2;

	public static final int COL_DISABLED_INT = 3;

	public static final int COL_MAINTENANCED_INT = 4;

	public static final int COL_AGENT_MAXSeverity_INT = 5;

	public static final int COL_AGENT_VERSION_INT = 6;

	public static final int COL_IP_INT = 7;

	public static final int COL_PORT_INT = 8;

	public static final int COL_TRANSPORT_INT = 9;

	public static final int COL_HOST_INT = 10;

	public static final int COL_LAST_MSG_INT = 11;

	public static final int COL_SERVER_INT = 12;

	public static final int COL_AGENT_ID_INT = 13;

	public static int MAX_LINES = 3;

	/**
	 * Static, so every instance shares this count, and a recalculateCounters call on any instance
	 * resets it.
	 */
	private static int m_maintenanced = 0;

	/**
	 * Starts sorted by label, ascending.
	 */
	public AgentOverviewTableProvider() {
		this.column = COL_AGENT_LABEL;
		this.dir = SWT.UP;
	}

	/**
	 * sets the current column for sorting and the dir. of sorting
	 * 
	 * @param column
	 * @param dir
	 */
	public void setSortingProps(final String column, final int dir) {
		// The new column and direction apply from the next compare call.
		this.column = column;
		this.dir = dir;
	}

	@Override
	public Object[] getElements(final Object inputElement) {
		// The input element is ignored: rows come from the repository's current cards, while the
		// counters come from the array passed to inputChanged.
		final Repository repo = Repository.getInstance();
		final Collection<AgentCard> acs = repo.getAgentCards();
		return acs.toArray();
	}

	public static Image getStatusIcon(final String status) {
		// Status names with no registered image fall back to BMUI.IMAGE_PC rather than leaving the
		// status cell without an icon.
		Image image = BMUI.IMAGE_MAP.get(status);
		if (image == null) {
			image = BMUI.IMAGE_PC;
		}
		return image;
	}

	public static String getOS(final AgentCard ac) {
		return ac.getOSNameOnly();
	}

	public static String getLastMessage(final AgentCard ac) {
		String msg = "";
		
		/* timestamp*/
		long last = -1;
		last = ac.getLastMessageReceived();
		
		// A non-positive timestamp means no message is recorded and gives an empty cell; otherwise
		// whole days are truncated, e.g. a difference of 216000000 ms (2.5 days) gives "2".
		if (last > 0) {
			final long diff = System.currentTimeMillis() - last;
			// milliseconds per day
			final long days = diff / 86400000L;
			msg = "" + (int) days;
		}
		return msg;
	}

	public static boolean isAgentOnline(final AgentCard ac) {
		// A null card counts as offline.
		if (ac == null) {
			return false;
		}
		return ac.isOnline();
	}

	/**
	 * Returns the number of all systems
	 * 
	 * @return
	 */
	public int getNumberOfAgents() {
		return this.m_total;
	}

	/**
	 * Returns the number of online systems
	 * 
	 * @return
	 */
	public int getNumberOfOnline() {
		return this.m_online;
	}

	/**
	 * Returns the number of offline systems
	 * 
	 * @return
	 */
	public int getNumberOfOffline() {
		return this.m_offline;
	}

	/**
	 * Returns the number of disabled (inactive) systems
	 * 
	 * @return
	 */
	public int getNumberOfDisabled() {
		return this.m_disabled;
	}
	
	/**
	 * Returns the number of not approved systems
	 * 
	 * @return
	 */
	public int getNumberOfNotApproved() {
		return this.m_notApproved;
	}

	/**
	 * Returns the number of firewalled systems
	 * 
	 * @return
	 */
	public int getNumberOfFirewalled() {
		return this.m_firewalled;
	}

	/**
	 * Returns the number of normal systems
	 * 
	 * @return
	 */
	public int getNumberOfNormalNodes() {
		return this.m_normalNodes;
	}

	/**
	 * Returns the number of external systems
	 * 
	 * @return
	 */
	public int getNumberOfExternalNodes() {
		return this.m_externalNodes;
	}

	/**
	 * Returns the number of set maintenances
	 * 
	 * @return
	 */
	public int getNumberMaintenanceHosts() {
		return m_maintenanced;
	}

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
		// The viewer input must be an Object[] of AgentCard objects for the cast here and in
		// recalculateCounters.
		final Object[] arr = (Object[]) newInput;
		recalculateCounters(arr);
	}

	public void recalculateCounters(final Object[] arr) {
		// Null input leaves the previous counts in place rather than zeroing them.
		if (arr == null) {
			return;
		}
		// The total comes from the array length, and each category is reset before the pass so
		// repeated calls don't accumulate.
		this.m_total = arr.length;
		this.m_disabled = 0;
		this.m_notApproved = 0;
		this.m_firewalled = 0;
		this.m_offline = 0;
		this.m_online = 0;
		this.m_normalNodes = 0;
		this.m_externalNodes = 0;
		m_maintenanced = 0;
		AgentCard ac = null;
		for (int i = 0; i < arr.length; i++) {
			// The disabled, not-approved and firewalled tallies are independent of each other, so
			// one card can add to several of them.
			ac = (AgentCard) arr[i];
			if (ac.isDisabled()) {
				this.m_disabled++;
			}
			if (!ac.isApproved()) {
				this.m_notApproved++;
			}
			if (ac.isFirewalled()) {
				this.m_firewalled++;
			}
			if (ac.isExternal()) {
				this.m_externalNodes++;
			} else {
				this.m_normalNodes++;
			}
			if (AgentOverviewTableProvider.isAgentOnline(ac)) {
				this.m_online++;
			} else {
				this.m_offline++;
			}
			if (ac.getAgentOutage()) {
				m_maintenanced++;
			}
		}
	}

	/**
	 * update fills each cell from getText and getImage; the tooltip methods give an HTML summary
	 * of the hovered card.
	 */
	public CellLabelProvider labelProvider = new CellLabelProvider() {

		@Override
		public String getToolTipText(final Object element) {

			// Elements that are not agent cards get an empty tooltip string.
			final StringBuffer htmlStr = new StringBuffer();

			if (element instanceof AgentCard) {
				AgentCard ac = (AgentCard) element;

				final String agentID = ac.getID();
				final String name = ac.getComparableName().trim();
				final String ip = ac.getAgentIP();
				final String os = AgentOverviewTableProvider.getOS(ac);
				final String disabled = new StringBuilder().append(ac.isDisabled()).toString();
				final String maintenanced = "???";
				// Version comes from the repository by card ID, the same source as the Version
				// column.
				final String version = Repository.getInstance().getAgentVersion(ac.getID());
				final String port = new StringBuilder().append(ac.getAgentPort()).toString();
				final String host = ac.getAgentHost();
				final String lastIndi = getLastMessage(ac);
				String server = ac.getRelatedServer();
				// Without this, StringBuffer.append would write the text "null" into the Server
				// row.
				if (server == null) {
					server = "";
				}

				htmlStr.append("<html><body bgcolor='#FFFFE1'>");

				htmlStr.append("<table border='0' cellspacing='0' cellpadding='0'>");

				htmlStr.append("<tr valign='top'><td nowrap ><font face='Arial' size='1' color='#000000'>Label:</font></td>");
				htmlStr.append("<td nowrap ><font face='Arial' size='1' color='#000000'><b>").append(name).append("</b></font></td></tr>");

				htmlStr.append("<tr valign='top'><td nowrap ><font face='Arial' size='1' color='#000000'>IP:</font></td>");
				htmlStr.append("<td nowrap ><font face='Arial' size='1' color='#000000'><b>").append(ip).append("</b></font></td></tr>");

				htmlStr.append("<tr valign='top'><td nowrap ><font face='Arial' size='1' color='#000000'>OS:</font></td>");
				htmlStr.append("<td nowrap ><font face='Arial' size='1' color='#000000'>").append(os).append("</font></td></tr>");

				htmlStr.append("<tr valign='top'><td nowrap ><font face='Arial' size='1' color='#000000'>Agent ID:</font></td>");
				htmlStr.append("<td nowrap ><font face='Arial' size='1' color='#000000'>").append(agentID).append("</font></td></tr>");

				htmlStr.append("<tr valign='top'><td nowrap ><font face='Arial' size='1' color='#000000'>Disabled:</font></td>");
				htmlStr.append("<td nowrap ><font face='Arial' size='1' color='#000000'>").append(disabled).append("</font></td></tr>");

				htmlStr.append("<tr valign='top'><td nowrap ><font face='Arial' size='1' color='#000000'>Maintenanced:</font></td>");
				htmlStr.append("<td nowrap ><font face='Arial' size='1' color='#000000'>").append(maintenanced).append("</font></td></tr>");

				htmlStr.append("<tr valign='top'><td nowrap ><font face='Arial' size='1' color='#000000'>Version:</font></td>");
				htmlStr.append("<td nowrap ><font face='Arial' size='1' color='#000000'>").append(version).append("</font></td></tr>");

				htmlStr.append("<tr valign='top'><td nowrap ><font face='Arial' size='1' color='#000000'>Port:</font></td>");
				htmlStr.append("<td nowrap ><font face='Arial' size='1' color='#000000'>").append(port).append("</font></td></tr>");

				htmlStr.append("<tr valign='top'><td nowrap ><font face='Arial' size='1' color='#000000'>Host:</font></td>");
				htmlStr.append("<td nowrap ><font face='Arial' size='1' color='#000000'>").append(host).append("</font></td></tr>");

				htmlStr.append("<tr valign='top'><td nowrap ><font face='Arial' size='1' color='#000000'>").append("BOOM").append(" Server:</font></td>");
				htmlStr.append("<td nowrap ><font face='Arial' size='1' color='#000000'>").append(server).append("</font></td></tr>");

				htmlStr.append("<tr valign='top'><td nowrap ><font face='Arial' size='1' color='#000000'>Last Indication:&nbsp;&nbsp;</font></td>");
				htmlStr.append("<td nowrap ><font face='Arial' size='1' color='#000000'>").append(lastIndi).append("</font></td></tr>");

				htmlStr.append("</table>");

				htmlStr.append("</body></html>");
			}

			return htmlStr.toString();
		}

		@Override
		public Point getToolTipShift(final Object object) {
			// The tooltip appears 3 pixels right and below the cursor, after a 1000 ms delay, and
			// stays for 3000 ms.
			return new Point(3, 3);
		}

		@Override
		public int getToolTipDisplayDelayTime(final Object object) {
			return 1000;
		}

		@Override
		public int getToolTipTimeDisplayed(final Object object) {
			return 3000;
		}

		@Override
		public void update(final ViewerCell cell) {
			AgentCard ac = null;
			final int columnIndex = cell.getColumnIndex();

			if (cell.getElement() instanceof AgentCard) {
				ac = (AgentCard) cell.getElement();

				final String result = getText(columnIndex, ac);
				final Image image = getImage(columnIndex, ac);

				cell.setText(result);
				// Text containing any non-ASCII character, such as the maintenance column's
				// symbol, is drawn orange and bold; ASCII-only text resets colour and font to the
				// defaults so a reused cell doesn't keep that style.
				if (!result.matches("\\A\\p{ASCII}*\\z")){
					cell.setForeground(BMUI.color_orange);
					cell.setFont(BMUI.font_arial7_bold);
				} else {
					cell.setForeground(null);
					cell.setFont(null);
				}
				cell.setImage(image);
			}
		}
	};

	public static String getTransport(final AgentCard ac) {
		// TLS takes precedence when a card reports both; neither gives an empty string.
		return (ac.isTlsAgent() ? "TLS" : (ac.isHttpAgent() ? BMUI.HTTP_PROTOCOL.toUpperCase() : ""));
	}

	/**
	 * Gets the content text
	 * 
	 * @param columnIndex
	 * @param ac
	 * @return
	 */
	public static String getText(final int columnIndex, final AgentCard ac) {

		String result = "";

		// Status, disabled and max-severity have no case here and keep the empty string, because
		// getImage draws their content as icons.
		switch (columnIndex) {

			case COL_AGENT_LABEL_INT:
				result = ac.getComparableName().trim();
			break;
	
			case COL_OS_INT:
				result = ac.getOSNameOnly();
			break;
	
			case COL_MAINTENANCED_INT:
				// Only cards under maintenance get a value: one non-ASCII character built from a
				// code point, which update then draws orange and bold.
				if (ac.getAgentOutage()) {
					result = new String(Character.toChars(Integer.parseInt("1F6C7", 16)));
				}
			break;
	
			case COL_AGENT_VERSION_INT:
				result = Repository.getInstance().getAgentVersion(ac.getID());
			break;
	
			case COL_IP_INT:
				result = ac.getAgentIP();
			break;
	
			case COL_PORT_INT:
				result = new StringBuilder().append(ac.getAgentPort()).toString();
			break;
	
			case COL_TRANSPORT_INT:
				result = AgentOverviewTableProvider.getTransport(ac);
			break;
	
			case COL_HOST_INT:
				result = ac.getAgentHost();
			break;
	
			case COL_LAST_MSG_INT:
				result = getLastMessage(ac);
			break;
			case COL_SERVER_INT:
				// referring to BOOM Server
				result = ac.getRelatedServer();
			break;
			case COL_AGENT_ID_INT:
				result = ac.getAgentID();
			break;
	
		}
		// Accessors may return null, so every column yields a non-null string for setText and
		// compareToIgnoreCase.
		if (result == null) {
			result = "";
		}
		return result;
	}

	/**
	 * Gets content icon from columnIndex
	 * 
	 * @param columnIndex
	 * @param ac
	 * @return
	 */
	public static Image getImage(final int columnIndex, final AgentCard ac) {

		// Columns without an icon, and enabled cards in the disabled column, return null so the
		// cell shows no image.
		Image image = null;

		switch (columnIndex) {

			case COL_STATUS_INT:
				image = AgentOverviewTableProvider.getStatusIcon(ac.getIconnameForAgent());
			break;
			case COL_OS_INT:
				image = AgentCard.getOSIcon(getOS(ac));
			break;
			case COL_DISABLED_INT:
				if (ac.isDisabled()) {
					image = BMUI.IMAGE_PC_DISABLED;
				}
			break;
	
			case COL_AGENT_MAXSeverity_INT:
				image = BMUI.getBox(BMUI.getMaxSeverityInt(ac));
			break;
		}
		return image;
	}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		return compare(e1, e2);
	}

	/**
	 * Compare different types (Strings):
	 */
	@Override
	public int compare(Object e1, Object e2) {
		int returnValue = 0;
		String p1Str = "";
		String p2Str = "";
		AgentCard ac1 = (AgentCard) e1;
		AgentCard ac2 = (AgentCard) e2;
		// When the index is -1 no branch runs and the cards compare equal.
		int colIndex = AgentOverviewTab.m_colIndices.get(this.column);

		if (colIndex > -1) {
			if (this.column.equals(COL_AGENT_LABEL) || this.column.equals(COL_IP) || this.column.equals(COL_AGENT_VERSION)) {
				// Compare names:
				p1Str = getText(colIndex, ac1);
				p2Str = getText(colIndex, ac2);
				returnValue = p1Str.compareToIgnoreCase(p2Str);
			} else if (this.column.equals(COL_PORT) || this.column.equals(COL_LAST_MSG)) {
				// Catch port/last indication values, the comparable name
				// might not contain numbers only:
				int p1Int = -1;
				int p2Int = -1;
				try {
					// try to remove all dots
					String s1 = getText(colIndex, ac1);
					s1 = s1.replaceAll("\\.", "");
					p1Int = Integer.valueOf(new StringBuilder().append(s1).toString());
				} catch (final NumberFormatException e) {
					p1Int = -1;
				}
				try {
					// try to remove all dots
					String s2 = getText(colIndex, ac2);
					s2 = s2.replaceAll("\\.", "");
					p2Int = Integer.valueOf(new StringBuilder().append(s2).toString());
				} catch (final NumberFormatException e) {
					p2Int = -1;
				}
				returnValue = Integer.compare(p1Int, p2Int);
			} else if (this.column.equals(COL_AGENT_MAXSeverity)) {
				// Each card ranks by the highest of its three event statuses.
				int r1 = Math.max(Math.max(ac1.getEvents().getStatusAV(), ac1.getEvents().getStatusKPI()),ac1.getEvents().getStatusOther());
				int r2 = Math.max(Math.max(ac2.getEvents().getStatusAV(), ac2.getEvents().getStatusKPI()),ac2.getEvents().getStatusOther());
				returnValue = Integer.compare(r1, r2);
			} else if (this.column.equals(COL_DISABLED)) {
				// Enabled cards (0) sort before disabled cards (1) in ascending order.
				int r1 = (ac1.isDisabled() ? 1 : 0);
				int r2 = (ac2.isDisabled() ? 1 : 0);
				returnValue = Integer.compare(r1, r2);
			} else {
				// Compare all other cols alphabetically:
				p1Str = getText(colIndex, ac1);
				p2Str = getText(colIndex, ac2);
				returnValue = p1Str.compareToIgnoreCase(p2Str);
				
				if (returnValue == 0) {
					// if content of current sort column was equal -> also compare the names:
					p1Str = getText(COL_AGENT_LABEL_INT, ac1);
					p2Str = getText(COL_AGENT_LABEL_INT, ac2);
					returnValue = p1Str.compareToIgnoreCase(p2Str);
				}
				
			}
		}
		// direction of sorting:
		if (this.dir == SWT.DOWN) {
			returnValue = returnValue * -1;
		}
		return returnValue;
	}

	@Override
	public void sort(final Viewer viewer, final Object[] elements) {
		// Arrays.sort on objects is stable, so cards that compare equal keep their order from the
		// elements array.
		Arrays.sort(elements, this);
	}

	@Override
	public boolean equals(Object a, Object b) {
		// Tree leaves count as equal when their names match, and hashCode uses the same name, so
		// the two stay consistent for the viewer's hash lookups.
		if (a instanceof GroupTreeObjectLast && b instanceof GroupTreeObjectLast) {
			return (a == null) ? b == null : ((GroupTreeObjectLast) a).getName().equals(((GroupTreeObjectLast) b).getName());
		}
		return (a == null) ? b == null : a.equals(b);
	}

	@Override
	public int hashCode(Object element) {
		if (element instanceof GroupTreeObjectLast) {
			return ((GroupTreeObjectLast) element).getName().hashCode();
		}
		return element.hashCode();
	}

}
