/*
 * Shows a GCube as a graph in a CTabFolder tab, next to a zoom panel with a vertical slider, a
 * percentage text box and a reset button. The constructor creates the panel widgets and then calls
 * createGraph. On first use createGraph configures those widgets, builds the graph with a
 * BTreeLayout2 layout and registers the tab as its selection, mouse and key listener; later calls
 * only clear and re-lay the same graph. Slider positions run opposite to the zoom percent
 * (position p means 300 - p percent), and setZoom, zoomIn and zoomOut move the root layer scale by
 * the change since m_previousZoom. Double-clicks and the context menu open message views for a
 * node.
 */
package com.britevio.boom.gui.graph;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.EventFilterGroup;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServiceDashBoard;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.views.MessagesView;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;
import com.britevio.shared.ext.IServiceStatus;
import com.britevio.shared.space.GCube;
import com.britevio.shared.space.Node;

import java.util.Iterator;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Text;
import org.eclipse.zest.core.widgets.GraphConnection;
import org.eclipse.zest.layouts.LayoutAlgorithm;

public class ServiceTab extends CTabItem implements SelectionListener, ISelectionProvider, MouseListener, KeyListener {
	protected GUIDisplayElements m_gui = null;
	protected Graph m_graph;
	protected GCube m_gcube;
	protected Composite comp;
	CTabFolder m_parent = null;
	/**
	 * Preferred graph size last applied by ZoomAction, which writes both fields; 800 by 400 until
	 * then.
	 */
	public int m_width = 800;
	public int m_height = 400;
	/**
	 * Holds the tab itself so code inside the anonymous menu listener, where this is the listener,
	 * can pass the tab to MapShowTopAction.
	 */
	public ServiceTab m_instance = null;
	public Scale zoomSlider = null;
	public Group toolsGroup = null;
	Text zoomText = null;

	private Button resetZoom = null;

	/**
	 * Each ServiceTab keeps its own last applied zoom percentage. setZoom
	 * compares against it to choose between zoomIn and zoomOut.
	 */
	private double m_previousZoom = 100;

	/**
	 * The group, slider and text box must exist before createGraph, which sets their layout and
	 * listeners; the new tab is also selected in its folder at once.
	 */
	public ServiceTab(CTabFolder parent, int style, GCube gCube) {
		this(parent, style);
		m_instance = this;
		m_parent = parent;
		m_gcube = gCube;

		comp = new Composite(parent, SWT.BORDER);
		GridLayout layout = new GridLayout(2, false);
		comp.setLayout(layout);

		setText(" Status ");
		setControl(comp);
		parent.setSelection(this);
		toolsGroup = new Group(comp, SWT.SHADOW_ETCHED_IN);
		zoomSlider = new Scale(toolsGroup, SWT.VERTICAL);
		this.zoomText = new Text(toolsGroup, SWT.BORDER);

		createGraph();
	}

	protected ServiceTab(CTabFolder parent, int style) {
		super(parent, style);
	}

	public Graph getGraph() {
		return m_graph;
	}

	public GCube getCube() {
		return m_gcube;
	}

	/**
	 * The first call (m_graph null) configures the zoom panel, creates the graph, uses new
	 * GCube(false) when no cube was given, and hooks the listeners and context menu. Later calls
	 * keep the widgets and listeners, and only hide the graph, clean it and install a fresh
	 * BTreeLayout2 on the current cube. In both cases GraphUtils.initGraph fills the graph from
	 * the cube while it is hidden, and it is shown at the end.
	 */
	public void createGraph() {
		if (m_graph == null) {	
			//Setting up the layout for the zoom-tool 
			//Giving the toolsGroup some attributes- title, layout
			GridData gridData = new GridData(32, SWT.FILL, false, false);
			gridData.horizontalSpan = 0;
			gridData.horizontalIndent = 0;
			gridData.horizontalSpan = 0;
			toolsGroup.setLayoutData(gridData);
			toolsGroup.setLayout(new GridLayout(1, false));
			toolsGroup.setLocation(0, 0);
			toolsGroup.setText("Zoom");
			
			//Setting up the slider
			//Giving him boundaries from 0-300%
			//Setting the slider to its default at 200%
			this.zoomSlider.setMaximum(300);
			// Position 200 corresponds to 100% because setZoom maps position p to 300 - p percent;
			// the minimum is left at the Scale default of 0.
			this.zoomSlider.setSelection(200);
			this.zoomSlider.setIncrement(5);
			this.zoomSlider.setPageIncrement(5);
			
			this.zoomSlider.setBounds(toolsGroup.getClientArea().x + 10, 30, 40, 500);
			
			this.zoomSlider.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
			
			//Setting theboundaries of the text box
			GridData textGD = new GridData(SWT.BEGINNING, GridData.CENTER, true, false);
			
			textGD.minimumWidth = 40;
			this.zoomText.setLayoutData(textGD);
			
			//Sets the Zoom field to it's default at 100%
			this.zoomText.setText("100%");
			
			//sets the limit to 4 characters, ensuring that only 3 digits
			//can be entered in the text box- e.g. 100%
			this.zoomText.setTextLimit(4);
			// Rejects any insertion that contains a character other than a digit or '%'. Deletions
			// arrive with empty text and pass. Where the '%' sits is not checked here, which is
			// why the Enter handler strips it before parsing.
			this.zoomText.addVerifyListener(new VerifyListener() {
				public void verifyText(VerifyEvent e) {
					String string = e.text;
					char[] chars = new char[string.length()];
					string.getChars(0, chars.length, chars, 0);
					for (int i = 0; i < chars.length; i++) {
						if (('0' > chars[i] || chars[i] > '9') && chars[i] != '%') {
							e.doit = false;
							return;
						}
					}
				}
			});
			
			//Setting the listeners
			this.zoomText.addListener(SWT.DefaultSelection, new Listener() {

				
				@Override
				public void handleEvent(Event event) {
					String percentage = zoomText.getText();
					StringBuilder sb = new StringBuilder(percentage);
					
					// Removes '%' characters before parsing, so "150%" and "150" both yield 150.
					if(percentage.contains("%")){
						for(int i = 0; i < sb.length(); i++){
							if(sb.charAt(i) == '%'){
								sb.deleteCharAt(i);
							}
						}
						percentage = sb.toString();
					}
					int value;
					try {
						value = Integer.parseInt(percentage);
					} catch (NumberFormatException nfe) {
						// no number left after removing '%': treat as out of range
						value = -1;
					}
					// The accepted range is 0 to 300 percent. Text that cannot be parsed arrives
					// here as -1 and gets the same warning, with no change to the zoom.
					if(value > 300 || value < 0){
						MessageBox messageBox = new MessageBox(toolsGroup.getShell(), SWT.ICON_WARNING);
						messageBox.setText("Warning");
						messageBox.setMessage("Zoom ranges from 0% to 300%");
						messageBox.open();
						
					}else{
						// Converts the percent back to a slider position: 150% gives |150 - 300| =
						// 150, and 50% gives 250. setZoom converts the position back to a percent,
						// so the text, slider and scale stay in step.
						value -=300;
						value = Math.abs(value);
						zoomSlider.setSelection(value);
						setZoom(value);
					}
				}
			});
		
			this.toolsGroup.pack();
			
			//enabling a listener to the slider
			//Everytime the selection value changes, it will run setZoom()
			this.zoomSlider.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Passes the raw slider position; setZoom does the inversion to a percent.
				setZoom(zoomSlider.getSelection());
				}	
			});
			
			//Settings the layout for the reset button
			this.resetZoom = new Button(toolsGroup, 524288);
			this.resetZoom.setText("Reset");
			this.resetZoom.addSelectionListener(new SelectionListener() {
				
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Position 200 is 100%, which setZoom handles by setting the scale to exactly
					// 1, discarding any drift from earlier relative steps.
					setZoom(200);
					zoomSlider.setSelection(200);
				}
				
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});
			
			GridData graphGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
			m_graph = new Graph(comp, SWT.NONE);
			m_graph.setLayoutData(graphGridData);
			m_graph.setVisible(false);
			m_graph.setConnectionStyle(4);

			if (m_gcube == null) {
				m_gcube = new GCube(false);
			}
			LayoutAlgorithm layout = new BTreeLayout2(m_gcube);
			m_graph.setLayoutAlgorithm(layout, true);
			m_graph.addSelectionListener(this);
			m_graph.addMouseListener(this);
			m_graph.addKeyListener(this);
			addContentMenu();
		} else {
			m_graph.setVisible(false);
			m_graph.clean();
			LayoutAlgorithm layout = new BTreeLayout2(m_gcube);
			m_graph.setLayoutAlgorithm(layout, true);
		}

		GraphUtils.initGraph(m_graph, m_gcube);

		m_graph.setVisible(true);
	}
	
	
	/**
	 * @param desiredZoom
	 * Sets the zoom according to the desiredZoom value (slider position)
	 * Calls up zoomIn or zoomOut depending on the previous zoom value
	 */
	private void setZoom(int desiredZoom){
		// The percent is |desiredZoom - 300|, so position 150 gives 150%. At exactly 100% the
		// scale is reset to 1. Otherwise the scale moves by the percent change since the last
		// call: going from 100% to 150% adds 0.5. An unchanged value goes to zoomOut with a zero
		// step and leaves the scale as it was. The text box is rewritten in every case.
		int currentValue = desiredZoom;
		currentValue -= 300;
		currentValue = Math.abs(currentValue);
		if(currentValue == 100){
			m_graph.getRootLayer().setScale(1);
			m_previousZoom = currentValue;
			
		}else if(m_previousZoom < currentValue){
			zoomIn(currentValue);
		}else{
			zoomOut(currentValue);	
		}
		this.zoomText.setText(Integer.toString(currentValue) + "%");
	}

	//Lowers the scale by the difference to the previous zoom value
	private void zoomOut(double currentValue){
		// Subtracts |current - previous| / 100 from the live root layer scale, so going from 150%
		// to 120% lowers it by 0.3. Because the step is relative, scale changes made elsewhere are
		// carried along. m_previousZoom stores the percent, not the scale.
		double temp = currentValue;
		currentValue = currentValue - m_previousZoom;
		double scale = m_graph.getRootLayer().getScale();
		currentValue = currentValue / 100;
		currentValue = Math.abs(currentValue);
		scale = scale - currentValue;
		m_previousZoom = temp;
		m_graph.getRootLayer().setScale(scale);
	}
	
	//Raises the scale by the difference to the previous zoom value
	private void zoomIn(double currentValue){
		// Same relative step as zoomOut but added: going from 100% to 250% raises the scale by
		// 1.5.
		double temp = currentValue;
		currentValue = currentValue - m_previousZoom;
		double scale = m_graph.getRootLayer().getScale();
		currentValue = currentValue / 100;
		currentValue = Math.abs(currentValue);
		scale = scale + currentValue;
		m_previousZoom = temp;
		m_graph.getRootLayer().setScale(scale);
	}
	
	public void addContentMenu() {		
		// setRemoveAllWhenShown empties the menu each time it opens, so it is rebuilt from the
		// current selection. Registering it with the NodeGroupsView site, with this tab as
		// selection provider, exposes the graph selection through getSelection.
		MenuManager menuMgr = new MenuManager("#PopupMenu");

		Menu menu = menuMgr.createContextMenu(m_graph);
		m_graph.setMenu(menu);
		NodeGroupsView.getInstance().getSite().registerContextMenu(menuMgr, this);

		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				try {
					// Refresh is added for any selection, including none.
					manager.add(new Separator());
					manager.add(new Action() {

						@Override
						public String getText() {
							return "Refresh";
						}

						@Override
						public ImageDescriptor getImageDescriptor() {
							return BMUI.IMAGE_DESCR_REFRESH;
						}

						@Override
						public void run() {
							recreateGraph();
						}
					});

					List selection = m_graph.getSelection();
					// Node actions appear only when exactly one item is selected and it is a
					// GraphNode; connections and multiple selections get just Refresh.
					if (selection.size() == 1) {
						Object sel = selection.get(0);
						if (sel instanceof GraphConnection) {
							// cannot do much on a connection
						} else if (sel instanceof GraphNode) {
							GraphNode node = (GraphNode) sel;

							//Displaying the indications\messages
							if (Repository.getInstance().getRights(UserRight.RIGHT_INDICATION) > UserRight.GUEST){
								manager.add(new ShowIndication(node));
							}
							
							manager.add(new MapShowTopAction(m_instance));
							manager.add(new MapSetTopAction(m_graph, node, m_gcube));
							manager.add(new MapSelectChildren(m_graph, node));

							manager.add(new Separator());

							manager.add(new MapRootCostAV(m_graph, node));
							manager.add(new MapRootCostKPI(m_graph, node));
							manager.add(new MapRootCostOther(m_graph, node));

							manager.add(new Separator());

							manager.add(new MapImpactAV(m_graph, node));
							manager.add(new MapImpactKPI(m_graph, node));
							manager.add(new MapImpactOther(m_graph, node));
						} else {
							// nothing
						}
					} else {
					}
				} catch (RuntimeException e) {
					// Errors are logged so the menu still opens with the entries added before the
					// failure.
					RTLogger.print(5, "Error creating context menu", e);
				}
			}
		});

	}

	/**
	 * Rebuilds the graph from the cube and then runs applyLayout on it; the context menu's Refresh
	 * entry calls this.
	 */
	public void recreateGraph() {
		createGraph();
		m_graph.applyLayout();
	}

	public void widgetDefaultSelected(SelectionEvent e) {

	}

	public void widgetSelected(SelectionEvent e) {
		if (e.widget instanceof Graph) {
			Graph g = (Graph) e.widget;
			List list = g.getSelection();
			Iterator it = list.iterator();

			Object obj = null;
			while (it.hasNext()) {
				obj = it.next();
				if (obj instanceof GraphNode) {
					GraphNode node = (GraphNode) obj;
				}
			}
		}
	}

	public void mouseDoubleClick(MouseEvent e) {
		// The mouse point is converted with translateToRelative before the hit test, so the lookup
		// accounts for the root layer's zoom scale.
		Object obj = e.getSource();
		if (obj instanceof Graph) {
			Graph gr = (Graph) obj;
			Point mousePoint = new Point(e.x, e.y);
			gr.getRootLayer().translateToRelative(mousePoint);
			IFigure fig = gr.getFigureAt(mousePoint.x, mousePoint.y);
			if (fig instanceof GraphLabel) {
				GraphLabel gl = (GraphLabel) fig;
				Node node = gl.getNode();
				if (node == null) {
					return;
				}
				// Checks run in order and only the first match opens a view: agent type, then a
				// ServiceDashBoard object, then the "efg" type, then any node reporting status.
				// ShowIndication uses the same order.
				if (node.getType().equals(BMUI.type_agt)) {
					AgentCard ac = Repository.getInstance().getAgentCard(node.getID());
					MessagesView.showMessagesForAgent(ac, ac.toString());
				} else if (node.getObject() instanceof ServiceDashBoard) {
					MessagesView.showMessages((ServiceDashBoard) node.getObject());
				} else if (node.getType().equals("efg")) {
					EventFilterGroup efg = (EventFilterGroup) node.getObject();
					MessagesView.showMessages(efg);
				} else if (node.isStatusAvailable()) {
					MessagesView.showMessages((IServiceStatus) node.getObject());
				}
			}
		}
	}

	public void mouseDown(MouseEvent e) {
		Object obj = e.getSource();
		if (obj instanceof Graph) {
			Graph gr = (Graph) obj;
			Point mousePoint = new Point(e.x, e.y);
			gr.getRootLayer().translateToRelative(mousePoint);
			IFigure fig = gr.getFigureAt(mousePoint.x, mousePoint.y);
		}
	}

	public void mouseUp(MouseEvent e) {
	}

	public void addSelectionChangedListener(ISelectionChangedListener listener) {
	}

	public ISelection getSelection() {
		// Wraps the graph's current selection; the registered context menu reads the selection
		// from here.
		return new StructuredSelection(m_graph.getSelection());
	}

	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
	}

	public void setSelection(ISelection selection) {
	}

	public void keyPressed(KeyEvent e) {
	}

	public void keyReleased(KeyEvent ke) {
		Object obj = ke.getSource();
		if (obj instanceof Graph) {
			// CTRL+"down key"
			List selection = m_graph.getSelection();
			if (selection.size() == 1) {
				Object sel = selection.get(0);
				if (sel instanceof GraphNode) {
					if ((ke.keyCode == SWT.ARROW_DOWN) && (ke.stateMask == SWT.CONTROL)) {
						Action a = new MapSelectChildren(m_graph, (GraphNode) sel);
						a.run();
					}
				}
			}
			// CTRL+'A'
			if (ke.keyCode == 'a' && ke.stateMask == SWT.CONTROL) {
				Graph graph = (Graph) obj;
				graph.selectAll();
			}
		}
	}

	@Override
	public void dispose() {
		// The graph and its container are disposed first, then the cube is cleared, then the
		// CTabItem itself. The cube is the one passed to the constructor when one was given, so
		// the caller's cube is cleared too.
		m_graph.dispose();
		comp.dispose();
		m_gcube.clear();
		super.dispose();
	}
}
