/*
 * A resizable JFace status dialog that shows a header next to an icon, then either read-only text
 * or a list of objects, an optional footer, and an OK button with an optional Cancel button. The
 * constructors only pick one of three display types and store the texts and elements.
 * createDialogArea reads those fields when the dialog opens, so the height, icon and button
 * setters must run before open to take effect. Element lists are copied and sorted
 * case-insensitively. The image variant turns each element into an icon and label row of a
 * two-column table. The plain variant shows the elements' strings in a multi-select list, and the
 * chosen strings become available through getSelection. When there is nothing to show, only the
 * empty-case text and a lone OK button appear.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.views.BTableViewer;
import com.britevio.shared.Action;
import com.britevio.shared.User;
import com.britevio.shared.ext.ForwardPolicy;
import com.britevio.shared.ext.ModifyServerPolicy;
import com.britevio.shared.ext.OutagePolicy;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.GroupTreeObjectUnsubmitted;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class ShowMessageDialog extends StatusDialog implements DisposeListener,
		SelectionListener {

	/**
	 * Marker stored as the data of the plain list widget. widgetSelected compares it by reference
	 * to recognise events from that list.
	 */
	protected static final String VALUES_LIST = "VALUES_LIST";

	protected GUIDisplayElements m_gui = null;
	protected Composite m_compMain = null;
	protected Composite m_comp = null;
	protected Label m_icon = null;
	protected Label m_label = null;
	protected Text m_text = null;
	/**
	 * Default button labels. The empty-content branches of createDialogArea force the OK label
	 * back to "OK".
	 */
	protected String m_okBtnText = "OK";
	protected String m_cancelBtnText = "Cancel";

	protected String m_header = null;
	protected String m_footer = null;
	protected String m_middletext = null;
	/**
	 * Shown in place of the header when the text type has zero-length middle text or a list type
	 * has no elements.
	 */
	protected String m_noElementsText = null;
	protected List<Object> m_elements = null;

	protected boolean m_showCancelBtn = true;
	/**
	 * Height hint for the main composite. Every constructor chain overwrites it with 450 or a
	 * caller-given height.
	 */
	protected int m_hight = 70;
	/**
	 * Strings picked in the plain list, refilled on each selection event. It stays empty in the
	 * text and table modes.
	 */
	protected List<Object> m_selection = new ArrayList<Object>();

	protected org.eclipse.swt.widgets.List m_UIList;

	/**
	 * Display types. m_type holds one of them, and createDialogArea builds the branch that
	 * matches.
	 */
	public static int TYPE_TEXT = 0;
	public static int TYPE_LIST_WITHOUT_IMAGES = 1;
	public static int TYPE_LIST_WITH_IMAGES = 2;

	protected int m_type = TYPE_LIST_WITH_IMAGES;
	
	private Image headerImage = BMUI.IMAGE_QUESTION_MARK;
	
	private Image m_image_ok_btn = null;
	private Image m_image_cancel_btn = null;

	/**
	 * Text-mode constructor. The dialog can be resized, minimised and maximised.
	 */
	public ShowMessageDialog(final Shell parentShell, final String title,
			final String header, final String middleText,
			final String footer, final boolean showCancelBtn, final String okBtnText) {

		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MIN | SWT.MAX);
		setTitle(title);
		setImage(BMUI.IMAGE_PRODUCT);
		m_type = TYPE_TEXT;
		m_header = header;
		m_middletext = middleText;
		m_footer = footer;
		m_hight = 450;
		m_showCancelBtn = showCancelBtn;
		// A replacement label needs at least two characters, so passing "Y" still leaves "OK".
		if (okBtnText!=null&&okBtnText.length()>1) {
			m_okBtnText = okBtnText;
		}
	}

	public ShowMessageDialog(final Shell parentShell, final String title,
			final String header, final String middleText, final String footer,
			final boolean showCancelBtn, final String okBtnText, final int height) {

		// Delegates to the text constructor, then replaces the fixed 450-pixel height with the
		// caller's value.
		this(parentShell, title, header, middleText, footer, showCancelBtn, okBtnText);

		m_hight = height;
	}

	public ShowMessageDialog(final Shell parentShell, final String title,
			final String header, final String footer, final boolean showCancelBtn,
			final String okBtnText, final List<?> elements, final String noElementsText) {

		// Middle text is passed as null, so the text branch of createDialogArea can never be taken
		// for a list dialog.
		this(parentShell, title, header, null, footer, showCancelBtn, okBtnText);
		// Copying the elements keeps the sort below from reordering the caller's list. A null list
		// throws a NullPointerException here.
		m_elements = new ArrayList<Object>(elements.size());

		for (Object o : elements) {
			m_elements.add(o);
		}

		m_type = TYPE_LIST_WITH_IMAGES;

		/**
		 * sort alphabetically
		 */
		if (m_elements!=null&&m_elements.size()>0) {
			try {
				// Orders AgentCards by label and other elements by toString, comparing
				// case-insensitively with null elements treated as "". For example "beta",
				// "Alpha", "Gamma" become "Alpha", "beta", "Gamma". Any exception thrown while
				// sorting is caught and ignored, and the list is shown in whatever order it then
				// has.
				Collections.sort(m_elements, new Comparator<Object>() {
					@Override
					public int compare(Object o1, Object o2) {
						String str1 = "";
						String str2 = "";

						if (o1!=null) {
							if (o1 instanceof AgentCard) {
								str1 = ((AgentCard) o1).getLabel();
							}
							else {
								str1 = o1.toString();
							}
						}
						if (o2!=null) {
							if (o2 instanceof AgentCard) {
								str2 = ((AgentCard) o2).getLabel();
							}
							else {
								str2 = o2.toString();
							}
						}
						return str1.compareToIgnoreCase(str2);
					}
				});
			} catch (Throwable e) {
				
			}
		}
		
		m_noElementsText = noElementsText;
	}

	public ShowMessageDialog(final Shell parentShell, final String title,
			final String header, final String footer, boolean showCancelBtn,
			String okBtnText, final List elements, final String noElementText, final int type) {

		// Overrides the image-list type set by the delegated constructor, for example to
		// TYPE_LIST_WITHOUT_IMAGES.
		this(parentShell, title, header, footer, showCancelBtn, okBtnText, elements, noElementText);
		m_type = type;
	}

	@Override
	protected Control createDialogArea(final Composite parent) {

		GridLayout gl = null;
		GridData gd = null;

		m_gui = new GUIDisplayElements();

		// Two-column grid with the icon in column one and the header in column two. Content and
		// footer span both columns.
		m_compMain = new Composite(parent, SWT.NONE);
		m_compMain.addDisposeListener(this);
		gl = new GridLayout(2, false);
		gl.marginRight = 15;
		gl.marginLeft = 15;
		gl.marginTop = 10;
		m_compMain.setLayout(gl);
		
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.widthHint = 500;
		gd.heightHint = m_hight;
		m_compMain.setLayoutData(gd);

		m_icon = new Label(m_compMain, SWT.TOP);
		m_icon.setImage(headerImage);
		m_icon.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));

		// In text mode with null middle text, none of the branches match, so only the icon and
		// footer are built.
		if (m_type == TYPE_TEXT && m_middletext != null) {
			if (m_middletext.length() == 0) {
				// The early return skips the footer. JFace builds the button bar after the dialog
				// area, so clearing m_showCancelBtn here still hides Cancel.
				displayHeader(m_noElementsText, m_compMain);
				m_showCancelBtn = false;
				m_okBtnText = "OK";
				return parent;
			}
			displayHeader(m_header, m_compMain);
			createNormalMiddleText();
		}
		else if (m_type == TYPE_LIST_WITHOUT_IMAGES && m_elements != null) {

			if (m_elements.size() == 0) {
				displayHeader(m_noElementsText, m_compMain);
				m_showCancelBtn = false;
				m_okBtnText = "OK";
				return parent;
			}
			displayHeader(m_header, m_compMain);
			// The scrolled composite spans both columns. Its minimum size is the list's preferred
			// size, so scrollbars appear once the items outgrow the area.
			final ScrolledComposite sc = new ScrolledComposite(m_compMain, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
			sc.setAlwaysShowScrollBars(false);
			sc.setExpandHorizontal(true);
			sc.setExpandVertical(true);
			sc.setLayout(new GridLayout(2, false));
			sc.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
			m_UIList = new org.eclipse.swt.widgets.List(sc, SWT.MULTI);
			String[] array = new String[m_elements.size()];
			for (int i = 0; i < m_elements.size(); i++) {
				// Concatenating with "" turns a null element into "null". These strings, not the
				// original objects, are what getSelection later returns.
				array[i] = "" + m_elements.get(i);
			}
			m_UIList.setItems(array);
			m_UIList.setData(VALUES_LIST);
			m_UIList.addSelectionListener(this);
			sc.setContent(m_UIList);
			sc.setMinSize(m_UIList.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		}
		else if (m_type == TYPE_LIST_WITH_IMAGES && m_elements != null) {

			if (m_elements.size() == 0) {
				displayHeader(m_noElementsText, m_compMain);
				m_showCancelBtn = false;
				m_okBtnText = "OK";
				return parent;
			}
			displayHeader(m_header, m_compMain);
			final ScrolledComposite sc = new ScrolledComposite(m_compMain, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
			sc.setAlwaysShowScrollBars(false);
			sc.setExpandHorizontal(true);
			sc.setExpandVertical(true);
			sc.setLayout(new GridLayout(2, false));
			sc.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
			// This local variable hides the field of the same name, so the field m_comp remains
			// null in list modes.
			Composite m_comp = new Composite(sc, SWT.NONE);
			
			gl = new GridLayout(1, false);
			gl.verticalSpacing = 2;
			m_comp.setLayout(gl);
			
			m_comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
			// createContent returns the composite it was given, so the same composite becomes the
			// scrolled content.
			m_comp = createContent(m_comp, m_elements);
			sc.setContent(m_comp);
			sc.setMinSize(m_comp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		}

		createFooter(m_footer, m_compMain);
	
		return parent;
	}

	protected void createNormalMiddleText() {

		// Builds a read-only multi-line text holding m_middletext. Its layout data is then widened
		// to fill both columns and any spare space.
		m_comp = new Composite(m_compMain, SWT.NONE);
		m_comp.setLayout(new GridLayout(2, false));
		m_comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		m_text = m_gui.addInputFieldMultiLineNoWrap(m_comp, "",
				null, m_middletext, 2, 1, 200, 100, 1, 1, null);
		m_text.setEditable(false);
		((GridData) m_text.getLayoutData()).horizontalAlignment = SWT.FILL;
		((GridData) m_text.getLayoutData()).verticalAlignment = SWT.FILL;
		((GridData) m_text.getLayoutData()).grabExcessHorizontalSpace = true;
		((GridData) m_text.getLayoutData()).grabExcessVerticalSpace = true;
	}

	/**
	 * Nothing is added for null or empty text. Otherwise the label spans both columns,
	 * left-aligned, and m_label now refers to the footer rather than the header.
	 */
	protected void createFooter(final String text, final Composite compMain) {

		if (text == null) {
			return;
		}

		if (text.length() > 0) {
			m_label = m_gui.addTextField(compMain, null, text,
					1, 1, 1, 1, null);
			((GridData) m_label.getLayoutData()).horizontalSpan = 2;
			((GridData) m_label.getLayoutData()).horizontalAlignment = SWT.LEFT;
		}
	}

	protected void displayHeader(final String msg1, final Composite compMain) {
		
		// Text of one character or less is skipped. The label takes the single column beside the
		// icon, indented 5 pixels.
		if (msg1 != null && msg1.length() > 1) {
			m_label = m_gui.addTextField(compMain, null, msg1,
					1, 1, 1, 1, null);
			((GridData) m_label.getLayoutData()).horizontalIndent = 5;
		}
	}

	/**
	 * Maps each element to an {Image, String} row according to its runtime type. Elements of
	 * unlisted types, and GroupTreeObjectLast items with an unlisted tree type, produce no row.
	 * The two specific GroupTreeObject subtypes are tested before the generic GroupTreeObject
	 * branch, so they get their own icons if they also match it.
	 */
	protected Composite createContent(final Composite parent, final List<Object> elements) {
		
		final List<Object[]> list = new LinkedList<Object[]>();
		
		for (int i=0; i<elements.size(); i++) {

			Object o = elements.get(i);
			
			if (o instanceof GroupTreeObjectUnsubmitted) {
				GroupTreeObjectUnsubmitted gtolu = (GroupTreeObjectUnsubmitted)o;
				String imageKey = "IMG_TOOL_NEW_WIZARD";
				// Shared images come from the running workbench, so this branch needs PlatformUI
				// to be available.
				Image image = PlatformUI.getWorkbench().getSharedImages().getImage(imageKey);
				list.add(new Object[] {image, gtolu.getName()});
			}	else if (o instanceof GroupTreeObjectLast) {
				
				GroupTreeObjectLast gtol = (GroupTreeObjectLast)o;
				
				String type = gtol.getTreeObject().getType();
				if (type.equals(BMUI.type_mon)) {
					if (gtol.isItLink()) {
						list.add(new Object[] {BMUI.IMAGE_MON_LNK, gtol.getName()});
					} else {
						list.add(new Object[] {BMUI.IMAGE_MON, gtol.getName()});
					}
				} else if (type.equals(BMUI.type_msg)) {
					if (gtol.isItLink()) {
						list.add(new Object[] {BMUI.IMAGE_MSG_LNK, gtol.getName()});
					} else {
						list.add(new Object[] {BMUI.IMAGE_MSG, gtol.getName()});
					}
				} else if (type.equals(BMUI.type_act)) {
					Action action = (Action)gtol.getTreeObject().getObject();
					if (action.m_serverAction) {
						list.add(new Object[] {BMUI.IMAGE_ACTION_SERVER, gtol.getName()});
					} else {
						list.add(new Object[] {BMUI.IMAGE_ACTION, gtol.getName()});
					}
				} else if (type.equals(BMUI.type_agt)) {
							
					AgentCard ac = (AgentCard)gtol.getTreeObject().getObject(); 
					// The icon is looked up by the tree object's icon name. If there is no entry,
					// the row is drawn without an image.
					Image image = BMUI.IMAGE_MAP.get(gtol.getIcon());
					
					if (ac==null) {
						list.add(new Object[] {image, gtol.getTreeObject().getName()});
					} else {
						list.add(new Object[] {image, 
								new StringBuilder(
										String.valueOf(ac.getLabel())).append(" (").
										append(ac.getAgentIP()).append(")").toString()
								}
						);
					}
				} else if (type.equals(BMUI.type_assignment_bin)) {
					if (gtol.isItLink()) {
						list.add(new Object[] {BMUI.IMAGE_PKG_LNK, gtol.getName()});
					} else {
						list.add(new Object[] {BMUI.IMAGE_PKG, gtol.getName()});
					}
				} else if (type.equals(BMUI.type_file)) {
					String imageKey = "IMG_OBJ_FILE";
					Image image = PlatformUI.getWorkbench().getSharedImages().getImage(imageKey);
					list.add(new Object[] {image, gtol.getName()});
				}
			} else if (o instanceof GroupTreeObject) {

				GroupTreeObject gto = (GroupTreeObject)o;
				String type = gto.getTreeObject().getType();
				if (type.equals(BMUI.type_assignment_pol)) {
					list.add(new Object[] {BMUI.IMAGE_ASN, gto.getName()});
				} else if (type.equals(BMUI.type_assignment_bin)) {
					list.add(new Object[] {BMUI.IMAGE_PKG, gto.getName()});
				} else {
					list.add(new Object[] {BMUI.IMAGE_FOLDER_DEFAULT, gto.getName()});
				}

			} else if (o instanceof ForwardPolicy) {
				
				ForwardPolicy fp = (ForwardPolicy)o;
				list.add(new Object[] {BMUI.IMAGE_FWD, fp.policyName});
			
			} else if (o instanceof String) {

				String element = (String)o;
				list.add(new Object[] {BMUI.IMAGE_TRANSPARENT_12x12, element});
				
			} else if (o instanceof AgentCard) {
				
				AgentCard ac = (AgentCard)o;
				String status = ac.getIconnameForAgent();
				Image image = BMUI.IMAGE_MAP.get(status);
				// Falls back to the generic PC icon when the agent's icon name has no entry in
				// IMAGE_MAP.
				if (image==null) {
					image = BMUI.IMAGE_PC;
				}
				list.add(new Object[] {image, 
						new StringBuilder(
								String.valueOf(ac.getLabel())).append(" (").
								append(ac.getAgentIP()).append(")").toString()
						}
				);
				
			} else if (o instanceof User) {
				
				User user = (User)o;

				// The row reads "first last (login)", with the icon chosen by the user manager's
				// image name.
				String image = Repository.getInstance().getUserManager().getUserImageStr(user);
				
				StringBuffer sb = new StringBuffer();
				sb.append(user.m_firstName).append(" ")
					.append(user.m_lastName).append(" (")
					.append(user.m_loginName).append(")");
	
				list.add(new Object[] {BMUI.IMAGE_MAP.get(image), sb.toString()});
				
			} else if (o instanceof ModifyServerPolicy) {
				
				ModifyServerPolicy sp = (ModifyServerPolicy)o;
				
				// Produces "name (ID=7)" for a policy whose ID is 7. The same format is used for
				// outage policies below.
				StringBuilder sb = new StringBuilder(sp.getName());
				sb.append(" (ID=").append(sp.getID()).append(")");
		
				list.add(new Object[] {BMUI.IMAGE_MODIFYPOL, sb.toString()});
				
			} else if (o instanceof OutagePolicy) {
				
				OutagePolicy sp = (OutagePolicy)o;
				
				StringBuilder sb = new StringBuilder(sp.getName());
				sb.append(" (ID=").append(sp.getID()).append(")");
		
				list.add(new Object[] {BMUI.IMAGE_OUTAGE, sb.toString()});
			} 
			
		} // for
		
		Composite tableComp = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		tableComp.setLayout(gl);
		tableComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			
		// The table is virtual with two columns, the icon column 25 pixels wide and the text
		// column 330 pixels wide.
		final Table tbl = new Table(tableComp, SWT.H_SCROLL | SWT.V_SCROLL | SWT.VIRTUAL);
		tbl.setHeaderVisible(false);
		tbl.setLinesVisible(false);
		tbl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		TableColumn col1 = new TableColumn(tbl, SWT.LEFT);
		col1.setWidth(25);
		col1.setMoveable(true);
		TableColumn col2 = new TableColumn(tbl, SWT.LEFT);
		col2.setWidth(330);
		col2.setMoveable(true);

		TableColumnLayout tableLayout = new TableColumnLayout();
		// Replaces the grid layout set above. Weight 0 keeps the icon column at its 25-pixel
		// minimum, and weight 100 gives the text column all spare width.
		tableComp.setLayout(tableLayout);
		tableLayout.setColumnData(col1, new ColumnWeightData(0, col1.getWidth()));
		tableLayout.setColumnData(col2, new ColumnWeightData(100, col2.getWidth()));

		TableViewer tableViewer = new BTableViewer(tbl);
		tableViewer.setUseHashlookup(true);

		// Input is the Object[] of rows built above, and each row is one {Image, String} pair.
		// inputChanged stores it and getElements returns it unchanged.
		tableViewer.setContentProvider(new IStructuredContentProvider() {
			Object[] data = new Object[0];
			 public void inputChanged(final Viewer viewer, final Object oldInput,
					 final Object newInput) {
				 data = (Object[])newInput;
			 }
			 public void dispose() {}
			 public Object[] getElements(final Object inputElement) {
				return data;
			 }
		});

		tableViewer.setLabelProvider(new ITableLabelProvider() {

			public void removeListener(final ILabelProviderListener listener) {
			
			}

			@Override
			public boolean isLabelProperty(final Object element, final String property) {

				return true;
			}

			@Override
			public void dispose() {

			}

			@Override
			public void addListener(final ILabelProviderListener listener) {

			}

			@Override
			public String getColumnText(final Object element, final int columnIndex) {

				if (element==null) {
					return "";
				}
				if (element instanceof Object[]) {
					Object el = ((Object[])element)[columnIndex];
					if (el instanceof String) {
						return ((String)el).toString();
					}
					return "";
				}
				return element.toString();
			}

			@Override
			public Image getColumnImage(final Object element, final int columnIndex) {

				if (element instanceof Object[]) {
					Object el = ((Object[])element)[columnIndex];
					if (el instanceof Image) {
						return (Image)el;
					}
				} 
				return null;
			}
		});
		
		// setInput calls inputChanged, which stores this array for getElements.
		tableViewer.setInput(list.toArray());
		
		return parent;
	}
	
	public void setCancelButtonText(String text) {
		
		m_cancelBtnText = text;
	}
	
	@Override
	protected void createButtonsForButtonBar(final Composite parent) {

		// OK uses id 3, which buttonPressed maps to okPressed.
		Button ok = createButton(parent, 3, m_okBtnText, true);
		if (m_image_ok_btn!=null) {
			ok.setImage(m_image_ok_btn);
		}
		// Cancel is created only while m_showCancelBtn is set, so the empty-content branches leave
		// OK alone.
		if (m_showCancelBtn) {
			Button cancel = createButton(parent, IDialogConstants.CANCEL_ID, m_cancelBtnText, false);
			if (m_image_cancel_btn!=null) {
				cancel.setImage(m_image_cancel_btn);
			}
		}
	}

	@Override
	protected void buttonPressed(final int buttonId) {

		// Ids other than Cancel and 3 are ignored.
		if (buttonId == IDialogConstants.CANCEL_ID) {
			super.cancelPressed();
		}
		else if (buttonId == 3) {
			super.okPressed();
		}
	}

	/**
	 * Runs when m_compMain is disposed. Each disposal has its own try block, so one failure does
	 * not stop the rest; for example, m_label is null when no header or footer was built.
	 */
	@Override
	public void widgetDisposed(final DisposeEvent e) {

		try {
			m_compMain.dispose();
		} catch (Throwable e1) {	}
		try {
			if (m_comp!=null) m_comp.dispose();
		} catch (Throwable e1) {	}
		try {
			m_icon.dispose();
		} catch (Throwable e1) {	}
		try {
			m_label.dispose();
		} catch (Throwable e1) {	}
		try {
			if (m_text!=null) m_text.dispose();
		} catch (Throwable e1) {	}
		try {
			if (m_UIList!=null) m_UIList.dispose();
		} catch (Throwable e1) {	}
	}

	@Override
	public boolean close() {

		return super.close();
	}

	@Override
	public void widgetDefaultSelected(final SelectionEvent e) {
		
	}

	@Override
	public void widgetSelected(final SelectionEvent e) {
		
		// Reference equality works because setData stored this exact constant. The selection is
		// replaced with the list's current selection, so deselecting every item leaves it empty.
		if (e.widget.getData() == VALUES_LIST) {
			String[] arr = m_UIList.getSelection();
			m_selection.clear();
			for (int i = 0; i < arr.length; i++) {
				m_selection.add(arr[i]);
			}
			return;
		}
	}

	/**
	 * Returns the live list rather than a copy. Later selection events change it in place.
	 */
	public List<Object> getSelection() {
		
		return m_selection;
	}
	
	public void setIconInHeader(Image icon) {
		
		// The image is kept for the next createDialogArea. If the label already exists and is not
		// disposed, it is also updated at once.
		headerImage = icon;
		try {
			if (m_icon!=null&&!m_icon.isDisposed()) {
				m_icon.setImage(icon);
			}
		} catch (Throwable e) {
		}
	}	
	
	/**
	 * Applied in createButtonsForButtonBar, so it must be set before the buttons are created.
	 */
	public void setImageOkButton(Image image) {
		m_image_ok_btn = image;
	}

	/**
	 * Read as the height hint in createDialogArea, so it must be set before the dialog opens.
	 */
	public void setHight(int hight) {
		m_hight = hight;
	}

	public void setImageCancelButton(Image image) {
		m_image_cancel_btn = image;
	}

}
