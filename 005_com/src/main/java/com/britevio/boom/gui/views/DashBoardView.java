/*
 * Builds an SWT dashboard that lays out message groups as columns and applications as rows, with a
 * box image for each group, application and group/application crossing, chosen by the highest
 * severity index that has messages. refresh disposes the current content and calls dataLoaded,
 * which reads the event summary from Repository and builds one header grid inside a
 * ScrolledComposite. dataLoaded hands the group column heads to createGroupComposite and each
 * application row to createApplComposite. The view registers with the event provider as
 * refreshable, and double-clicks on boxes open MessagesView filtered by the group, application and
 * severity stored on the widget. The pack button flips m_pack and schedules a rebuild so that
 * every size hint is recomputed.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.gui.dialogs.IRefreshable;
import com.britevio.boom.gui.utils.BLabel;
import com.britevio.boom.gui.utils.BLabel2;
import com.britevio.log.RTLogger;
import com.britevio.shared.Severity;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.HashMapArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.part.ViewPart;

/**
 * This class is the dashboard.
 * Thie class refreshes all the boxes which represent the application groups/apps. 
 */
public class DashBoardView extends ViewPart implements MouseListener, IRefreshable,SelectionListener{
	
	/**
	 * Keys for widget setData; mouseDoubleClick reads back the severity, application and group
	 * entries to build its filter.
	 */
	private static final String CNT="CNT";
	private static final String SEV="SEV";
	private static final String APP="APP";
	private static final String GRP="GRP";
	
	
	/** The id of this view **/
	public static final String ID="com.britevio.boom.gui.views.dashboardview";
	
	/**
	 * Set by the constructor, so getInstance returns the most recently created view.
	 */
	private static DashBoardView m_instance=null;
	
	/** The parent composite **/
	private Composite m_parent=null;
	
	/**
	 * Created anew by every dataLoaded call; isVisible reads it, so it is null until the first
	 * rebuild.
	 */
	private ScrolledComposite m_sc=null;
	
	/**
	 * Sorted group names in column order; createApplComposite walks the same list so that crossing
	 * cells line up under the group columns.
	 */
	private List<String> m_groups=null;
	private List<String> m_applications=null;
	
	/**
	 * Compact mode flag toggled by the pack button; every create method reads it to choose
	 * narrower width hints, so a change only shows after a rebuild.
	 */
	private boolean m_pack=false;
	
	private Label m_corner;
	
	/**
	 * Stored as the button's data so that widgetSelected can recognise the pack button.
	 */
	private static String PACK_BUTTON="PACK_BUTTON";
	
	/**
	 * Button captions, padded so both strings have the same length of seven characters.
	 */
	private static String PACK="  pack ";
	private static String UNPACK=" unpack";
	
	/**
	 * Returns the dashboard instance
	 * @return the dashboard instance
	 */
	public static DashBoardView getInstance(){
		return m_instance;
	}
	
	/**
	 * C'tor
	 */
	public DashBoardView() {
	
		// Publishes this view for getInstance as soon as it is constructed.
		m_instance=this;
	}
	
	/**
	 * Creates the part control for this view
	 */
	@Override
	public void createPartControl(Composite parent) {
		
		// the view is closed again if the dashboard rights are insufficient
		if(Repository.getInstance().getRights(UserRight.RIGHT_INDICATION)<=UserRight.DISABLED){
			
			// Two columns: the warning label and the Close button.
			parent.setLayout(new GridLayout(2,false));
			
			Label l=new Label(parent, SWT.NONE);
			l.setText(" Insufficient rights.");
			l.setForeground(BMUI.color_critical);
			Button close=new Button(parent, SWT.PUSH);
			close.setText("Close");
			close.addSelectionListener(new SelectionListener(){
				public void widgetDefaultSelected(SelectionEvent e) {}
				@Override
				public void widgetSelected(SelectionEvent e) {
					  getSite().getPage().hideView(getSite().getPage().findView(DashBoardView.ID));
				
				}});
			
			// Besides the manual Close button, a scheduled UI job hides the view, so the hiding
			// happens after createPartControl has returned.
			UIJob uiJob=new UIJob("Close View"+DashBoardView.ID){
				
				@Override
				public IStatus runInUIThread(IProgressMonitor monitor) {
					  getSite().getPage().hideView(getSite().getPage().findView(DashBoardView.ID));
					  return Status.OK_STATUS;	
				}
			};
			Repository.getUIJobManager().schedule(uiJob);
			// Returns with m_parent still null, so refresh throws for this view and
			// stopDashboard's failure is swallowed.
			return;
		}
		
		// The dashboard content is not built here; it appears on the first refresh call.
		m_parent=new Composite(parent, SWT.NONE);
		m_parent.setLayout(new FillLayout(SWT.VERTICAL));
		Repository.getEventProvider().registerRefreshable(this, false);
		
		

	}

	/**
	 * Refreshes the dashboard and
	 * registers as refreshable for dashboard update
	 */
	public void startDashBoard(){
		// Rebuilds before registering, so the first content does not wait for an event.
		refresh();
		Repository.getEventProvider().registerRefreshable(this, false);
	
	}
	
	/**
	 * Stops being refreshable and disposes the dashboard content
	 */
	public void stopDashboard(){
		// Unregisters first so that no refresh rebuilds content while it is being disposed.
		Repository.getEventProvider().unregisterRefreshable(this, false);
		// Any failure, such as m_parent being null after the insufficient-rights path, is ignored.
		try{
			Control[] children=m_parent.getChildren();
			for(int i=0; i<children.length;i++){
				children[i].dispose();
			}
		} catch (Exception ex){}
	}
	
	/**
	 * Returns true if this view is visible.
	 * @return true if this view is visible, false instead
	 */
	public boolean isVisible(){
		// Depends on m_sc from the latest dataLoaded call.
		return !m_sc.isDisposed();
	}
	
	/**
	 * Refreshes the dashboard
	 */
	@Override
	public void refresh() {
		
		
		// Without a created, undisposed parent (for example after the insufficient-rights path)
		// refresh throws. Any error during the rebuild is logged.
		if ((m_parent != null)&&(!m_parent.isDisposed())){
			try{
				// A hidden parent keeps its old content; the rebuild is skipped until a refresh
				// arrives while the parent is visible.
				if((m_parent==null)||(!m_parent.isVisible())){
					return;
				}
				Control[] children=m_parent.getChildren();
				// Only rebuilds that replace existing content are timed and logged at level 5; the
				// first build is not.
				if(children.length!=0){
					for(int i=0; i<children.length;i++){
						children[i].dispose();
					}
					long start=System.currentTimeMillis();
					dataLoaded();
					RTLogger.print(5,"Dashboard refresh takes: "+(System.currentTimeMillis()-start)+"ms");
				} else {
				dataLoaded();				
				}
				// Lays out the newly created scrolled composite inside the FillLayout parent.
				m_parent.layout();
				} catch (Throwable th){
					RTLogger.print(5,"Dashboard refresh failed: "+th);
				}
		}else throw new SWTException(39); 
	}
	
	
	/**
	 * Creates the dashboard from data stored in EventSummary.
	 */
	public void dataLoaded(){
		// Each group maps to a list of severity counts; the create methods read indexes 1 to 5 and
		// the check below skips index 0.
		HashMapArray<String, Integer> msggrps=Repository.getEventsSummary().getMsgGrps();
		// remove all groups without messages (the first entry is not counted)
		for(Iterator<String> itk=msggrps.keySet().iterator();itk.hasNext();){
			String key=itk.next();
			Iterator<Integer> itv=msggrps.iterator(key);
			boolean notempty=false;
			if(itv.hasNext()){
				itv.next();
				while(itv.hasNext()){
					if(itv.next()>0){
						notempty=true;
						break;
					}
				}
			}
			if(!notempty){
				itk.remove();
			}
		}
		m_sc = new ScrolledComposite(m_parent, SWT.V_SCROLL| SWT.H_SCROLL);
		m_sc.setExpandHorizontal(true);
		m_sc.setExpandVertical(true);
		
		Composite header=new Composite(m_sc,SWT.BORDER);
		header.setBackground(BMUI.color_white);
		// One column for the corner cell, one per remaining group and one for the application
		// filler column, so three groups give five columns.
		GridLayout gl=new GridLayout(msggrps.size()+2,false);
		gl.marginHeight=1;
		gl.marginWidth=1;
		gl.horizontalSpacing=1;
		gl.verticalSpacing=1;
		header.setLayout(gl);
		header.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		
		// add the first cell which contains corner label
		Composite cornerComp=new Composite(header, SWT.NONE);
		gl=new GridLayout(1,false);
		gl.marginHeight=0;
		gl.marginWidth=5;
		cornerComp.setLayout(gl);
		cornerComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		
		m_corner=new Label(cornerComp, SWT.NONE);
		m_corner.setImage(BMUI.IMAGE_APPGRP_PACK);
		GridData cornerGD=new GridData(SWT.CENTER, SWT.CENTER, true, true);
		m_corner.setLayoutData(cornerGD);
		m_corner.setToolTipText("Double-click here to pack/unpack the view");
		
		
		// The pack button is rebuilt on every refresh, so its caption and tooltip follow the
		// current m_pack value.
		Button btn=new Button(cornerComp, SWT.PUSH);
		btn.setData(PACK_BUTTON);
		btn.setBackground(BMUI.color_white);
		btn.setText(m_pack? UNPACK : PACK);
		btn.setAlignment(SWT.CENTER);
		btn.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, true, true));
		btn.setToolTipText(m_pack ? "Click here to UNPACK the view!" : "Click here to PACK the view!");
		btn.addSelectionListener(this);
		
		// Sorting sets the alphabetical column order that createApplComposite reuses for the
		// crossing cells.
		m_groups=new ArrayList<String>(msggrps.keySet());
		Collections.sort(m_groups);
		
		for(Iterator<String> it=m_groups.iterator(); it.hasNext();){
			String name=it.next();
			createGroupComposite(header, msggrps, name);
		}
		
		HashMapArray<String, Integer> appls=Repository.getEventsSummary().getApplications();
		
		// add the final column which includes the application boxes
		Composite emptyComp=new Composite(header,SWT.NONE);
		emptyComp.setBackground(BMUI.color_white);
		gl=new GridLayout(1,false);
		gl.marginWidth=0;
		gl.marginHeight=0;
		emptyComp.setLayout(gl);
		GridData gd=new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		gd.verticalSpan=appls.size()+1;
		emptyComp.setLayoutData(gd);
		
		
		m_applications=new ArrayList<String>(appls.keySet());
		Collections.sort(m_applications);
		
		// Each application adds its box and then its crossing cells directly to the header grid,
		// forming one row per application.
		for(Iterator<String> itAppl=m_applications.iterator(); itAppl.hasNext();){
			String name=itAppl.next();
			createApplComposite(m_groups , header,appls.getArray(name),name);
		}
			
		m_sc.setContent(header);
		// The minimum size of the whole grid makes the ScrolledComposite show scrollbars when the
		// view is smaller.
		m_sc.setMinSize(header.computeSize(SWT.DEFAULT, SWT.DEFAULT,true));
		
	
	}
	
	/**
	 * Builds one application row: a name box and a severity bar inside a bordered composite,
	 * followed by one cell per group in msggrps placed directly in the header grid.
	 */
	private void createApplComposite(List<String> msggrps,Composite header, List<Integer> severities, String name){
		Composite application=new Composite(header, SWT.BORDER);
		GridLayout groupLayout=new GridLayout(2,false);
		groupLayout.marginHeight=1;
		groupLayout.marginWidth=1;
		groupLayout.horizontalSpacing=1;
		groupLayout.verticalSpacing=1;
		
		application.setLayout(groupLayout);
		GridData groupGD=new GridData();
		groupGD.horizontalAlignment=SWT.FILL;
		groupGD.verticalAlignment=SWT.FILL;
		application.setLayoutData(groupGD);
	
		BLabel l=new BLabel(application, SWT.NONE);
		l.setVertical(false);
		l.setText(name);
		l.setData(name);
		l.setToolTipText(name);
		l.setData(APP,name);
		l.setPacked(m_pack);
					
		l.addMouseListener(this);
		
		GridData ggd1=new GridData();
		ggd1.minimumWidth=16;
		if(m_pack) {ggd1.horizontalIndent=0; ggd1.widthHint=80;}
		ggd1.horizontalSpan=2;
		ggd1.horizontalAlignment=SWT.LEFT;
		l.setLayoutData(ggd1);
		
		List<Integer> arr=severities;
		// Missing application data becomes six zeros, so the reads at indexes 1 to 5 below stay in
		// range.
		if(arr==null){
			arr=new ArrayList<Integer>();
		    arr.add(0);
		    arr.add(0);
		    arr.add(0);
		    arr.add(0);
		    arr.add(0);
		    arr.add(0);
		}
				
		BLabel2 l2=new BLabel2(application, SWT.BORDER);
		l2.setSeverities(arr);
		l2.setApplication(name);
		l2.setVertical(false);
		l2.setPacked(m_pack);
		// Indexes 1 to 5 map to normal, warning, minor, major and critical.
		String tooltip="normal: "+arr.get(1)
		+"\nwarning: "+arr.get(2)
		+"\nminor: "+arr.get(3)
		+"\nmajor: "+arr.get(4)
		+"\ncritical: "+arr.get(5);
		l2.setToolTipText(tooltip);			
		l2.addMouseListener(this);
	
		GridData gdL2=new GridData(SWT.FILL, SWT.TOP, true, false);
		// mouseDoubleClick divides widthHint by five to find the clicked segment, so this hint
		// also sets the segment width: 80 gives 16 pixels per severity when packed, 160 gives 32
		// otherwise.
		if(m_pack){gdL2.horizontalIndent=0; gdL2.minimumWidth=80; gdL2.widthHint=80;} else {
			gdL2.minimumWidth=80;
			gdL2.widthHint=160;
		}
		gdL2.horizontalSpan=2;
		gdL2.horizontalAlignment=SWT.LEFT;
		l2.setLayoutData(gdL2);
	
		// max ends as the highest index with a non-zero count, and totalMsgs sums those indexes
		// rather than counts, serving only as a zero test; for [0,4,0,2,0,0] max is 3 and
		// totalMsgs is 4, and with no messages max stays 1.
		int max=1;
		int totalMsgs=0;
	
		for(int j=1;j<=5;j++){
			Integer count=arr.get(j);
			if(count==null)count=0;
			if (count!=0) { max=j; totalMsgs+=max;}
		}
		
		l.setImage(BMUI.getBox(max));
		
		// An application without messages is disposed before any crossing cells are added, so it
		// adds nothing to the header rows.
		if(totalMsgs==0){
			application.dispose();
			return;
		}
		
		// add the matricial representation of the application
		HashMapArray<String, Integer> GandA=Repository.getEventsSummary().getGRPandAPP();
		Control last=null;
		
	
		for(int i=0; i< msggrps.size();i++){
			String grp=msggrps.get(i);
			List<Integer> sevsCross=GandA.getArray(grp+'\u25ba'+name);
			
			if( sevsCross!=null){
				
				Label iconCross=new Label(header, SWT.NONE);
					
				// A real cell ends any run of empty cells, so the next empty one starts a new
				// placeholder.
				last=null;
					
				int maxSevCross=0;
					
				// Highest index with a positive count; 0 when none is positive, in which case the
				// icon is hidden but still holds its column.
				for(int j=1;j<sevsCross.size();j++){
					if(sevsCross.get(j)>0){
						maxSevCross=Math.max(maxSevCross, j);
					}
				}
					
				iconCross.setImage(BMUI.getBox(maxSevCross));
				GridData ggd=new GridData();
				ggd.verticalAlignment=SWT.FILL;
				ggd.horizontalAlignment=SWT.FILL;
				iconCross.setLayoutData(ggd);
				iconCross.setAlignment(SWT.CENTER);
				iconCross.setData(APP, name);
				iconCross.setData(GRP, grp);
				iconCross.setData(SEV, maxSevCross);
				iconCross.setData(CNT, 0);
				iconCross.addMouseListener(this);	
				iconCross.setToolTipText("Group: "+grp+" App: "+name);
					
					
				if(maxSevCross==0){
					iconCross.setVisible(false);
				}
				
			}else {
				
				// consecutive empty cells share one invisible placeholder label
				if(last==null){
					Label b=new Label(header, SWT.NONE);
					b.setVisible(false);		
					GridData gGD=new GridData();
					gGD.widthHint=0;
					gGD.minimumHeight=0;
					gGD.minimumWidth=0;
					gGD.heightHint=0;
					gGD.verticalIndent=0;
					gGD.horizontalIndent=0;
					gGD.verticalSpan=1;
					gGD.horizontalSpan=1;
					b.setLayoutData(gGD);
					b.setEnabled(false);
					last=b;
				} else {
					// With groups A, B, C and D and data only for A and D, B creates the
					// placeholder and C widens it to span two columns, keeping D under its own
					// group.
					GridData gd=(GridData)last.getLayoutData();
					gd.horizontalSpan++;
				}
			}
		}	
		
	}
	
	/**
	 * Builds one group column head: a vertical name label and a vertical severity bar with a fixed
	 * height hint of 76, which mouseDoubleClick splits into five segments of 15 pixels.
	 */
	private void createGroupComposite(Composite parent,HashMapArray<String, Integer> mapArray, String name){
		Composite group=new Composite(parent, SWT.BORDER);
		GridLayout groupLayout=new GridLayout(1,false);
		groupLayout.marginHeight=1;
		groupLayout.marginWidth=1;
		groupLayout.horizontalSpacing=1;
		groupLayout.verticalSpacing=1;
		
		group.setLayout(groupLayout);
		GridData groupGD=new GridData();
		groupGD.horizontalAlignment=SWT.FILL;
		
		if(m_pack){
			groupGD.minimumWidth=22;
			groupGD.widthHint=22;
		} else groupGD.minimumWidth=40;
		
		group.setLayoutData(groupGD);
		
		BLabel l=new BLabel(group, SWT.NONE);
		l.setText("\n"+name);
		l.setData(name);
		l.setToolTipText(name);
		l.setData(GRP,name);
		l.setVertical(true);
		l.setPacked(m_pack);
							
		l.addMouseListener(this);
			
		GridData ggd1=new GridData();
		if(m_pack){
			ggd1.widthHint=18;
			l.setAlignment(SWT.LEFT);
		} else {
			ggd1.minimumWidth=18;
			l.setAlignment(SWT.CENTER);
		}
		ggd1.horizontalAlignment=SWT.FILL;
		ggd1.heightHint=32;
		ggd1.grabExcessHorizontalSpace=true;
		l.setLayoutData(ggd1);
		
		List<Integer> arr=mapArray.getArray(name);
		int max=1;
		int totalMsgs=0;
		// Missing group data becomes six zeros, so the reads at indexes 1 to 5 stay in range.
		if(arr==null){
			arr=new ArrayList<Integer>();
			arr.add(0);
			arr.add(0);
			arr.add(0);
			arr.add(0);
			arr.add(0);
			arr.add(0);
		}
		
		BLabel2 l2=new BLabel2(group, SWT.BORDER);
		l2.setSeverities(arr);
		l2.setGroup(name);	
		String tooltip="normal: "+arr.get(1)
		+"\nwarning: "+arr.get(2)
		+"\nminor: "+arr.get(3)
		+"\nmajor: "+arr.get(4)
		+"\ncritical: "+arr.get(5);
		l2.setToolTipText(tooltip);
		l2.setVertical(true);
		l2.setPacked(m_pack);
		
		l2.addMouseListener(this);
		
		GridData gdL2=new GridData(SWT.FILL, SWT.FILL, true, false);
		gdL2.widthHint=18;
		gdL2.minimumWidth=18;
			
		if(m_pack){
			l2.setAlignment(SWT.LEFT);
		} else l2.setAlignment(SWT.CENTER);
		
		
		gdL2.heightHint=76;
		l2.setLayoutData(gdL2);
		
		
		// Same scan as for applications: max is the highest non-zero index and totalMsgs is zero
		// only when indexes 1 to 5 are all zero.
		for(int j=1;j<=5;j++){
			Integer count=arr.get(j);
			if(count==null)count=0;
			if (count!=0) { max=j;totalMsgs+=max;}
		}
		
		l.setImage(BMUI.getBox(max));
		
		// A group without messages at indexes 1 to 5 loses its children and is hidden with zeroed
		// size hints.
		if(totalMsgs==0){
			Control[] ctrls=group.getChildren();
			for(int i=0; i<ctrls.length;i++){
				try{ctrls[i].dispose();} catch (Throwable e){}
			}
			GridData gGD=new GridData();
			gGD.widthHint=0;
			gGD.minimumHeight=0;
			gGD.minimumWidth=0;
			gGD.heightHint=0;
			gGD.verticalIndent=0;
			gGD.horizontalIndent=0;
			gGD.verticalSpan=0;
			gGD.horizontalSpan=0;
			group.setLayoutData(gGD);
			group.setVisible(false);
			return;
		}
	}
	
	/**
	 * Sets the focus on this view
	 */
	@Override
	public void setFocus() {}

	/**
	 * Called when this view is cloed
	 */
	public void dispose(){
		// Unregisters and disposes the content when the view is closed.
		stopDashboard();
	}
	
	@Override
	public void mouseDoubleClick(MouseEvent e) {
	
					// Crossing icons carry group, application and severity; name labels carry only
					// a group or an application, so their severity defaults to -1.
					if(e.getSource() instanceof Label){
						Label l=(Label)e.getSource();
						
						String group=(String)l.getData(GRP);
						String appl=(String)l.getData(APP);
						Integer sev=(Integer)l.getData(SEV);
						if(sev==null) sev=-1;
						StringBuffer sb=new StringBuffer();
						
						if(group!=null){
							sb.append("Group:"+group).append(" ");
						}
						if(appl!=null){
							sb.append("Application:"+appl).append(" ");
						}
						MessagesView.showMessages(sb.toString(), null, appl, group, null, sev,null,0, 0);
					} else if (e.getSource() instanceof BLabel){
						// Same filter building for BLabel name boxes, whose SEV entry is not set
						// in this class, so they pass -1 as well.
						BLabel l=(BLabel)e.getSource();
						String group=(String)l.getData(GRP);
						String appl=(String)l.getData(APP);
						Integer sev=(Integer)l.getData(SEV);
						if(sev==null) sev=-1;
						StringBuffer sb=new StringBuffer();
						
						if(group!=null){
							sb.append("Group:"+group).append(" ");
						}
						if(appl!=null){
							sb.append("Application:"+appl).append(" ");
						}
						
						MessagesView.showMessages(sb.toString(), null, appl, group, null, sev,null,0, 0);
											
					}else if (e.getSource() instanceof BLabel2){
					
						BLabel2 l= (BLabel2) e.getSource();
						List<Integer> severities=l.getSeverities();
						String group=l.getGroup();
						String appl=l.getAppliaction();
						int total=0;
						int single=0;
						int clickPos=0;
						// Vertical bars are split along heightHint using the y coordinate,
						// horizontal bars along widthHint using x.
						if(l.isVertical()){
							total=((GridData)l.getLayoutData()).heightHint;
							single=total/5;
							clickPos=e.y;
						} else {
							total=((GridData)l.getLayoutData()).widthHint;
							single=total/5;
							clickPos=e.x;
						}
					
						// find the severity segment that was clicked
						for(int i=0; i<5; i++){
								// Segment i covers pixels strictly between i*single+1 and
								// i*single+single; with single 32, a click at x=50 lands in i=1
								// (33 to 64) and selects severity 2, while a click on a boundary
								// such as x=32 or x=33 matches no segment.
								int start=i*single+1;
								int end=start-1+single;
						
								if ((start<clickPos)&&(clickPos<end)){
									
									int count=severities.get(i+1);
									// A segment with no messages opens nothing.
									if(count==0) return;
									Integer sev=i+1;
									StringBuffer sb=new StringBuffer();
									
									if(group!=null){
										sb.append("Group:"+group).append(" ");
									}
									if(appl!=null){
										sb.append("Application:"+appl).append(" ");
									}
									String severity=null;
									// Severity 2 is titled together with severity 1, while the
									// filter passed on is still 2.
									if(sev==2){
										severity=Severity.getSeverity(1)+"|"+Severity.getSeverity(2);
									} else severity=Severity.getSeverity(sev);
									sb.append("("+severity+")").append(" ");
									MessagesView.showMessages(sb.toString(), null, appl, group, null, sev,null,0, 0);
									return;
									
								}
						}
					}
	}

	/**
	 * Only double-clicks and button selection are handled; single presses and default selection do
	 * nothing.
	 */
	public void mouseDown(MouseEvent e) {}
	public void mouseUp(MouseEvent e) {}
	public void widgetDefaultSelected(SelectionEvent e) { }
	
	@Override
	public void widgetSelected(SelectionEvent e) {
		
			// The pack button is the only widget that registers this listener, and it carries
			// PACK_BUTTON as its data.
			if(e.getSource() instanceof Button){
				Button b=(Button)e.getSource();
				String name=(String)b.getData();
				if(name.equals(PACK_BUTTON)){
					m_pack=!m_pack;
				
					// refresh disposes this very button, so the rebuild runs in a scheduled UI job
					// instead of inside its selection handler.
					UIJob job=new UIJob("RefreshDabo"){
						
						@Override
						public IStatus runInUIThread(IProgressMonitor monitor) {
							refresh();
							return Status.OK_STATUS;
						}
						
					};
					Repository.getUIJobManager().schedule(job);
				}
			}
	
	}

}
