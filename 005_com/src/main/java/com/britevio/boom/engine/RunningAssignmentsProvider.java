/*
 * Supplies the repository's running deployments as table rows and renders them through the public
 * labelProvider field. That provider fills each cell from getColumnText and getColumnImage and
 * shows the file names as an HTML tooltip. Column 0 holds only an icon. Columns 1 to 7 hold the
 * file count, file list, state, direction, target, init time and expiry time.
 */
package com.britevio.boom.engine;

import com.britevio.shared.DeploymentStatus;
import com.britevio.shared.utils.GroupTreeObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

public class RunningAssignmentsProvider implements IStructuredContentProvider{

	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public RunningAssignmentsProvider() {
		super();
	}

	public Object[] getElements(Object inputElement) {
		
		return Repository.getInstance().getAllAssignments().getRunningDeployments().toArray();
	}

	public void dispose() { 
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
	
	
	public CellLabelProvider labelProvider = new CellLabelProvider(){

		public String getToolTipText(Object element) {
		        
				// File names are joined with single spaces inside a fixed pale-yellow HTML page;
				// other element types get the page with an empty body.
				StringBuffer htmlStr = new StringBuffer();
				htmlStr.append("<html>").
				append("<head><style type=\"text/css\">").
				append("body { margin-left:5px; margin-right:5px; margin-top:5px; margin-bottom:5px }").
				append("</style></head>").
				append("<body bgcolor='#FFFFE1'>" +
						"<font face='Arial' size='1' color='#000000'>");

				if (element instanceof DeploymentStatus){
					DeploymentStatus ds = (DeploymentStatus) element;
					for(String filename : ds.getFileNames()) {
						htmlStr.append(filename).append(" ");
					}
				}				
				
				
				htmlStr.append("</font></body></html>");
		        
				return htmlStr.toString();
		}

		public Point getToolTipShift(Object element) {
			return new Point(3, 3);
		}

		public int getToolTipDisplayDelayTime(Object element) {
			return 50;
		}

		public int getToolTipTimeDisplayed(Object element) {
			// 9999999 ms is roughly 2.8 hours.
			return 9999999;
		}	
		

		public void update(final ViewerCell cell) {

			DeploymentStatus asn = null;
     		int columnIndex = cell.getColumnIndex();

     		// Cells whose element is not a DeploymentStatus are left untouched.
     		if (cell.getElement() instanceof DeploymentStatus){
     			asn = (DeploymentStatus)cell.getElement();
                 
                 String result = getColumnText(asn, columnIndex);
                 Image image = getColumnImage(asn, columnIndex);
                 
                 cell.setText(result);
                 cell.setImage(image);
                 return;
     		}

		}
	};

	/**
	 * Only column 0 has an icon; any other column, or an unmatched type in column 0, yields null.
	 */
	public Image getColumnImage(DeploymentStatus asn, int columnIndex) {
		switch (columnIndex) {
		
		case 0:
			if(asn.getType().equals("UPKG") || asn.getType().equals("PKG")) {
				return BMUI.IMAGE_PKG;
			} else if(asn.getType().equals("UNDEPLOY_POLICES") || asn.getType().equals("POLICY")) {
				// Files ending in mon.xml count as mon and all others as msg. For example,
				// [a.mon.xml, b.xml] gives 1 and 1, so it gets IMAGE_NAG, as does an empty list.
				int monCount = 0;
				int msgCount = 0;
				List<String> files = asn.getFileNames();
				for(int i = 0; i < files.size(); i++) {
					String f = files.get(i);
					if(f.endsWith("mon.xml")) {
						monCount++;
					} else {
						msgCount++;
					}
				}
				if(msgCount > 0 && monCount == 0) {
					return BMUI.IMAGE_MSG;
				} else if(monCount > 0 && msgCount == 0) {
					return BMUI.IMAGE_MON;
				} else {
					return BMUI.IMAGE_NAG;
				}
			} else if(asn.getType().equals("JAR")) {
				return BMUI.IMAGE_PC;
			}
		}
		 
		return null;
	}

	public String getColumnText(DeploymentStatus asn, int columnIndex) {
		
		switch (columnIndex) {
		case 0:
			return "";
		case 1:
			return "" + asn.getFileNames().size();
		case 2:
			return asn.getFileNames().toString();
		case 3:
			return GAssignments.getDeploymentState(asn.getState());
		case 4:
			// Types beginning with U, such as UPKG and UNDEPLOY_POLICES, read as Undeploy.
			return asn.getType().startsWith("U") ? "Undeploy" : "Deploy";
		case 5:
		    // A 32-character target is looked up as an OID in the agent tree and shown as that
		    // group's path, or raw if not found. Any other target shows its agent card's text
		    // without the disabled prefix, falling back to the raw ID.
		    String oid = asn.getAcid();
		    if(oid != null && oid.length() == 32) {
		        GroupTreeObject nodeGroup = Repository.getInstance().getAgentTree().findByOID(oid);
		        if(nodeGroup != null) {
		            oid = nodeGroup.getPath();
		        }
		        return oid;
		    } else {
		        String str = asn.getAcid();
		        
    		    AgentCard ac = Repository.getInstance().getAgentCard(asn.getAcid());
    		    if(ac != null) {
    		        str = ac.toString().replace(AgentCard.DISABLED_PREFIX, "");
    		    }
    		    
    			return str;
		    }
		case 6:
			return this.sdf.format(new Date(asn.getInitTime()));
		case 7:
			return this.sdf.format(new Date(asn.getExpireTime()));
		}
		
		// Columns past 7 have no text.
		return null;
	}

}
