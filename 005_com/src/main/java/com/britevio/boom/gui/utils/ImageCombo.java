/*
 * Builds the combo from a label for the image, a text field and an arrow button; items and images
 * sit in two parallel lists indexed alike, and m_selection points into them or is -1. The list is
 * a borderless shell holding a table, built on each drop-down and disposed on close. Picking in
 * it, or the up and down keys in the field, goes through select and then fires Selection, and the
 * widget setters are passed on to the children so the parts behave as one control.
 */
package com.britevio.boom.gui.utils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Combo box whose items carry an image: the image of the selected item is shown left of the
 * text, the list drops down below the field. Selecting an item sends a Selection event, every
 * change of the text a Modify event, both with this combo as source.
 */
public class ImageCombo extends Composite
{
	private Label			m_image;
	private Text			m_text;
	private Button			m_arrow;
	private Shell			m_popup		= null;
	private List<String>	m_items		= new ArrayList<String>();
	private List<Image>		m_images	= new ArrayList<Image>();
	private int				m_selection	= -1;

	/**
	 * @param parent the parent
	 * @param style SWT.BORDER and SWT.READ_ONLY are used
	 */
	public ImageCombo(Composite parent, int style)
	{
		// Only the border bit reaches the composite; READ_ONLY is passed on to the text field
		// below.
		super(parent, style & SWT.BORDER);
		GridLayout gl = new GridLayout(3, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.horizontalSpacing = 2;
		setLayout(gl);

		m_image = new Label(this, SWT.NONE);
		// The image cell is fixed at 16 pixels wide so the text does not shift when an image
		// appears or goes.
		m_image.setLayoutData(new GridData(16, SWT.DEFAULT));
		m_text = new Text(this, SWT.SINGLE | (style & SWT.READ_ONLY));
		m_text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		m_arrow = new Button(this, SWT.ARROW | SWT.DOWN);
		m_arrow.setLayoutData(new GridData(SWT.DEFAULT, SWT.FILL, false, true));

		m_text.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event event)
			{
				notifyListeners(SWT.Modify, new Event());
			}
		});
		Listener drop = new Listener() {
			public void handleEvent(Event event)
			{
				// The arrow toggles the list open or closed; a click into the field does so only
				// when it is not editable, so an editable field keeps taking the caret.
				if (event.widget == m_arrow || !m_text.getEditable())
					dropDown(m_popup == null);
			}
		};
		m_arrow.addListener(SWT.Selection, drop);
		m_text.addListener(SWT.MouseDown, drop);
		m_text.addListener(SWT.KeyDown, new Listener() {
			public void handleEvent(Event event)
			{
				int next = m_selection;
				// Example: with three items and item 2 selected, down gives min(2, 3) = 2, so
				// nothing changes and no event is sent; up with nothing selected gives 0.
				if (event.keyCode == SWT.ARROW_DOWN)
					next = Math.min(m_items.size() - 1, m_selection + 1);
				else if (event.keyCode == SWT.ARROW_UP)
					next = Math.max(0, m_selection - 1);
				if (next != m_selection)
				{
					select(next);
					notifyListeners(SWT.Selection, new Event());
				}
			}
		});
	}

	public void add(String item, Image image)
	{
		m_items.add(item);
		m_images.add(image);
	}

	/**
	 * Replaces the items by ones without image.
	 */
	public void setItems(String[] items)
	{
		m_items.clear();
		m_images.clear();
		for (String item : items)
			add(item, null);
		// The old selection index would no longer refer to these items, so it is cleared along
		// with the shown text and image.
		deselectAll();
	}

	/**
	 * Selects the item (text and image); an index out of range is ignored.
	 */
	public void select(int index)
	{
		if (index < 0 || index >= m_items.size())
			return;
		m_selection = index;
		m_image.setImage(m_images.get(index));
		m_text.setText(m_items.get(index));
	}

	public void deselectAll()
	{
		m_selection = -1;
		m_image.setImage(null);
		m_text.setText("");
	}

	public int getSelectionIndex()
	{
		return m_selection;
	}

	public String getText()
	{
		return m_text.getText();
	}

	/**
	 * Selects the item with that text, else shows the text without image.
	 */
	public void setText(String text)
	{
		int index = m_items.indexOf(text);
		if (index >= 0)
		{
			select(index);
		}
		else
		{
			// A text not among the items leaves no item selected, so getSelectionIndex returns -1
			// while the field shows the text.
			m_selection = -1;
			m_image.setImage(null);
			m_text.setText(text);
		}
	}

	public void setEditable(boolean editable)
	{
		m_text.setEditable(editable);
	}

	/**
	 * Copies the selected text to the clipboard.
	 */
	public void copy()
	{
		m_text.copy();
	}

	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		for (Control c : getChildren())
			c.setEnabled(enabled);
	}

	public void setBackground(Color color)
	{
		super.setBackground(color);
		m_image.setBackground(color);
		m_text.setBackground(color);
	}

	public void setToolTipText(String text)
	{
		super.setToolTipText(text);
		for (Control c : getChildren())
			c.setToolTipText(text);
	}

	public void setMenu(Menu menu)
	{
		super.setMenu(menu);
		m_image.setMenu(menu);
		m_text.setMenu(menu);
	}

	public void addModifyListener(ModifyListener listener)
	{
		addTypedListener(listener, SWT.Modify);
	}

	public void addSelectionListener(SelectionListener listener)
	{
		addTypedListener(listener, SWT.Selection, SWT.DefaultSelection);
	}

	/**
	 * Opens the list of items below the field, or closes it.
	 */
	private void dropDown(boolean open)
	{
		if (m_popup != null)
		{
			// An open list is always closed first, so opening again rebuilds it from the current
			// items.
			m_popup.dispose();
			m_popup = null;
		}
		// Nothing opens for an empty list or a disabled combo.
		if (!open || m_items.isEmpty() || !isEnabled())
			return;
		m_popup = new Shell(getShell(), SWT.NO_TRIM | SWT.ON_TOP);
		m_popup.setLayout(new org.eclipse.swt.layout.FillLayout());
		final Table table = new Table(m_popup, SWT.SINGLE | SWT.V_SCROLL | SWT.BORDER);
		for (int i = 0; i < m_items.size(); i++)
		{
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(m_items.get(i));
			item.setImage(m_images.get(i));
		}
		if (m_selection >= 0)
			table.setSelection(m_selection);
		table.addListener(SWT.MouseUp, new Listener() {
			public void handleEvent(Event event)
			{
				int index = table.getSelectionIndex();
				// The index is read before the list is disposed, since the table goes with it.
				dropDown(false);
				if (index >= 0)
				{
					select(index);
					notifyListeners(SWT.Selection, new Event());
				}
			}
		});
		table.addListener(SWT.Deactivate, new Listener() {
			public void handleEvent(Event event)
			{
				// Closing waits until the current event is done; the check covers a combo disposed
				// meanwhile, and if a click already closed the list the call does nothing.
				getDisplay().asyncExec(new Runnable() {
					public void run()
					{
						if (!isDisposed())
							dropDown(false);
					}
				});
			}
		});
		// The combo's bounds are relative to its parent, so they are mapped to display coordinates
		// to place the top-level popup right below the field.
		Rectangle bounds = getDisplay().map(getParent(), null, getBounds());
		// At most ten rows show: 25 items of height 18 give 18 * 10 + 4 = 184 pixels and the table
		// scrolls; the width is at least the combo's own.
		int height = table.getItemHeight() * Math.min(m_items.size(), 10) + 4;
		Point size = new Point(Math.max(bounds.width, table.computeSize(SWT.DEFAULT, SWT.DEFAULT).x), height);
		m_popup.setBounds(bounds.x, bounds.y + bounds.height, size.x, size.y);
		m_popup.open();
		table.setFocus();
	}
}
