/*
 * Builds an SWT editing widget for one job attribute and keeps the attribute's value in step with
 * what the user does. The constructor picks one builder by the attribute's type string (text,
 * list, check, select, map or password). Each builder creates its controls, fills them from the
 * attribute and registers this composite or anonymous handlers as listeners. Edits come back
 * through modifyText, widgetSelected, the table cell editor and the Add, Edit, Delete and Move
 * actions. These change the attribute, redraw the control through refreshList, refreshCombo or
 * refreshTable and mark the owning tab dirty. A read-only status tab keeps the listeners off and
 * disables editing.
 */
package com.britevio.boom.gui.utils;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.dialogs.AdmConfigEditDialog;
import com.britevio.boom.gui.dialogs.ShowSimpleDialog;
import com.britevio.boom.gui.views.ServerJobTab;
import com.britevio.boom.gui.views.ServerJobsStatusTab;
import com.britevio.boom.gui.views.SimpleTableProvider;
import com.britevio.log.RTLogger;
import com.britevio.shared.jobs.AbstractAttribute;
import com.britevio.shared.jobs.CheckAttribute;
import com.britevio.shared.jobs.ListAttribute;
import com.britevio.shared.jobs.MapAttribute;
import com.britevio.shared.jobs.PasswordAttribute;
import com.britevio.shared.jobs.SelectAttribute;
import com.britevio.shared.jobs.TextAttribute;
import com.britevio.shared.jobs.UnsupportedTypeException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Acts as its own modify, selection and mouse listener. The handlers tell controls apart by widget
 * class or widget data, and every widget field stays null unless the chosen builder created it, so
 * each handler relies on its control having been built for this attribute's type.
 */
public class ServerJobTabComposite extends Composite implements ModifyListener, SelectionListener, MouseListener {

	/**
	 * The tab hosting this composite; only a ServerJobTab gets dirty marks and the Interval help
	 * icon.
	 */
	private CTabItem m_cTab = null;
	/**
	 * The attribute being edited; controls are filled from it and edits are written back to it,
	 * cast to the subtype that matches m_attr_type.
	 */
	public AbstractAttribute m_attribute = null;
	/**
	 * Type string taken from the attribute at construction; it selects the builder.
	 */
	private String m_attr_type = null;
	private SimpleTableProvider m_tableProvider = null;
	/**
	 * Copied once at construction. When true, list, table and icon handlers are not installed and
	 * text, password and checkbox fields are made non-editable.
	 */
	private boolean m_isReadOnly = false;
	/**
	 * The in-cell Text of the map table's most recent editor, possibly already disposed; kept so
	 * Delete and the Move actions can close it before the rows are rebuilt.
	 */
	private Text m_tableEditorText = null;
	// A GUI toolset which provides helpful functions to build the GUI.
	private GUIDisplayElements gui = new GUIDisplayElements();
	private Text m_text_field = null;
	private Text m_pwd_field = null;
	private Button m_checkbox = null;
	private CCombo m_combo = null;
	private List m_UIList = null;
	private Table m_table = null;
	private TableViewer m_tableViewer = null;
	/**
	 * Action icons; they stay null unless the attribute is editable, which checkButtonStatus and
	 * the table selection handler test before touching them.
	 */
	private Label m_edit_image = null;
	private Label m_add_image = null;
	private Label m_del_image = null;
	private Label m_up_image = null;
	private Label m_down_image = null;

	/**
	 * Tag stored on the map table's viewer under the TYPE key.
	 */
	public static final String ATTRIBUTE_TABLE = "SJOBS_OVERVIEW_TABLE";

	public static String OBJECT = "OBJECT";
	/**
	 * Keys under which the map table keeps its key and value editability flags, read back by the
	 * cell editor on every click.
	 */
	public static String KEY_EDITABLE = "KEY_EDITABLE";
	public static String VALUE_EDITABLE = "VALUE_EDITABLE";

	public static String MAP = "MAP";

	/**
	 * Type keys handed to the gui helpers and to the actions; modifyText and the actions branch on
	 * them.
	 */
	public static String TYPE_TEXT = "TYPE_TEXT";
	public static String TYPE_PASSWORD = "TYPE_PASSWORD";
	public static String TYPE_MAP = "TYPE_MAP";
	public static String TYPE_LIST = "TYPE_LIST";
	public static String TYPE_COMBO = "TYPE_COMBO";

	public static String ACTIVE = "ACTIVE";
	public static String TYPE = "TYPE";

	/**
	 * Action names stored as data on each icon label and read back by its MouseUp handler.
	 */
	public static String EDIT = "Edit";
	public static String ADD = "Add";
	public static String DEL = "Del";
	public static String UP = "Up";
	public static String DOWN = "Down";

	/**
	 * When the type string matches none of the six cases no control is built and the composite
	 * stays empty.
	 */
	public ServerJobTabComposite(Composite parent, AbstractAttribute attribute, CTabItem ctab) {
		super(parent, SWT.NONE);
		m_attribute = attribute;
		m_attr_type = m_attribute.getType();
		m_cTab = ctab;
		// Read once, so later changes to the status tab's read-only flag do not reach an existing
		// composite.
		m_isReadOnly = ServerJobsStatusTab.isReadOnly();
		if (m_attr_type.equals("text")) {
			createTextComposite();
		} else if (m_attr_type.equals("list")) {
			createListComposite();
		} else if (m_attr_type.equals("check")) {
			createCheckboxComposite();
		} else if (m_attr_type.equals("select")) {
			createCComboComposite();
		} else if (m_attr_type.equals("map")) {
			createTableComposite();
		} else if (m_attr_type.equals("password")) {
			createPasswordComposite();
		}
	}

	/**
	 * The field is editable only when the attribute allows it and the tab is not read-only; the
	 * description becomes its tooltip.
	 */
	public void createTextComposite() {
		TextAttribute attribute = (TextAttribute) m_attribute;
		String label = attribute.getLabel() + ": ";
		if (label == null || label.length() == 0) {
			return;
		}
		String value = attribute.getValue();
		if (value == null) {
			value = "";
		}
		String desc = attribute.getDescription();
		if (desc == null) {
			desc = "";
		}

		boolean editable = attribute.isEditable();
		if (m_isReadOnly == true) {
			editable = false;
		}

		// (char) 10 is the line feed. A value such as "a\nb" with height 0 gets a multi-line field
		// 70 pixels high, while a height of 120 gets a 120 pixel field even for a one-line value.
		if (value.indexOf((char) 10) != -1 || attribute.getHeight() > 0) {
			setCompositeLayout(2);
			int heightHint = 70;
			if (attribute.getHeight() > 0) {
				heightHint = attribute.getHeight();
			}
			m_text_field = gui.addInputFieldMultiLine(this, TYPE_TEXT, label, value, 1, 1, heightHint, 100, 5, 1, this);
		} else {
			// An Interval field on a job tab gets a third grid column holding a help icon, which
			// runs IntervalHelpListener on mouse up.
			if(m_cTab instanceof ServerJobTab && label.startsWith("Interval:")){
				setCompositeLayout(3);
				m_text_field = gui.addInputFieldSingle(this, TYPE_TEXT, label, value, 1, 1, 5, 1, 100, this);
				Label helpIcon = new Label(this, SWT.NONE);
				helpIcon.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
				helpIcon.setImage(BMUI.IMAGE_HELP);
				helpIcon.addListener(SWT.MouseUp, new IntervalHelpListener());
			}
			else{
				setCompositeLayout(2);
				m_text_field = gui.addInputFieldSingle(this, TYPE_TEXT, label, value, 1, 1, 5, 1, 100, this);
			}
		}
		// Any failure while applying the attribute width, such as layout data that is not
		// GridData, is ignored and the field keeps the helper's width.
		try{
			if (attribute.getWidth() > 0) {
				GridData gd = (GridData) m_text_field.getLayoutData();
				gd.widthHint = attribute.getWidth();
			}
		}catch(Throwable t){}
		m_text_field.setEditable(editable);
		m_text_field.setToolTipText(desc);
	}

	/**
	 * Builds a group holding a single-selection list and, for editable attributes, a column of
	 * Edit, Add and Delete icons. Unlike the text builder, the read-only flag does not clear
	 * editable here. It only keeps the list listeners, context menu and icon handlers from being
	 * added.
	 */
	public void createListComposite() {
		setCompositeLayout(1);
		ListAttribute attribute = (ListAttribute) m_attribute;
		String label = attribute.getLabel() + ": ";
		if (label == null || label.length() == 0) {
			return;
		}
		String desc = attribute.getDescription();
		if (desc == null) {
			desc = "";
		}
		boolean editable = attribute.isEditable();

		Group grp = new Group(this, SWT.NONE);
		grp.setText(label);
		grp.setLayout(new GridLayout(2, false));
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.verticalIndent = 10;
		grp.setLayoutData(gd);

		Composite compLeft = new Composite(grp, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		compLeft.setLayout(gl);
		compLeft.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		int style = SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.SINGLE;

		m_UIList = new List(compLeft, style);
		m_UIList.setToolTipText(desc);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.heightHint = 120;
		// A small preferred width combined with fill and grab lets the list size from the space it
		// is given, not from its longest item.
		gd.widthHint = 10;
		gd.verticalSpan = 3;
		m_UIList.setLayoutData(gd);
		if (m_isReadOnly == false) {
			m_UIList.addSelectionListener(this);
			m_UIList.addMouseListener(this);
			addContentMenuToUIList();
		}

		// Runs before the icons exist, so checkButtonStatus returns early here; Edit and Delete
		// start disabled through createSelectableIcon instead, while Add starts enabled.
		refreshList(null);

		if (editable == true) {
			Composite compRight = new Composite(grp, SWT.NONE);
			gl = new GridLayout(1, true);
			gl.marginWidth = 0;
			gl.marginHeight = 0;
			gl.horizontalSpacing = 10;
			compRight.setLayout(gl);
			compRight.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

			m_edit_image = createSelectableIcon(compRight, BMUI.IMAGE_EDIT, EDIT, false, m_UIList);
			m_add_image = createSelectableIcon(compRight, BMUI.IMAGE_ADD, ADD, true, m_UIList);
			m_del_image = createSelectableIcon(compRight, BMUI.IMAGE_DEL, DEL, false, m_UIList);
		}
	}

	/**
	 * Installs a right-click menu on the list that is rebuilt on each opening. Add is always
	 * offered, and Edit and Delete only while an item is selected.
	 */
	public void addContentMenuToUIList() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		Menu menu = menuMgr.createContextMenu(m_UIList);
		// Attach the context menu to the list
		m_UIList.setMenu(menu);
		// With remove-all-when-shown the menu is emptied before each display, so menuAboutToShow
		// must add every entry again.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				try {
					manager.add(new AddElementAction(TYPE_LIST));
					String[] sel = m_UIList.getSelection();
					if (sel.length > 0) {
						manager.add(new EditElementAction(TYPE_LIST));
						manager.add(new DeleteElementAction(TYPE_LIST));
					}
				} catch (final RuntimeException e) {
					RTLogger.print(5, "Error creating context menu for UIList", e);
				}
			}
		});
	}

	/**
	 * Builds one checkbox captioned with the attribute label; widgetSelected copies its state to
	 * the attribute. Nothing is built for an empty or null label.
	 */
	public void createCheckboxComposite() {
		setCompositeLayout(2);
		CheckAttribute attribute = (CheckAttribute) m_attribute;
		String label = attribute.getLabel();
		if (label == null || label.length() == 0) {
			return;
		}
		boolean value = attribute.getValue();
		String desc = attribute.getDescription();
		if (desc == null) {
			desc = "";
		}
		boolean editable = attribute.isEditable();
		if (m_isReadOnly == true) {
			editable = false;
		}
		m_checkbox = gui.addCheckbox(this, "", label, value, 1, 1, 1, this);
		((GridData) m_checkbox.getLayoutData()).horizontalAlignment = SWT.FILL;
		((GridData) m_checkbox.getLayoutData()).grabExcessHorizontalSpace = true;
		m_checkbox.setToolTipText(desc);
		m_checkbox.setEnabled(editable);
	}

	/**
	 * Builds a drop-down filled from the attribute's option list with its current value selected;
	 * nothing is built when the option list is null. Editable attributes also get Edit, Add and
	 * Delete icons, enabled unless the tab is read-only.
	 */
	public void createCComboComposite() {
		SelectAttribute attribute = (SelectAttribute) m_attribute;
		String label = attribute.getLabel() + ": ";
		if (label == null || label.length() == 0) {
			return;
		}
		String selection = attribute.getValue();
		java.util.List<String> list = attribute.getList();
		if (list == null) {
			return;
		}
		String desc = attribute.getDescription();
		if (desc == null) {
			desc = "";
		}
		boolean editable = attribute.isEditable();
		// The drop-down starts empty; refreshCombo below fills it from the attribute's list.
		m_combo = gui.addDropDown(this, "", label, new String[] {}, null, desc, 1, 1, 15, 5, null);
		((GridData) m_combo.getLayoutData()).horizontalAlignment = SWT.FILL;
		((GridData) m_combo.getLayoutData()).grabExcessHorizontalSpace = true;
		((GridData) m_combo.getLayoutData()).widthHint = 40;
		if(m_isReadOnly != true){
			m_combo.addSelectionListener(this);
		}
		refreshCombo(selection);
		if (editable == true) {
			// The layout is replaced after the drop-down exists, with one more column than the
			// non-editable case to hold the icon composite.
			setCompositeLayout(5);

			Composite compBtn = new Composite(this, SWT.NONE);
			GridLayout gl = new GridLayout(3, true);
			gl.marginWidth = 0;
			gl.marginHeight = 0;
			gl.horizontalSpacing = 10;
			compBtn.setLayout(gl);
			compBtn.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, false, false));

			m_edit_image = createSelectableIcon(compBtn, BMUI.IMAGE_EDIT, EDIT, !m_isReadOnly, m_combo);
			m_add_image = createSelectableIcon(compBtn, BMUI.IMAGE_ADD, ADD, !m_isReadOnly, m_combo);
			m_del_image = createSelectableIcon(compBtn, BMUI.IMAGE_DEL, DEL, !m_isReadOnly, m_combo);
		} else {
			setCompositeLayout(4);
		}
	}

	/**
	 * Builds a two-column Key/Value table over the attribute's map, with an in-place cell editor
	 * and, for editable maps, Add, Delete, Up and Down icons.
	 */
	public void createTableComposite() {
		setCompositeLayout(2);
		MapAttribute attribute = (MapAttribute) m_attribute;
		String label = attribute.getLabel();
		if (label == null || label.length() == 0) {
			return;
		}
		String desc = attribute.getDescription();
		if (desc == null) {
			desc = "";
		}
		boolean editable = attribute.isEditable();
		boolean keyEditable = attribute.isKeyEditable();
		boolean valueEditable = attribute.isValueEditable();

		m_table = new Table(this, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.VIRTUAL);
		// The flags are kept on the table so the mouse handler reads them at click time.
		m_table.setData(KEY_EDITABLE, keyEditable);
		m_table.setData(VALUE_EDITABLE, valueEditable);
		TableColumn col1 = new TableColumn(m_table, SWT.LEFT);
		col1.setText("Key");
		col1.setWidth(200);
		TableColumn col2 = new TableColumn(m_table, SWT.LEFT);
		col2.setText("Value");
		col2.setWidth(200);
		m_table.setHeaderVisible(true);
		m_table.setLinesVisible(true);
		m_table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		m_tableViewer = new TableViewer(m_table);
		m_tableViewer.setData(TYPE, ATTRIBUTE_TABLE);

		// connect table viewer provider
		m_tableProvider = new SimpleTableProvider(m_tableViewer);
		// assign a provider
		m_tableViewer.setContentProvider(m_tableProvider);
		// assign a label provider
		m_tableViewer.setLabelProvider(m_tableProvider);
		if (m_isReadOnly == false) {
			// Keeps the Delete icon in step with the row selection; nothing changes when the map
			// is not editable, since the icon is then null.
			m_tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
				public void selectionChanged(SelectionChangedEvent event) {
					if (event.getSource() instanceof TableViewer) {
						int selCount = ((TableViewer) event.getSource()).getTable().getSelectionCount();
						if (m_del_image != null) {
							if (((MapAttribute) m_attribute).isEditable() == true) {
								if (selCount > 0) {
									m_del_image.setEnabled(true);
								} else {
									m_del_image.setEnabled(false);
								}
							}
						}
					}
				}
			});
		}

		// Must follow the provider setup, because setInput hands the rows to the content provider.
		refreshTable();

		if (m_isReadOnly == false) {
			final TableEditor editor = new TableEditor(m_table);
			editor.horizontalAlignment = SWT.LEFT;
			editor.grabHorizontal = true;

			// Each mouse-down on a cell opens a fresh Text editor over it, first disposing any
			// editor still open.
			m_table.addMouseListener(new MouseAdapter() {
				public void mouseDown(MouseEvent event) {
					// Clean up any previous editor control
					Control old = editor.getEditor();
					if (old != null) {
						old.dispose();
					}

					// Identify the selected row
					Point pt = new Point(event.x, event.y);
					TableItem ti = m_table.getItem(pt);
					if (ti == null) {
						return;
					}
					m_table.setSelection(ti);

					// Determine which column was selected
					int column = -1;
					int n = m_table.getColumnCount();
					for (int i = 0; i < n; i++) {
						Rectangle rect = ti.getBounds(i);
						if (rect.contains(pt)) {
							// This is the selected column
							column = i;
							break;
						}
					}

					// Check if column is editable
					boolean keyEditable = (Boolean) m_table.getData(KEY_EDITABLE);
					boolean valueEditable = (Boolean) m_table.getData(VALUE_EDITABLE);
					if (column == 0 && keyEditable == false) {
						return;
					} else if (column == 1 && valueEditable == false) {
						return;
					}

					// Create the Text object for our editor
					m_tableEditorText = new Text(m_table, SWT.NONE);
					m_tableEditorText.setForeground(ti.getForeground());

					// Transfer the text from the cell to the Text control,
					m_tableEditorText.setText(ti.getText(column));
					m_tableEditorText.setForeground(ti.getForeground());
					m_tableEditorText.selectAll();
					m_tableEditorText.setFocus();
					editor.minimumWidth = m_tableEditorText.getBounds().width;

					// Set the control into the editor
					editor.setEditor(m_tableEditorText, ti, column);

					// Add a handler to transfer the text back to
					// the cell any time it's modified
					final int col = column;
					// Every keystroke writes the text into the cell and rebuilds the whole
					// attribute map from the rows through updateAttributeObject, so a renamed key
					// replaces the old entry at once.
					m_tableEditorText.addModifyListener(new ModifyListener() {
						public void modifyText(ModifyEvent event) {
							// Set the text of the editor's control
							// back into the cell
							setCTabDirty(true);
							ti.setText(col, m_tableEditorText.getText());
							updateAttributeObject(TYPE_MAP);
						}
					});

					// Add a handler to close the editor when <CR> or <Esc> is typed.
					m_tableEditorText.addKeyListener(new KeyAdapter() {
						public void keyPressed(KeyEvent event) {
							switch (event.keyCode) {
							case SWT.CR:
								m_tableEditorText.dispose();
								break;
							case SWT.ESC:
								m_tableEditorText.dispose();
								break;
							default:
								break;
							}
						}
					});
				}
			});
		}

		if (editable == true) {
			Composite compBtn = new Composite(this, SWT.NONE);
			GridLayout gl = new GridLayout(1, true);
			gl.marginWidth = 0;
			gl.marginHeight = 0;
			gl.horizontalSpacing = 10;
			compBtn.setLayout(gl);
			compBtn.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));

			m_add_image = createSelectableIcon(compBtn, BMUI.IMAGE_ADD, ADD, !m_isReadOnly, m_table);
			// Delete starts disabled; the viewer's selection listener enables it while a row is
			// selected.
			m_del_image = createSelectableIcon(compBtn, BMUI.IMAGE_DEL, DEL, false, m_table);
			m_up_image = createSelectableIcon(compBtn, BMUI.IMAGE_ARROW_UP2, UP, !m_isReadOnly, m_table);
			m_down_image = createSelectableIcon(compBtn, BMUI.IMAGE_ARROW_DOWN2, DOWN, !m_isReadOnly, m_table);
		}
	}

	/**
	 * Turns the attribute's map into {key, value} rows in its iteration order and hands them to
	 * the viewer. An open cell editor is not closed here, so callers that reorder rows dispose it
	 * first.
	 */
	public void refreshTable() {
		Map<String, String> map = ((MapAttribute) m_attribute).getValue();

		java.util.List<String[]> rows = new ArrayList<String[]>();
		Iterator<String> it = map.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			String value = map.get(key);
			String[] elements = new String[] { key, value };
			rows.add(elements);
		}
		m_tableViewer.setInput(rows);
	}

	/**
	 * Refills the list from the attribute and reselects the given string if present; null or a
	 * missing string clears the selection. indexOf finds the first match, so with duplicates the
	 * earliest copy is selected. The icon states then follow the new selection.
	 */
	public void refreshList(String selection) {
		m_UIList.removeAll();
		java.util.List<String> list = ((ListAttribute) m_attribute).getValue();
		for (int i = 0; i < list.size(); i++) {
			m_UIList.add(list.get(i));
		}
		if (selection != null) {
			int index = m_UIList.indexOf(selection);
			if (index != -1) {
				m_UIList.setSelection(index);
			} else {
				m_UIList.deselectAll();
			}
		} else {
			m_UIList.deselectAll();
		}
		checkButtonStatus(m_UIList);
	}

	/**
	 * Refills the drop-down from the attribute's option list and selects by value or by index. A
	 * String is looked up in the list, so "b" in [a, b, c] selects index 1 and an unlisted string
	 * clears the selection. An Integer such as 2 is turned into text and parsed back to select
	 * index 2. Null clears the selection.
	 */
	public void refreshCombo(Object selection) {
		m_combo.setItems(new String[] {});
		java.util.List<String> list = ((SelectAttribute) m_attribute).getList();
		for (int i = 0; i < list.size(); i++) {
			String elem = list.get(i);
			m_combo.add(elem);
		}
		if (selection != null) {
			if (selection instanceof String) {
				if (list.indexOf(selection) == -1) {
					m_combo.clearSelection();
				} else {
					m_combo.select(list.indexOf(selection));
				}
			} else if (selection instanceof Integer) {
				try {
					m_combo.select(Integer.parseInt("" + selection));
				} catch (NumberFormatException e) {
				}
			}
		} else {
			m_combo.clearSelection();
		}
	}

	/**
	 * Does nothing for attribute types that built no text field.
	 */
	public void updateTextField(String text) {
		if (m_text_field != null) {
			m_text_field.setText(text);
		}
	}

	/**
	 * Builds a single-line field that masks input with '*'; modifyText stores its trimmed text in
	 * the attribute.
	 */
	public void createPasswordComposite() {
		setCompositeLayout(2);
		PasswordAttribute attribute = (PasswordAttribute) m_attribute;
		String label = attribute.getLabel() + ": ";
		if (label == null || label.length() == 0) {
			return;
		}
		String value = attribute.getValue();
		if (value == null) {
			value = "";
		}
		String desc = attribute.getDescription();
		if (desc == null) {
			desc = "";
		}

		boolean editable = attribute.isEditable();
		if (m_isReadOnly == true) {
			editable = false;
		}

		m_pwd_field = gui.addInputFieldSingle(this, TYPE_PASSWORD, label, value, 1, 1, 5, 1, 100, this);
		m_pwd_field.setEditable(editable);
		m_pwd_field.setToolTipText(desc);
		m_pwd_field.setEchoChar('*');
	}

	/**
	 * Replaces this composite's grid layout with the given column count, no vertical margin and 10
	 * pixel horizontal spacing, and makes the composite fill and grab space in its parent.
	 */
	public void setCompositeLayout(int columnCount) {
		GridLayout layout = new GridLayout(columnCount, false);
		layout.marginHeight = 0;
		layout.horizontalSpacing = 10;
		this.setLayout(layout);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		this.setLayoutData(gd);
	}

	/**
	 * Creates an image label that acts as a button, storing the action name under TYPE for the
	 * MouseUp handler to read back. The handler set depends on the target control's class (List,
	 * Table or CCombo), and no handler is attached in read-only mode. Edit and Delete handlers
	 * check again for a selection before running.
	 */
	public Label createSelectableIcon(Composite comp, Image icon, String actionType, boolean isEnabled, final Object object) {
		Label label = new Label(comp, SWT.NONE);
		label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		label.setImage(icon);
		label.setData(TYPE, actionType);
		label.setEnabled(isEnabled);
		if (m_isReadOnly == false) {
			if (object instanceof List) {
				label.addListener(SWT.MouseUp, new Listener() {
					public void handleEvent(Event event) {
						if (event.widget instanceof Label) {
							Label l = (Label) event.widget;
							String actionType = (String) l.getData(TYPE);
							if (actionType.equals(EDIT)) {
								if (m_UIList.getSelection().length > 0) {
									EditElementAction editAction = new EditElementAction(TYPE_LIST);
									editAction.run();
								}
							} else if (actionType.equals(ADD)) {
								AddElementAction addAction = new AddElementAction(TYPE_LIST);
								addAction.run();
							} else if (actionType.equals(DEL)) {
								if (m_UIList.getSelection().length > 0) {
									DeleteElementAction deleteAction = new DeleteElementAction(TYPE_LIST);
									deleteAction.run();
								}
							}
						}
					}
				});
			} else if (object instanceof Table) {
				label.addListener(SWT.MouseUp, new Listener() {
					public void handleEvent(Event event) {
						if (event.widget instanceof Label) {
							Label l = (Label) event.widget;
							String actionType = (String) l.getData(TYPE);
							if (actionType.equals(ADD)) {
								AddElementAction addAction = new AddElementAction(TYPE_MAP);
								addAction.run();
							} else if (actionType.equals(DEL)) {
								if (m_table.getSelectionCount() > 0) {
									// Closes the cell editor before the selected row is deleted
									// and the table rebuilt.
									if (m_tableEditorText != null) {
										m_tableEditorText.dispose();
									}
									DeleteElementAction deleteAction = new DeleteElementAction(TYPE_MAP);
									deleteAction.run();
								}
							} else if (actionType.equals(UP)) {
								MoveOneUpAction moveOneUpAction = new MoveOneUpAction();
								moveOneUpAction.run();
							} else if (actionType.equals(DOWN)) {
								MoveOneDownAction moveOneDownAction = new MoveOneDownAction();
								moveOneDownAction.run();
							}
						}
					}
				});
			} else if (object instanceof CCombo) {
				label.addListener(SWT.MouseUp, new Listener() {
					public void handleEvent(Event event) {
						if (event.widget instanceof Label) {
							Label l = (Label) event.widget;
							String actionType = (String) l.getData(TYPE);
							if (actionType.equals(EDIT)) {
								if (m_combo.getSelectionIndex() > -1) {
									EditElementAction editAction = new EditElementAction(TYPE_COMBO);
									editAction.run();
								}
							} else if (actionType.equals(ADD)) {
								AddElementAction addAction = new AddElementAction(TYPE_COMBO);
								addAction.run();
							} else if (actionType.equals(DEL)) {
								if (m_combo.getSelectionIndex() > -1) {
									DeleteElementAction deleteAction = new DeleteElementAction(TYPE_COMBO);
									deleteAction.run();
								}
							}
						}
					}
				});
			}
		}
		return label;
	}

	/**
	 * Rebuilds the map from the table rows in display order and stores it in the attribute; only
	 * TYPE_MAP is handled. Duplicate keys collapse into one entry that keeps the earlier row's
	 * position and the later row's value, e.g. rows (a,1), (b,2), (a,3) give {a=3, b=2}.
	 */
	public void updateAttributeObject(String type) {
		if (type.equals(TYPE_MAP) == true) {
			Map<String, String> map = new LinkedHashMap<String, String>();
			TableItem[] items = m_table.getItems();
			for (int i = 0; i < items.length; i++) {
				TableItem ti = items[i];
				map.put(ti.getText(0), ti.getText(1));
			}
			try {
				((MapAttribute) m_attribute).setValue(map);
			} catch (UnsupportedTypeException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Enables Edit and Delete exactly when the list has a selection.
	 */
	public void checkButtonStatus(List list) {
		// The edit and delete icons only exist for editable lists
		if (m_edit_image == null || m_del_image == null) {
			return;
		}
		if (list.getSelectionCount() == 0) {
			m_edit_image.setEnabled(false);
			m_del_image.setEnabled(false);
		} else if (list.getSelectionCount() > 0) {
			m_edit_image.setEnabled(true);
			m_del_image.setEnabled(true);
		}
	}

	/**
	 * Only a ServerJobTab host tracks a dirty state; for any other tab this does nothing.
	 */
	public void setCTabDirty(boolean dirty) {
		if (m_cTab != null && m_cTab instanceof ServerJobTab) {
			((ServerJobTab) m_cTab).setDirty(dirty);
		}
	}

	/**
	 * Compares the widget's data with TYPE_TEXT and TYPE_PASSWORD, the keys passed to the gui
	 * helper for the two field kinds, and stores the trimmed text in the attribute. The tab is
	 * marked dirty on every modify event.
	 */
	@Override
	public void modifyText(ModifyEvent e) {
		if (e.widget instanceof Text) {
			Text text = (Text) e.widget;
			if (text.getData().equals(TYPE_TEXT)) {
				try {
					((TextAttribute) m_attribute).setValue(text.getText().trim());
				} catch (UnsupportedTypeException e1) {
					e1.printStackTrace();
				}
			} else if (text.getData().equals(TYPE_PASSWORD)) {
				try {
					((PasswordAttribute) m_attribute).setValue(text.getText().trim());
				} catch (UnsupportedTypeException e1) {
					e1.printStackTrace();
				}
			}
		}
		setCTabDirty(true);
	}

	public void widgetDefaultSelected(SelectionEvent e) {
	}

	/**
	 * A list selection only updates the icon states, a drop-down choice stores its text as the
	 * value and a checkbox stores its checked state. Every call marks the tab dirty.
	 */
	@Override
	public void widgetSelected(SelectionEvent e) {
		if (e.getSource() instanceof List) {
			List list = (List) e.getSource();
			checkButtonStatus(list);
		} else if (e.getSource() instanceof CCombo) {
			CCombo combo = (CCombo) e.getSource();
			try {
				((SelectAttribute) m_attribute).setValue(combo.getText());
			} catch (UnsupportedTypeException e1) {
				e1.printStackTrace();
			}
		} else if (e.getSource() instanceof Button) {
			Button checkBox = (Button) e.getSource();
			if (m_attribute instanceof CheckAttribute) {
				try {
					((CheckAttribute) m_attribute).setValue(checkBox.getSelection());
				} catch (UnsupportedTypeException e1) {
				}
			}
		}
		setCTabDirty(true);
	}

	/**
	 * Double-clicking a selected list item opens its edit dialog; this listener is added only to
	 * the list.
	 */
	@Override
	public void mouseDoubleClick(MouseEvent e) {
		if (m_UIList.getSelection().length > 0) {
			EditElementAction editAction = new EditElementAction(TYPE_LIST);
			editAction.run();
		}
		setCTabDirty(true);
	}

	@Override
	public void mouseDown(MouseEvent e) {
	}

	@Override
	public void mouseUp(MouseEvent e) {
	}

	/**
	 * Moves the selected map row up one place by rebuilding the map's key order.
	 */
	public class MoveOneUpAction extends Action {

		@Override
		public void run() {
			// Returns when nothing is selected (-1) or the first row is selected, since that row
			// cannot move up.
			int selIndex = m_tableViewer.getTable().getSelectionIndex();
			if (selIndex == 0) {
				return;
			} else if (selIndex <= 0) {
				return;
			}
			boolean success = moveUp(selIndex);
			if (success == true) {
				// The cell editor is closed so it does not stay over the rebuilt rows.
				if(m_tableEditorText != null && m_tableEditorText.isDisposed() == false){
					m_tableEditorText.dispose();
				}	
				refreshTable();
				// Reselects the row at its new position.
				m_tableViewer.getTable().select(selIndex - 1);
				setCTabDirty(true);
			}
		}

		/**
		 * Copies the keys to a list, moves the key at index to index - 1 and rebuilds a
		 * LinkedHashMap in that order with the same values; keys [a, b, c] with index 2 become [a,
		 * c, b]. Returns false and logs when the attribute rejects the new map.
		 */
		public boolean moveUp(int index) {
			Map<String, String> map = ((MapAttribute) m_attribute).getValue();
			java.util.List<String> list = new ArrayList<String>();
			list.addAll(map.keySet());
			String elem = list.remove(index);
			list.add(index - 1, elem);
			Map<String, String> updatedMap = new LinkedHashMap<String, String>();
			for (String key : list) {
				updatedMap.put(key, map.get(key));
			}
			try {
				((MapAttribute) m_attribute).setValue(updatedMap);
				return true;
			} catch (UnsupportedTypeException e) {
				RTLogger.print(5, "Error moving table element up in ServerJobs MappingTable. ", e);
				return false;
			}
		}
	}

	/**
	 * Moves the selected map row down one place, mirroring MoveOneUpAction.
	 */
	public class MoveOneDownAction extends Action {

		@Override
		public void run() {
			int selIndex = m_tableViewer.getTable().getSelectionIndex();
			Map<String, String> map = ((MapAttribute) m_attribute).getValue();
			// Returns for the last row, which cannot move down, or when nothing is selected.
			if (selIndex == map.size() - 1) {
				return;
			} else if (selIndex <= -1) {
				return;
			}
			boolean success = moveDown(selIndex);
			if (success == true) {
				if(m_tableEditorText != null && m_tableEditorText.isDisposed() == false){
					m_tableEditorText.dispose();
				}
				refreshTable();
				m_tableViewer.getTable().select(selIndex + 1);
				setCTabDirty(true);
			}
		}

		/**
		 * Same rebuild as moveUp with the key moved to index + 1; keys [a, b, c] with index 0
		 * become [b, a, c].
		 */
		public boolean moveDown(int index) {
			Map<String, String> map = ((MapAttribute) m_attribute).getValue();
			java.util.List<String> list = new ArrayList<String>();
			list.addAll(map.keySet());
			String elem = list.remove(index);
			list.add(index + 1, elem);
			Map<String, String> updatedMap = new LinkedHashMap<String, String>();
			for (String key : list) {
				updatedMap.put(key, map.get(key));
			}
			try {
				((MapAttribute) m_attribute).setValue(updatedMap);
				return true;
			} catch (UnsupportedTypeException e) {
				RTLogger.print(5, "Error moving table element down in ServerJobs MappingTable. ", e);
				return false;
			}
		}
	}

	/**
	 * Deletes the selected entry of the list, map or drop-down after a confirmation dialog, then
	 * redraws that control.
	 */
	public class DeleteElementAction extends Action {

		private String m_type = null;

		/**
		 * Disables the action when the target control has no selection, which greys it out in the
		 * list's context menu.
		 */
		public DeleteElementAction(String type) {
			super("delete");
			setId("delete");
			setText("Delete");
			m_type = type;
			if (m_type.equals(TYPE_MAP)) {
				TableItem[] items = m_table.getSelection();
				if (items.length == 0) {
					setEnabled(false);
					return;
				}
			} else if( m_type.equals(TYPE_LIST)){
				String[] sel = m_UIList.getSelection();
				if (sel.length == 0) {
					setEnabled(false);
					return;
				}
			}
			else if( m_type.equals(TYPE_COMBO)){
				int selIndex = m_combo.getSelectionIndex();
				if(selIndex == -1) {
					setEnabled(false);
					return;
				}
			}
		}

		@Override
		public void run() {
			// The drop-down is redrawn on the attribute's current value, which may have moved to
			// the first remaining option.
			boolean deleted = deleteElement();
			if (deleted == true) {
				if (m_type.equals(TYPE_LIST)) {
					refreshList(null);
				} else if (m_type.equals(TYPE_MAP)) {
					refreshTable();
				} else if( m_type.equals(TYPE_COMBO)){
					refreshCombo(((SelectAttribute) m_attribute).getValue());
				}
			}
		}

		/**
		 * Returns false only when the user declines the dialog, where a result of 0 counts as
		 * Delete. Only the first selected item is used, and nothing is removed when that item is
		 * no longer in the attribute's data.
		 */
		public boolean deleteElement() {
			if (m_type.equals(TYPE_MAP)) {
				Map<String, String> map = ((MapAttribute) m_attribute).getValue();
				TableItem[] items = m_table.getSelection();
				if (items.length > 0) {
					TableItem selected = items[0];
					String key = selected.getText(0);
					if (map.containsKey(key)) {
						String msg = "Do you want to delete " + key;
						ShowSimpleDialog dialog = new ShowSimpleDialog(Display.getCurrent().getActiveShell(), "  Delete Element", msg, "Delete", "Cancel");
						int res = dialog.open();
						if (res != 0) {
							return false;
						}
						map.remove(key);
						setCTabDirty(true);
					}
				}
			} else if (m_type.equals(TYPE_LIST)) {
				ListAttribute attribute = (ListAttribute) m_attribute;
				java.util.List<String> list = attribute.getValue();
				String[] sel = m_UIList.getSelection();
				if (sel.length > 0) {
					if(list.contains(sel[0])){
						String msg = "Do you want to delete " + sel[0];
						ShowSimpleDialog dialog = new ShowSimpleDialog(Display.getCurrent().getActiveShell(), "  Delete Element", msg, "Delete", "Cancel");
						int res = dialog.open();
						if (res != 0) {
							return false;
						}
						// List.remove(Object) drops only the first equal element, so with
						// duplicates one copy stays.
						if(list.contains(sel[0])){
							list.remove(sel[0]);
							setCTabDirty(true);
						}
					}
				}
			} else if( m_type.equals(TYPE_COMBO)){
				SelectAttribute attribute = (SelectAttribute) m_attribute;
				java.util.List<String> list = attribute.getList();
				int selIndex = m_combo.getSelectionIndex();
				if(selIndex != -1){
					String sel = m_combo.getText();
					if(list.contains(sel)){
						String msg = "Do you want to delete the element '" + sel + "'";
						ShowSimpleDialog dialog = new ShowSimpleDialog(Display.getCurrent().getActiveShell(), "  Delete Element", msg, "Delete", "Cancel");
						int res = dialog.open();
						if (res != 0) {
							return false;
						}
						if(list.contains(sel)){
							list.remove(sel);
							// setValue takes only listed values, so the first remaining entry
							// replaces a selected value that was deleted.
							if (!list.contains(attribute.getValue()) && !list.isEmpty()) {
								try {
									attribute.setValue(list.get(0));
								} catch (UnsupportedTypeException e) {
									e.printStackTrace();
								}
							}
							setCTabDirty(true);
						}
					}
				}
			}
			return true;
		}
	}

	/**
	 * Opens an AdmConfigEditDialog for a new entry, adds the result to the target's data and
	 * redraws, selecting the new list or drop-down item.
	 */
	public class AddElementAction extends Action {

		private String m_type = null;

		public AddElementAction(String type) {
			super("add");
			setId("add");
			setText("Add");
			m_type = type;
		}

		@Override
		public void run() {
			String newVal = addElement();
			// A cancelled dialog or an empty result leads to no redraw.
			if (newVal != null && newVal.length() > 0) {
				if ( m_type.equals(TYPE_LIST)) {
					refreshList(newVal);
				} else if (m_type.equals(TYPE_MAP)) {
					refreshTable();
				} else if( m_type.equals(TYPE_COMBO)){
					refreshCombo(newVal);
				}
			}
		}

		public String addElement() {
			String newVal = null;
			if (m_type.equals(TYPE_MAP)) {
				AdmConfigEditDialog dialog = new AdmConfigEditDialog(Display.getCurrent().getActiveShell(), TYPE_MAP, ADD, null,
						m_attribute);
				int res = dialog.open();
				// A dialog result of 0 counts as confirmation. The map result is expected as a
				// two-element {key, value} array, and an existing key gets its value overwritten.
				if (res == 0) {
					String[] newValues = (String[]) dialog.getResult();
					if (newValues != null && newValues.length == 2) {
						Map<String, String> map = ((MapAttribute) m_attribute).getValue();
						map.put(newValues[0], newValues[1]);
						newVal = newValues[0];
						setCTabDirty(true);
					}
				}
			} else if (m_type.equals(TYPE_LIST)) {
				AdmConfigEditDialog dialog = new AdmConfigEditDialog(Display.getCurrent().getActiveShell(), TYPE_LIST, ADD, null,
						m_attribute);
				int res = dialog.open();
				if (res == 0) {
					String newValue = (String) dialog.getResult();
					if (newValue != null) {
						ListAttribute listAttribute = ((ListAttribute) m_attribute);
						java.util.List<String> list = listAttribute.getValue();
						// Appended even when the list already holds an equal value.
						list.add(newValue);
						newVal = newValue;
						setCTabDirty(true);
					}
				}
			} else if( m_type.equals(TYPE_COMBO)){
				AdmConfigEditDialog dialog = new AdmConfigEditDialog(Display.getCurrent().getActiveShell(), TYPE_COMBO, ADD, null,
						m_attribute);
				int res = dialog.open();
				if (res == 0) {
					String newValue = (String) dialog.getResult();
					if (newValue != null) {
						SelectAttribute attribute = ((SelectAttribute) m_attribute);
						java.util.List<String> list = attribute.getList();
						// The new option also becomes the selected value.
						list.add(newValue);
						try {
							attribute.setValue(newValue);
						} catch (UnsupportedTypeException e) {
							e.printStackTrace();
						}
						newVal = newValue;
						setCTabDirty(true);
					}
				}
			}
			return newVal;
		}
	}

	/**
	 * Opens an AdmConfigEditDialog prefilled with the selected list item or drop-down text and
	 * replaces that entry with the result.
	 */
	public class EditElementAction extends Action {

		private String m_type = null;

		/**
		 * Like DeleteElementAction, disables itself when the target has no selection.
		 */
		public EditElementAction(String type) {
			super("edit");
			setId("edit");
			setText("Edit");
			m_type = type;
			if (m_type.equals(TYPE_MAP)) {
				TableItem[] items = m_table.getSelection();
				if (items.length == 0) {
					setEnabled(false);
					return;
				}
			} else if( m_type.equals(TYPE_LIST)){
				String[] sel = m_UIList.getSelection();
				if (sel.length == 0) {
					setEnabled(false);
					return;
				}
			} else if( m_type.equals(TYPE_COMBO)){
				int selIndex = m_combo.getSelectionIndex();
				if(selIndex == -1) {
					setEnabled(false);
					return;
				}
			}
		}

		@Override
		public void run() {
			String newVal = editElement();
			// An unchanged value is still returned by editElement, so the control is redrawn and
			// the same item reselected.
			if (newVal != null && newVal.length() > 0) {
				if ( m_type.equals(TYPE_LIST)) {
					refreshList(newVal);
				} else if (m_type.equals(TYPE_MAP)) {
					refreshTable();
				} else if( m_type.equals(TYPE_COMBO)){
					refreshCombo(newVal);
				}
			}
		}

		/**
		 * Returns the new value, or null when the dialog is cancelled or the original entry has
		 * gone from the attribute. For the list only the first occurrence of the selected text is
		 * replaced.
		 */
		public String editElement() {
			String changedValue = null;
			if (m_type.equals(TYPE_LIST)) {
				String[] sel = m_UIList.getSelection();
				if (sel.length > 0) {
					String selected = sel[0];
					AdmConfigEditDialog dialog = new AdmConfigEditDialog(Display.getCurrent().getActiveShell(), TYPE_LIST, EDIT,
							selected, m_attribute);
					int res = dialog.open();
					if (res == 0) {
						changedValue = (String) dialog.getResult();
						if (changedValue != null && selected.equals(changedValue) == false) {
							java.util.List<String> list = ((ListAttribute) m_attribute).getValue();
							if (list.contains(selected)) {
								list.set(list.indexOf(selected), changedValue);
								setCTabDirty(true);
							} else {
								changedValue = null;
							}
						}
					}
				}
			} else if( m_type.equals(TYPE_COMBO)){
				String selection = m_combo.getText();
				if(selection != null) {
					AdmConfigEditDialog dialog = new AdmConfigEditDialog(Display.getCurrent().getActiveShell(), TYPE_COMBO, EDIT,
							selection, m_attribute);
					int res = dialog.open();
					if (res == 0) {
						changedValue = (String) dialog.getResult();
						if (changedValue != null && selection.equals(changedValue) == false) {
							java.util.List<String> list = ((SelectAttribute) m_attribute).getList();
							if (list.contains(selection)) {
								// The option is replaced in place and also becomes the selected
								// value.
								list.set(list.indexOf(selection), changedValue);
								try {
									((SelectAttribute) m_attribute).setValue(changedValue);
								} catch (UnsupportedTypeException e) {
									e.printStackTrace();
								}
								setCTabDirty(true);
							} else {
								changedValue = null;
							}
						}
					}
				}
			} else if(m_type.equals(TYPE_MAP)) {

			}
			return changedValue;
		}
	}
}
