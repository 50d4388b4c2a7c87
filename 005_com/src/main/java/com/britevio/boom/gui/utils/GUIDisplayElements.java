package com.britevio.boom.gui.utils;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.views.actions.AddDefaultContentMenuAction;
import com.britevio.log.RTLogger;

import java.util.Map;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

/**
 * This class represents utility methods and constructs for creating
 * SWT elements in a uniform approach (same look and behavior) in a fast and convenient way
 *
 */
public class GUIDisplayElements
{
	/* the background color of a 'label' */
	public static Color m_labelBkgrndColor = null;

	/**
	 * the label background color
	 * @return
	 */
	public static Color getLabelBackground(Composite parent)
	{
		// The color is cached in a static field, so the dummy label is built only once. Later
		// calls ignore parent and return the first value read. Setting the public field back to
		// null forces a new read.
		if (m_labelBkgrndColor==null)
		{
		    /* create a dummy label on which the background color of that label is taken from */
		    Label l = null;
		    // The parent is used only when the default display has no active shell.
		    if (Display.getDefault().getActiveShell()!=null)
		    {
		        /* use active shell rather than the passed parent composite to ensure that we will get the default system color of a label... */
		        l = new Label(Display.getDefault().getActiveShell(), SWT.NONE);
		    }
		    else
		    {
		        /* take the parent of the label and hope that it will return the default label system color */
		        l = new Label(parent, SWT.NONE);
		    }
			// The color must be read before dispose, because reading a property of a disposed
			// widget throws an SWTException.
			m_labelBkgrndColor = l.getBackground();
			l.dispose();
		}
		return m_labelBkgrndColor;
	}

	/**
	 * creates a read-ony text field with default colors applied but without a
	 * marker border as all text fields showed in default SWT.
	 * The background color used will be the default label background color,
	 * this ensures that the user is aware that its a read-only field (at least
	 * in default system environment ;-))
	 * @param section				the section or composite to place the element into
	 * @param labelName				the label name for that field
	 * @param fieldValue			the current default value for that field
	 * @param hSpan					the horizontal span of the field
	 * @param vSpan					the vertical span of the field
	 * @param hIndent				the indent to left
	 * @param vIndent				the indent to top
	 * @return						returns a Text element
	 */
	public Text addTextReadOnlyNoBorder(Composite section, String labelName, String fieldValue, int hSpan, int vSpan, int hIndent, int vIndent, Font font)
	{
		// When labelName is given, the label takes one grid cell and receives hIndent. The field
		// follows in the next cell without indent.
		if (labelName != null)
    	{
			Label label = new Label(section, SWT.NONE);
			label.setText(labelName);
	        GridData gdLabel = new GridData();
			gdLabel.verticalSpan = vSpan;
			gdLabel.horizontalIndent	= hIndent;
			gdLabel.verticalIndent		= vIndent;
			label.setLayoutData(gdLabel);
    	}

		// Unlike addTextReadOnly there is no SWT.BORDER, so together with the label background the
		// field looks like plain text.
		Text text = new Text(section, SWT.SINGLE);
		text.setBackground(getLabelBackground(section));
		text.setEditable(false);

		if (font != null)
			text.setFont(font);

		GridData gdText = new GridData();
		gdText.horizontalSpan = hSpan;
		gdText.verticalSpan = vSpan;

		// hIndent is applied once: to the label when there is one, otherwise to the field. Either
		// way the row starts hIndent pixels in.
		if (labelName == null)
			gdText.horizontalIndent	= hIndent;

		gdText.verticalIndent = vIndent;

		if (fieldValue != null)
			text.setText(fieldValue);

		text.setLayoutData(gdText);

		/* add context menu */
		addDefaultTextContentMenu(text, false);

		return text;
	}

	/**
	 * creates a read-ony text field with default colors applied but without a
	 * marker border as all text fields showed in default SWT.
	 * The multi-line flag is set so that the field is multiline.
	 * The background color used will be the default label background color,
	 * this ensures that the user is aware that its a read-only field (at least
	 * in default system environment ;-))
	 * @param section				the section or composite to place the element into
	 * @param labelName				the label name for that field
	 * @param fieldValue			the current default value for that field
	 * @param hSpan					the horizontal span of the field
	 * @param vSpan					the vertical span of the field
	 * @param hIndent				the indent to left
	 * @param vIndent				the indent to top
	 * @return						returns a Text element
	 */
	public Text addTextReadOnlyMulitLineNoBorder(Composite section, String labelName, String fieldValue, int hSpan, int vSpan, int hIndent, int vIndent, Font font)
	{
		if (labelName != null)
    	{
			Label label = new Label(section, SWT.NONE);
			label.setText(labelName);
	        GridData gdLabel = new GridData();
			gdLabel.verticalSpan = vSpan;
			gdLabel.horizontalIndent	= hIndent;
			gdLabel.verticalIndent		= vIndent;
			label.setLayoutData(gdLabel);
    	}

		Text text = new Text(section, SWT.MULTI);
		text.setBackground(getLabelBackground(section));
		text.setEditable(false);

		if (font != null)
			text.setFont(font);

		// Filling and grabbing in both directions lets the multi-line field take all the space its
		// cell offers.
		GridData gdText = new GridData(SWT.FILL, SWT.FILL, true, true);
		gdText.horizontalSpan = hSpan;
		gdText.verticalSpan = vSpan;

		if (labelName == null)
			gdText.horizontalIndent	= hIndent;

		gdText.verticalIndent = vIndent;

		if (fieldValue != null)
			text.setText(fieldValue);

		text.setLayoutData(gdText);

		/* add context menu */
		addDefaultTextContentMenu(text, false);

		return text;
	}

	/**
	 * creates a read-ony text field with the default label background color applied
	 * @param section				the section or composite to place the element into
	 * @param labelName				the label name for that field
	 * @param fieldValue			the current default value for that field
	 * @param hSpan					the horizontal span of the field
	 * @param vSpan					the vertical span of the field
	 * @param hIndent				the indent to left
	 * @param vIndent				the indent to top
	 * @param bgColor				not used, the label background color is applied
	 * @return						returns a Text element
	 */
	public Text addTextReadOnly(Composite section, String labelName, String fieldValue, int hSpan, int vSpan, int hIndent, int vIndent, Color bgColor, Font font)
	{
		if (labelName != null)
    	{
			Label label = new Label(section, SWT.NONE);
			label.setText(labelName);
	        GridData gdLabel = new GridData();
			gdLabel.verticalSpan = vSpan;
			gdLabel.verticalAlignment	= SWT.CENTER;
			gdLabel.horizontalIndent	= hIndent;
			gdLabel.verticalIndent		= vIndent;

			label.setLayoutData(gdLabel);
    	}

		// This variant keeps the border. Besides that, it differs from addTextReadOnlyNoBorder in
		// filling horizontally and centering vertically.
		Text text = new Text(section, SWT.SINGLE | SWT.BORDER);
		text.setBackground(getLabelBackground(section));
		text.setEditable(false);

		if (font != null)
			text.setFont(font);

		GridData gdText = new GridData(GridData.FILL_HORIZONTAL);
		gdText.horizontalSpan = hSpan;
		gdText.verticalSpan = vSpan;
		gdText.verticalAlignment = SWT.CENTER;

		if (labelName == null)
			gdText.horizontalIndent	= hIndent;

		gdText.verticalIndent = vIndent;

		if (fieldValue != null)
			text.setText(fieldValue);

		text.setLayoutData(gdText);

		/* add context menu */
		addDefaultTextContentMenu(text, false);

		return text;
	}

	/**
	 * creates a default laber for this application
	 * @param section
	 * @param labelName
	 * @param hSpan
	 * @param vSpan
	 * @param hIndent
	 * @param vIndent
	 * @param hAlign
	 * @param vAlign
	 * @return
	 */
	public Label addLabel(Composite section, String labelName, int hSpan, int vSpan, int hIndent, int vIndent, int hAlign, int vAlign, Font font)
	{
		// A null labelName creates nothing and returns null, so callers must check the result.
		if (labelName==null)
			return null;

		Label label = new Label(section, SWT.NONE);
		label.setText(labelName);

		if (font!=null)
			label.setFont(font);

        GridData gdLabel = new GridData();
		gdLabel.horizontalSpan		= hSpan;
		gdLabel.verticalSpan		= vSpan;
		gdLabel.horizontalIndent	= hIndent;
		gdLabel.verticalIndent		= vIndent;
		gdLabel.horizontalAlignment		= hAlign;
		gdLabel.verticalAlignment		= vAlign;

		label.setLayoutData(gdLabel);

		return label;
	}

	/**
	 * creates a read-only label that looks just like a text field
	 * @param section				the section or composite to place the element into
	 * @param labelName				the label name for that field
	 * @param fieldValue			the current default value for that field
	 * @param hSpan					the horizontal span of the field
	 * @param vSpan					the vertical span of the field
	 * @param vIndent				the indent to top
	 * @param hIndent				the horizontal indent to left
	 * @return						returns a Label element, same
	 * top left corner position as the Text element
	 */
	public Label addTextField(Composite section, String labelName, String fieldValue, int hSpan, int vSpan, int vIndent, int hIndent, Font font)
	{
		// The parameter order here is vIndent then hIndent, the reverse of the other add methods.
		// hIndent goes only to the caption label; the value gets no horizontal indent even when
		// there is no caption.
		if (labelName!=null)
        {
	        Label l_label = new Label(section, SWT.NONE);
	        l_label.setText(labelName);
	        GridData gdLabel = new GridData();
			gdLabel.verticalSpan = vSpan;
			gdLabel.verticalAlignment = SWT.CENTER;
			gdLabel.verticalIndent = vIndent;
			gdLabel.horizontalIndent = hIndent;
			l_label.setLayoutData(gdLabel);
        }

        // The value is held in a Label, not a Text. It therefore has no border, no caret and no
        // context menu, and its text cannot be selected or copied.
        Label l_text= new Label(section, SWT.NONE);

		if (fieldValue!=null)
        	l_text.setText(fieldValue);

		if (font!=null)
			l_text.setFont(font);

		GridData gdText = new GridData();
		gdText.horizontalSpan = hSpan;
		gdText.verticalSpan = vSpan;
		gdText.verticalAlignment = SWT.CENTER;
		gdText.verticalIndent = vIndent;

		l_text.setLayoutData(gdText);

        return l_text;
	}

	/**
	 * creates a single-line input field with default colors applied
	 * @param section				the section or composite to place the element into
	 * @param labelName				the label name for that field
	 * @param fieldValue			the current default value for that field
	 * @param hSpan					the horizontal span of the field
	 * @param vSpan					the vertical span of the field
	 * @param hIndent				the indent to left
	 * @param vIndent				the indent to top
	 * @param widthHint				the width hint for layouter
	 * @param l						the modification listener to use for this field, if notifications
	 * are handled when string changes
	 * @return						returns a Text element
	 */
	public Text addInputFieldSingle(Composite section, String fieldName, String labelName, String fieldValue, int hSpan, int vSpan, int hIndent, int vIndent, int widthHint, ModifyListener l)
	{
		if (labelName != null)
    	{
        	Label label = new Label(section, SWT.NONE);
        	label.setText(labelName);
	        GridData gdLabel = new GridData();
			gdLabel.verticalSpan = vSpan;
			gdLabel.verticalAlignment = SWT.CENTER;
			gdLabel.verticalIndent = vIndent;
			gdLabel.horizontalIndent = hIndent;
			label.setLayoutData(gdLabel);
	    }

		Text text = new Text(section, SWT.SINGLE | SWT.BORDER);
		text.setEditable(true);

        GridData gdText = new GridData(GridData.FILL_HORIZONTAL);
		gdText.horizontalSpan = hSpan;
		gdText.verticalSpan = vSpan;
		gdText.verticalAlignment = SWT.CENTER;
		gdText.verticalIndent = vIndent;
		gdText.widthHint = widthHint;

		if (fieldValue!=null)
        	text.setText(fieldValue);

		// The initial value is set before the modify listener is added, so filling it in does not
		// notify l. fieldName is stored as widget data and can be read back with getData().
		text.setData(fieldName);

		/* add listener */
		if (l!=null)
			text.addModifyListener(l);

		text.setLayoutData(gdText);

		/* add context menu */
		addDefaultTextContentMenu(text, true);

        return text;
	}


	/**
	 * creates a single-line password field with default colors applied
	 * @param section				the section or composite to place the element into
	 * @param labelName				the label name for that field
	 * @param fieldValue			the current default value for that field
	 * @param hSpan					the horizontal span of the field
	 * @param vSpan					the vertical span of the field
	 * @param hIndent				the indent to left
	 * @param vIndent				the indent to top
	 * @param widthHint				the width hint for layouter
	 * @param l						the modification listener to use for this field, if notifications
	 * are handled when string changes
	 * @return						returns a Text element
	 */
	public Text addPasswordField(Composite section, String fieldName, String labelName, String fieldValue, int hSpan, int vSpan, int hIndent, int vIndent, int widthHint, ModifyListener l)
	{
		if (labelName != null)
    	{
        	Label label = new Label(section, SWT.NONE);
        	label.setText(labelName);
	        GridData gdLabel = new GridData();
			gdLabel.verticalSpan = vSpan;
			gdLabel.verticalAlignment = SWT.CENTER;
			gdLabel.verticalIndent = vIndent;
			gdLabel.horizontalIndent = hIndent;
			label.setLayoutData(gdLabel);
	    }

		// SWT.PASSWORD masks the typed characters. Otherwise the field matches
		// addInputFieldSingle.
		Text text = new Text(section, SWT.SINGLE | SWT.BORDER | SWT.PASSWORD);
		text.setEditable(true);

        GridData gdText = new GridData(GridData.FILL_HORIZONTAL);
		gdText.horizontalSpan = hSpan;
		gdText.verticalSpan = vSpan;
		gdText.verticalAlignment = SWT.CENTER;
		gdText.verticalIndent = vIndent;
		gdText.widthHint = widthHint;

		if (fieldValue!=null)
        	text.setText(fieldValue);

		text.setData(fieldName);

		/* add listener */
		if (l!=null)
			text.addModifyListener(l);

		text.setLayoutData(gdText);

		/* add context menu */
		addDefaultTextContentMenu(text, true);

        return text;
	}

	/**
	 * creates a single-line input field with default colors applied, its context menu
	 * is created with setEnabled=false
	 * @param section				the section or composite to place the element into
	 * @param labelName				the label name for that field
	 * @param fieldValue			the current default value for that field
	 * @param hSpan					the horizontal span of the field
	 * @param vSpan					the vertical span of the field
	 * @param hIndent				the indent to left
	 * @param vIndent				the indent to top
	 * @param hSize					the width hint for layouter
	 * @param l						the modification listener to use for this field, if notifications
	 * are handled when string changes
	 * @return						returns a Text element
	 */
	public Text addInputFieldSingleNoListeners(Composite section, String fieldName, String labelName, String fieldValue, int hSpan, int vSpan, int hIndent, int vIndent, int hSize, ModifyListener l)
	{
		if (labelName != null)
    	{
        	Label label = new Label(section, SWT.NONE);
        	label.setText(labelName);
	        GridData gdLabel = new GridData();
			gdLabel.verticalSpan = vSpan;
			gdLabel.verticalAlignment = SWT.CENTER;
			gdLabel.verticalIndent = vIndent;
			gdLabel.horizontalIndent = hIndent;
			label.setLayoutData(gdLabel);
	    }

		Text text = new Text(section, SWT.SINGLE | SWT.BORDER);
		text.setEditable(true);

        GridData gdText = new GridData(GridData.FILL_HORIZONTAL);
		gdText.horizontalSpan = hSpan;
		gdText.verticalSpan = vSpan;
		gdText.verticalAlignment = SWT.CENTER;
		gdText.verticalIndent = vIndent;
		gdText.widthHint = hSize;

		if (fieldValue!=null)
        	text.setText(fieldValue);

		text.setData(fieldName);

		/* add listener */
		if (l!=null)
			text.addModifyListener(l);

		text.setLayoutData(gdText);

		/* add context menu */
		addDefaultTextContentMenu(text, false);

        return text;
	}

	/**
	 * creates an input styled text field with default colors applied
	 * @param section				the section or composite to place the element into
	 * @param fieldValue			the current default value for that field
	 * @param labelName				the label name for that field
	 * @param hSpan					the horizontal span of the field
	 * @param vSpan					the vertical span of the field
	 * @param hIndent				the indent to left
	 * @param vIndent				the indent to top
	 * @param ml					the modification listener to use for this field, if notifications
	 * are handled when string changes
	 * @return						the styled text component created
	 */
	public StyledText addStyledText(Composite section, String labelName, String fieldName, String fieldValue, int hSpan, int vSpan, int hIndent, int vIndent, ModifyListener ml)
	{
		StyledText styledText = null;

		/* if label name != null allocate label */
		if (labelName != null)
		{
			Label label = new Label(section, SWT.NONE);
			label.setText(labelName);

			GridData gdLabel = new GridData();
			gdLabel.verticalSpan 		= vSpan;
	        gdLabel.verticalIndent		= vIndent;
			gdLabel.horizontalIndent	= hIndent;

			label.setLayoutData(gdLabel);
		}

		/* create input field */
		styledText = new StyledText(section, SWT.SINGLE | SWT.BORDER);

		/* set content */
		if (fieldValue==null)
			fieldValue = ""; //$NON-NLS-1$

		// A null value was replaced by "" above, because SWT rejects a null text. No context menu
		// is added to a StyledText, and addDefaultTextContentMenu would not give it one.
		styledText.setText(fieldValue);

		styledText.setEditable(true);

		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = hSpan;
		gd.verticalSpan = vSpan;
		gd.verticalIndent = vIndent;

		styledText.setLayoutData(gd);

		/* set reference name */
		if (fieldName!=null)
			styledText.setData(fieldName);

		/* set listener */
		if (ml!=null)
			styledText.addModifyListener(ml);


		return styledText;
	}

	/**
	 * adds a uneditable dropdown combo to the section
	 * @param section				the section or composite to place the element into
	 * @param labelName				the label name for that field
	 * @param valueList				the list of values for that dropdown
	 * @param selection				the default selection that will be selected
	 * @param toolTip				the tooltip message (may be null)
	 * @param hSpan					the horizontal span of the field
	 * @param vSpan					the vertical span of the field
	 * @param hIndent				the indent to left
	 * @param vIndent				the indent to top
	 * @param listener				the listener that is fired when selection in the dropdown changes
	 * @return						returns a Combo element
	 */
	public CCombo addDropDown(Composite section, String fieldName, String labelName, String[] valueList, String selection, String toolTip, int hSpan, int vSpan, int hIndent, int vIndent, SelectionListener listener)
	{
		String[] comboList = null;

		if (labelName != null)
    	{
			Label label = new Label(section, SWT.NONE);
			GridData gdLabel = new GridData();
			gdLabel.horizontalIndent	= hIndent;
			gdLabel.verticalIndent		= vIndent;
			gdLabel.verticalSpan		= vSpan;
			gdLabel.verticalAlignment	= SWT.CENTER;
			label.setText(labelName);


			label.setLayoutData(gdLabel);
    	}

		// READ_ONLY limits the user to the listed values; nothing can be typed.
		CCombo combo = new CCombo(section, SWT.SINGLE | SWT.READ_ONLY | SWT.BORDER);
		// defaultBackground matches what enableField sets when the combo is re-enabled.
		combo.setBackground(BMUI.defaultBackground);

		GridData gdCombo = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gdCombo.horizontalSpan			= hSpan;

		gdCombo.verticalIndent			= vIndent;
		gdCombo.verticalSpan			= vSpan;
		gdCombo.verticalAlignment	= SWT.CENTER;

		comboList = valueList;

		// In this overload valueList must not be null, and neither may its entries, because each
		// entry is compared with equals.
		combo.setItems(comboList);

		if (toolTip != null)
		{
			combo.setToolTipText(toolTip);
		}


		if (selection != null)
		{
			int sel = -1;

			// The loop does not stop at the first match. With duplicate entries the last one is
			// selected, whereas addDropDownEditable stops at the first.
			for (int i=0; i<comboList.length;i++)
			{
				if (comboList[i].equals(selection))
				{
					sel = i;
				}
			}


			combo.select(sel);
		}

		combo.setData(fieldName);
		combo.setLayoutData(gdCombo);

		// The listener is added after the initial selection, so it only hears changes made by the
		// user.
		if (listener != null)
		{
			combo.addSelectionListener(listener);
		}

		/* add context menu (with copy and paste) */
		addDefaultTextContentMenu(combo, false);

		return combo;

	}


	/**
	 * adds an editable drop down combo to the section
	 * @param section				the section or composite to place the element into
	 * @param labelName				the label name for that field
	 * @param valueList				the list of values for that dropdown
	 * @param selection				the default selection that will be selected
	 * @param toolTip				the tooltip message (may be null)
	 * @param hSpan					the horizontal span of the field
	 * @param vSpan					the vertical span of the field
	 * @param hIndent				the indent to left
	 * @param vIndent				the indent to top
	 * @param ml					the listener that is fired when the text of the dropdown changes
	 * @return						returns a Combo element
	 */
	public CCombo addDropDownEditable(Composite section, String fieldName, String labelName, String[] valueList, String selection, String toolTip, int hSpan, int vSpan, int hIndent, int vIndent, ModifyListener ml)
	{
		String[] comboList = null;

		if (labelName != null)
    	{
			Label label = new Label(section, SWT.NONE);
			GridData gdLabel = new GridData();
			gdLabel.horizontalIndent	= hIndent;
			gdLabel.verticalIndent		= vIndent;
			gdLabel.verticalSpan		= vSpan;
			gdLabel.verticalAlignment	= SWT.CENTER;
			label.setText(labelName);


			label.setLayoutData(gdLabel);
    	}

		CCombo combo = new CCombo(section, SWT.SINGLE | SWT.BORDER);
		combo.setBackground(BMUI.defaultBackground);

		GridData gdCombo = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gdCombo.horizontalSpan			= hSpan;

		gdCombo.verticalIndent			= vIndent;
		gdCombo.verticalSpan			= vSpan;
		gdCombo.verticalAlignment	= SWT.CENTER;

		comboList = valueList;

		combo.setItems(comboList);

		if (toolTip != null)
		{
			combo.setToolTipText(toolTip);
		}


		if (selection != null)
		{
			int sel = -1;

			for (int i=0; i<comboList.length;i++)
			{
				if (comboList[i].equals(selection))
				{
					sel = i;
					break;
				}
			}

			// A selection that is not in the list is still shown as the combo's text, which only
			// an editable combo can display.
			if (sel!=-1)
				combo.select(sel);
			else
				combo.setText(selection);
		}

		combo.setData(fieldName);
		combo.setLayoutData(gdCombo);

		// The listener is added after the items and the initial selection are set, so that setup
		// does not reach ml.
		if (ml != null)
		{
			combo.addModifyListener(ml);
		}

		/* add context menu (with copy and paste) */
		addDefaultTextContentMenu(combo, false);

		return combo;

	}

	/**
	 * adds a uneditable dropdown combo to the section
	 * @param section				the section or composite to place the element into
	 * @param valueList				the list of values for that dropdown
	 * @param selection				the default selection that will be selected
	 * @param hSpan					the horizontal span of the field
	 * @param vSpan					the vertical span of the field
	 * @param vIndent				the indent to top
	 * @param ml					the listener that is fired when the text of the dropdown changes
	 * @return						returns a Combo element
	 */
	public CCombo addDropDown(Composite section, String fieldName, String[] valueList, String selection, int hSpan, int vSpan, int vIndent, ModifyListener ml)
	{
		String[] comboList = null;

		CCombo combo = new CCombo(section, SWT.SINGLE | SWT.READ_ONLY | SWT.BORDER);
		combo.setBackground(BMUI.defaultBackground);

		GridData gdCombo = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gdCombo.horizontalSpan			= hSpan;

		gdCombo.verticalIndent			= vIndent;
		gdCombo.verticalSpan			= vSpan;
		gdCombo.verticalAlignment	= SWT.CENTER;

		// This overload accepts a null valueList: the combo stays empty and selection is ignored.
		// It creates no label and applies no horizontal indent.
		if (valueList!=null)
		{
			comboList = valueList;

			combo.setItems(comboList);

			if (selection != null)
			{
				int sel = -1;

				for (int i=0; i<comboList.length;i++)
				{
					if (comboList[i].equals(selection))
					{
						sel = i;
					}
				}

				combo.select(sel);
			}
		}


		combo.setData(fieldName);
		combo.setLayoutData(gdCombo);

		if (ml != null)
		{
			combo.addModifyListener(ml);
		}

		/* add context menu (with copy and paste) */
		addDefaultTextContentMenu(combo, false);

		return combo;

	}

	/**
	 * adds a drop down that may contain images
	 * @param section
	 * @param fieldName
	 * @param labelName
	 * @param imageList
	 * @param textList
	 * @param selection
	 * @param toolTip
	 * @param hSpan
	 * @param vSpan
	 * @param hIndent
	 * @param vIndent
	 * @param ml
	 * @return
	 */
	public ImageCombo addDropDownWithImage(Composite section, String fieldName, String labelName, Map<String, Image> imageList, String[] textList, String selection, String toolTip, int hSpan, int vSpan, int hIndent, int vIndent, ModifyListener ml)
	{
		if (labelName != null)
    	{
			Label label = new Label(section, SWT.NONE);
			GridData gdLabel = new GridData();
			gdLabel.horizontalIndent	= hIndent;
			gdLabel.verticalIndent		= vIndent;
			gdLabel.verticalSpan		= vSpan;
			gdLabel.verticalAlignment	= SWT.CENTER;
			label.setText(labelName);


			label.setLayoutData(gdLabel);
    	}

		/* create combo */
		ImageCombo combo = new ImageCombo(section, SWT.READ_ONLY | SWT.BORDER);

		combo.setBackground(BMUI.defaultBackground);

		GridData gdCombo = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gdCombo.horizontalSpan			= hSpan;

		gdCombo.verticalIndent			= vIndent;
		gdCombo.verticalSpan			= vSpan;
		gdCombo.verticalAlignment	= SWT.CENTER;

		/* add all items */
		for (int m=0; m<textList.length; m++)
		{
			/* only add items that also have matching icons */
			if (imageList.containsKey(textList[m]))
			{
				// Only texts that have an image in imageList become items, in textList order. Item
				// positions can therefore differ from textList positions. Neither textList nor
				// imageList may be null.
				combo.add(textList[m], imageList.get(textList[m]));
			}
		}

		if (toolTip != null)
		{
			combo.setToolTipText(toolTip);
		}


		int sel = -1;
		int pos = 0;

		for (int i=0; i<textList.length;i++)
		{
			if (imageList.containsKey(textList[i]))
			{
				if (textList[i].equals(selection))
				{
					sel = pos;
				}
				pos++;
			}
		}

		combo.select(sel);

		combo.setData(fieldName);
		combo.setLayoutData(gdCombo);

		if (ml != null)
		{
			combo.addModifyListener(ml);
		}

		/* add context menu (with copy and paste) */
		addDefaultTextContentMenu(combo, false);

		return combo;
	 }


	/**
	 * add list to section
	 * @param comp					the composite to place the list to
	 * @param fieldName				the name of the field
	 * @param labelName				the name of the label (can be null for no label)
	 * @param itemList				the items to add to the list
	 * @param hSpan					not used
	 * @param vSpan					the vertical span of the label
	 * @param heightHint			the height hint for the list
	 * @param widthHint				the width hint for the list
	 * @param vIndent				the vertical indent of the label from top
	 * @param l						the optional selection listener to place on the list
	 * @return						returns the list element
	 */
	public List addList(Composite comp, String fieldName, String labelName, String[] itemList, int hSpan, int vSpan, int heightHint, int widthHint, int vIndent, SelectionListener l)
	{
		if (labelName != null)
    	{
        	Label label = new Label(comp, SWT.NONE);
        	label.setText(labelName);
	        GridData gdLabel = new GridData();
			gdLabel.verticalSpan		= vSpan;
			gdLabel.verticalIndent		= vIndent;

			label.setLayoutData(gdLabel);
	    }

		List list= new List(comp, SWT.SINGLE | SWT.V_SCROLL | SWT.BORDER);

		// The layout data carries only size hints. hSpan is not applied, so the list takes one
		// column.
		GridData gdList = new GridData();

		gdList.heightHint = heightHint;
		gdList.widthHint = widthHint;

		list.setLayoutData(gdList);

		if (itemList!=null)
			list.setItems(itemList);

		list.setData(fieldName);

		// This selects the first item. With an empty or null itemList nothing is selected, because
		// out-of-range indices are ignored.
		list.setSelection(0);

		if (l!=null)
		{
			list.addSelectionListener(l);
		}

		return list;
	}

	/**
	 * creates a read-only multi-line input field that wraps its content with default colors applied
	 * @param section				the section or composite to place the element into
	 * @param labelName				the label name for that field
	 * @param fieldValue			the current default value for that field
	 * @param hSpan					the horizontal span of the field
	 * @param vSpan					the vertical span of the field
	 * @param hIndent				the indent to left
	 * @param vIndent				the indent to top
	 * @param heightHint			the height hint for layouter
	 * @param widthHint				the width hint for layouter
	 * @return						returns a Text element
	 */
	public Text addMultiLineFieldReadOnlyWrap(Composite section, String fieldName, String labelName, String fieldValue, int hSpan, int vSpan, int heightHint, int widthHint, int hIndent, int vIndent)
	{
		Text text = addInputFieldMultiLineWrap(section, fieldName, labelName, fieldValue, hSpan, vSpan, heightHint, widthHint, hIndent, vIndent, null);
		// setEditable reads the Text's context menu without a null check. This works only because
		// addInputFieldMultiLineWrap has already attached a menu. The next call then replaces that
		// menu with a new one.
		setEditable(text, false);

		/* add context menu */
		addDefaultTextContentMenu(text, false);

		return text;
	}

	/**
	 * creates a multi-line input field with default colors applied
	 * @param section				the section or composite to place the element into
	 * @param labelName				the label name for that field
	 * @param fieldValue			the current default value for that field
	 * @param hSpan					the horizontal span of the field
	 * @param vSpan					the vertical span of the field
	 * @param hIndent				the indent to left
	 * @param vIndent				the indent to top
	 * @param heightHint			the height hint for layouter
	 * @param widthHint				the width hint for layouter
	 * @return						returns a Text element
	 */
	public Text addInputFieldMultiLine(Composite section, String fieldName, String labelName, String fieldValue, int hSpan, int vSpan, int heightHint, int widthHint, int hIndent, int vIndent, ModifyListener ml)
	{
		if (labelName != null)
    	{
        	Label label = new Label(section, SWT.NONE);
        	label.setText(labelName);
	        GridData gdLabel = new GridData();
			gdLabel.verticalSpan = vSpan;
			gdLabel.verticalAlignment = GridData.BEGINNING;
			gdLabel.verticalIndent = vIndent;
			gdLabel.horizontalIndent = hIndent;

			label.setLayoutData(gdLabel);
	    }

		// H_SCROLL without WRAP keeps long lines unbroken and scrolls them horizontally. This
		// builds the same field as addInputFieldMultiLineNoWrap.
		Text text = new Text(section, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL |  SWT.V_SCROLL);
		text.setEditable(true);

		/* set default text */
		if (fieldValue==null)
			fieldValue = ""; //$NON-NLS-1$
		// A null value becomes "" first, because SWT rejects a null text with an
		// IllegalArgumentException.
		text.setText( fieldValue );

		GridData gdText = new GridData(GridData.FILL_HORIZONTAL);
		gdText.horizontalSpan = hSpan;
		gdText.verticalSpan = vSpan;
		gdText.verticalAlignment = GridData.BEGINNING;
		gdText.verticalIndent = vIndent;

		gdText.widthHint  = widthHint;
		gdText.heightHint = heightHint;

		text.setData(fieldName);

		/* add modify listener */
		if (ml!=null)
			text.addModifyListener(ml);

		text.setLayoutData(gdText);

		/* add context menu */
		addDefaultTextContentMenu(text, true);

		/* add tab traverse listener */
		text.addTraverseListener(
			new TraverseListener()
			{

				public void keyTraversed(TraverseEvent e)
				{
					/* let tab keys traverse out of the multi-line field */
					if (e.detail == SWT.TRAVERSE_TAB_NEXT || e.detail == SWT.TRAVERSE_TAB_PREVIOUS)
					{
						// In a SWT.MULTI Text, Tab is normally inserted as a character. Setting
						// doit lets Tab and Shift+Tab move focus to the next or previous control
						// instead.
						e.doit = true;
					}
				}

			}
		);

        return text;
	}

	/**
	 * creates a multi-line input field that doesnt wrap its content with default colors applied
	 * @param section				the section or composite to place the element into
	 * @param labelName				the label name for that field
	 * @param fieldValue			the current default value for that field
	 * @param hSpan					the horizontal span of the field
	 * @param vSpan					the vertical span of the field
	 * @param hIndent				the indent to left
	 * @param vIndent				the indent to top
	 * @param heightHint			the height hint for layouter
	 * @param widthHint				the width hint for layouter
	 * @return						returns a Text element
	 */
	public Text addInputFieldMultiLineNoWrap(Composite section, String fieldName, String labelName, String fieldValue, int hSpan, int vSpan, int heightHint, int widthHint, int hIndent, int vIndent, ModifyListener ml)
	{
		if (labelName != null)
    	{
        	Label label = new Label(section, SWT.NONE);
        	label.setText(labelName);
	        GridData gdLabel = new GridData();
			gdLabel.verticalSpan = vSpan;
			gdLabel.verticalAlignment = GridData.BEGINNING;
			gdLabel.verticalIndent = vIndent;
			gdLabel.horizontalIndent = hIndent;

			label.setLayoutData(gdLabel);
	    }

		Text text = new Text(section, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL |  SWT.V_SCROLL);
		text.setEditable(true);

		/* set default text */
		if (fieldValue==null)
			fieldValue = ""; //$NON-NLS-1$
		text.setText( fieldValue );

		GridData gdText = new GridData(GridData.FILL_HORIZONTAL);
		gdText.horizontalSpan = hSpan;
		gdText.verticalSpan = vSpan;
		gdText.verticalAlignment = GridData.BEGINNING;
		gdText.verticalIndent = vIndent;

		gdText.widthHint  = widthHint;
		gdText.heightHint = heightHint;

		text.setData(fieldName);

		/* add listener */
		if (ml!=null)
			text.addModifyListener(ml);

		text.setLayoutData(gdText);

		/* add context menu */
		addDefaultTextContentMenu(text, true);

		/* add tab traverse listener */
		text.addTraverseListener(
				new TraverseListener()
				{

					public void keyTraversed(TraverseEvent e)
					{
						/* let tab keys traverse out of the multi-line field */
						if (e.detail == SWT.TRAVERSE_TAB_NEXT || e.detail == SWT.TRAVERSE_TAB_PREVIOUS)
						{
							// Same rule as in addInputFieldMultiLine: Tab and Shift+Tab leave the
							// field rather than insert a tab.
							e.doit = true;
						}
					}

				}
			);

        return text;
	}

	/**
	 * creates a multi-line input field that wrappes its content with default colors applied
	 * @param section				the section or composite to place the element into
	 * @param labelName				the label name for that field
	 * @param fieldValue			the current default value for that field
	 * @param hSpan					the horizontal span of the field
	 * @param vSpan					the vertical span of the field
	 * @param hIndent				the indent to left
	 * @param vIndent				the indent to top
	 * @param heightHint			the height hint for layouter
	 * @param widthHint				the width hint for layouter
	 * @return						returns a Text element
	 */
	public Text addInputFieldMultiLineWrap(Composite section, String fieldName, String labelName, String fieldValue, int hSpan, int vSpan, int heightHint, int widthHint, int hIndent, int vIndent, ModifyListener ml)
	{
		if (labelName != null)
    	{
        	Label label = new Label(section, SWT.NONE);
        	label.setText(labelName);
	        GridData gdLabel = new GridData();
			gdLabel.verticalSpan = vSpan;
			gdLabel.verticalAlignment = GridData.BEGINNING;
			gdLabel.verticalIndent = vIndent;
			gdLabel.horizontalIndent = hIndent;

			label.setLayoutData(gdLabel);
	    }

		// WRAP breaks lines at the field width, which is why only a vertical scroll bar is
		// requested.
		Text text = new Text(section, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.WRAP);
		text.setEditable(true);

		if (fieldValue == null)
		{
			fieldValue = ""; //$NON-NLS-1$
		}

		text.setText( fieldValue );

		GridData gdText = new GridData(SWT.FILL, SWT.FILL, true, false);
		gdText.horizontalSpan = hSpan;
		gdText.verticalSpan = vSpan;
		// This overrides the FILL passed to the constructor. Vertically the field sits at the top
		// at heightHint instead of filling its cell.
		gdText.verticalAlignment = GridData.BEGINNING;
		gdText.verticalIndent = vIndent;

		gdText.widthHint  = widthHint;
		gdText.heightHint = heightHint;

		text.setData(fieldName);

		/* add listener */
		if (ml!=null)
			text.addModifyListener(ml);

		text.setLayoutData(gdText);

		/* add context menu */
		addDefaultTextContentMenu(text, true);

		/* add tab traverse listener */
		text.addTraverseListener(
			new TraverseListener()
			{

				public void keyTraversed(TraverseEvent e)
				{
					/* let tab keys traverse out of the multi-line field */
					if (e.detail == SWT.TRAVERSE_TAB_NEXT || e.detail == SWT.TRAVERSE_TAB_PREVIOUS)
					{
						e.doit = true;
					}
				}

			}
		);

        return text;
	}

	/**
	 * creates a radio button
	 * @param section				the section or composite to place the element into
	 * @param fieldName				the field name for that field
	 * @param buttonText			the text of the button
	 * @param selected				flag indicating whether this button is pre-selected or not
	 * @param hSpan					the horizontal span of the field
	 * @param vSpan					the vertical span of the field
	 * @param hIndent				the indent to left
	 * @param vIndent				the indent to top
	 * @param l						a selection listener for that button
	 * @return						returns a Radio Button element
	 */
	public Button addRadioButton(Composite section, String fieldName, String buttonText, boolean selected, int hSpan, int vSpan, int hIndent, int vIndent, SelectionListener l)
	{
		// Radio buttons that share a parent form one group, in which selecting one clears the
		// others. Each group therefore needs its own composite.
		Button button = new Button(section, SWT.RADIO);
		button.setText( buttonText );
        button.setSelection( selected );
		GridData gdButton = new GridData();
		gdButton.horizontalSpan = hSpan;
		gdButton.verticalSpan = vSpan;
		gdButton.verticalAlignment = GridData.BEGINNING;
		gdButton.horizontalIndent = hIndent;
		gdButton.verticalIndent = vIndent;

		if (fieldName!=null)
			button.setData(fieldName);

		if (l!=null)
			button.addSelectionListener(l);

		button.setLayoutData(gdButton);

		return button;
	}

	/**
	 * creates a checkbox button
	 * @param section				the section or composite to place the element into
	 * @param fieldName				the field name for that field
	 * @param buttonText			the text of the button
	 * @param selected				flag indicating whether this button is pre-selected or not
	 * @param hSpan					the horizontal span of the field
	 * @param vSpan					the vertical span of the field
	 * @param vIndent				the indent to top
	 * @param l						a selection listener for that button
	 * @return						returns a checkbox button element
	 */
	public Button addCheckbox(Composite section, String fieldName, String buttonText, boolean selected, int hSpan, int vSpan, int vIndent, SelectionListener l)
	{
		Button button = new Button( section, SWT.CHECK );
		if (buttonText != null)
		{
			button.setText( buttonText );
		}
		button.setSelection( selected );
		GridData gdButton = new GridData();
		gdButton.horizontalSpan = hSpan;
		gdButton.verticalSpan = vSpan;
		gdButton.verticalAlignment = SWT.CENTER;
		gdButton.verticalIndent = vIndent;

		if (fieldName!=null)
			button.setData(fieldName);

		if (l!=null)
			button.addSelectionListener(l);

		button.setLayoutData(gdButton);
		return button;
	}

	/**
	 * creates a checkbox button
	 * @param section				the section or composite to place the element into
	 * @param fieldName				the field name for that field
	 * @param buttonText			the text of the button
	 * @param selected				flag indicating whether this button is pre-selected or not
	 * @param l						a selection listener for that button
	 * @return						returns a checkbox button element
	 */
	public Button addCheckbox(Composite section, String fieldName, String buttonText, boolean selected, SelectionListener l)
	{
		// This overload sets no layout data, so the button uses the parent layout's defaults.
		Button button = new Button( section, SWT.CHECK );
		button.setText( buttonText );
		button.setSelection( selected );

		if (fieldName!=null)
			button.setData(fieldName);

		if (l!=null)
			button.addSelectionListener(l);

		return button;
	}

	/**
	 * creates a checkbox button
	 * @param section				the section or composite to place the element into
	 * @param fieldName				the field name for that field
	 * @param buttonText			the text of the button
	 * @param selected				flag indicating whether this button is pre-selected or not
	 * @param hSpan					the horizontal span of the field
	 * @param vSpan					the vertical span of the field
	 * @param vIndent				the indent to top
	 * @param img					an optional image for that button
	 * @param l						a selection listener for that button
	 * @return						returns a checkbox button element
	 */
	public Button addCheckbox(Composite section, String fieldName, String buttonText, boolean selected, int hSpan, int vSpan, int vIndent, Image img, SelectionListener l)
	{
		// Delegates to the layout overload and adds the image only when one is given.
		Button button = addCheckbox(section, fieldName, buttonText, selected, hSpan, vSpan, vIndent, l);

		if (img		!= null)
			button.setImage(img);

		return button;
	}

	/**
	 * creates a button
	 * @param section				the section or composite to place the element into
	 * @param fieldName				the field name for that field
	 * @param buttonText			the text of the button
	 * @param enabled				flag indicating whether this button is enabled or not
	 * @param widthHint				min width of this button
	 * @param heightHint			not used
	 * @param vIndent				the vertical indent
	 * @param style					SWT::Style to apply to this button
	 * @param l						a selection listener for that button
	 * @return						returns a button element
	 */
	public Button addButton(Composite section, String fieldName, String buttonText, boolean enabled, int widthHint, int heightHint, int vIndent, int style, SelectionListener l)
	{
		// style is used as given, so the caller chooses PUSH, TOGGLE, ARROW and the like.
		Button button = new Button( section, style);

		GridData gd = new GridData();
		gd.verticalAlignment = SWT.TOP;
		gd.minimumWidth = widthHint;
		gd.verticalIndent = vIndent;

		if (buttonText != null)
		{
			button.setText( buttonText );
		}

		button.setEnabled( enabled );

		if (fieldName!=null)
			button.setData(fieldName);

		if (l!=null)
			button.addSelectionListener(l);

		button.setLayoutData(gd);

		button.computeSize(-1, -1);

		return button;
	}

	/**
	 * creates a button
	 * @param section				the section or composite to place the element into
	 * @param fieldName				the field name for that field
	 * @param buttonText			the text of the button
	 * @param enabled				flag indicating whether this button is enabled or not
	 * @param widthHint				min width of this button
	 * @param heightHint			not used
	 * @param vIndent				the vertical indent
	 * @param l						a selection listener for that button
	 * @return						returns a button element
	 */
	public Button addButton(Composite section, String fieldName, String buttonText, boolean enabled, int widthHint, int heightHint, int vIndent, SelectionListener l)
	{
		Button button = new Button( section, SWT.PUSH);

		GridData gd = new GridData();
		gd.verticalAlignment = SWT.TOP;
		gd.minimumWidth = widthHint;
		gd.verticalIndent = vIndent;

		if (buttonText != null)
		{
			button.setText( buttonText );
		}

		button.setEnabled( enabled );

		if (fieldName!=null)
			button.setData(fieldName);

		if (l!=null)
			button.addSelectionListener(l);

		button.setLayoutData(gd);

		button.computeSize(-1, -1);

		return button;
	}

	/**
	 * creates a button
	 * @param section				the section or composite to place the element into
	 * @param fieldName				the field name for that field
	 * @param buttonText			the text of the button
	 * @param enabled				flag indicating whether this button is enabled or not
	 * @param l						a selection listener for that button
	 * @return						returns a button element
	 */
	public Button addButton(Composite section, String fieldName, String buttonText, boolean enabled, SelectionListener l)
	{
		Button button = new Button( section, SWT.PUSH );
		if (buttonText != null)
		{
			button.setText( buttonText );
		}

		button.setEnabled( enabled );

		if (fieldName!=null)
			button.setData(fieldName);

		if (l!=null)
			button.addSelectionListener(l);

		button.computeSize(-1, -1);
		return button;
	}

	/**
	 * creates a url link
	 * @param section				the section or composite to place the element into
	 * @param linkName				the field name for that link
	 * @param linkText				the text of the url
	 * @param linkUrl				the url that the link will point to
	 * @param hAlign				the horizontal alignment of a widget in its grid cell, if more height is allocated than used.
	 * The valid values are: SWT.BEGINNING (or SWT.LEFT), SWT.CENTER, SWT.END (or SWT.RIGHT), and SWT.FILL.
	 * @param hSpan					the horizontal span of the field
	 * @param vIndent				the vertical indent
	 * @param l						a selection listener for that link
	 * @return						returns a link element
	 */
	public Link addLink(Composite section, String linkName, String linkText, String linkUrl, int hAlign, int hSpan, int vIndent, SelectionListener l)
	{
		/* layout data */
		GridData gd = new GridData();
		gd.horizontalSpan		= hSpan;
		gd.verticalIndent		= vIndent;
		gd.verticalAlignment	= SWT.TOP;
		gd.horizontalAlignment	= hAlign;

		/* create link */
		Link link = new Link(section, SWT.NONE);
		// linkText and linkUrl go into the Link markup as they are, so neither may contain a
		// double quote or markup of its own. Clicking does not open the URL. The listener receives
		// the href as the event's text and must act on it itself.
		link.setText("<A target=\""+"_blank"+"\" href=\""+linkUrl+"\">"+linkText+"</A>");
		link.setData(linkName);
		link.setLayoutData(gd);

		if (l!=null)
		{
			link.addSelectionListener(l);
		}

		return link;

	}

	public void clearField(Object o, String value)
	{
		if (o==null)
			return;

		// value is used only for a Text, which must not receive null. A CCombo is deselected, a
		// Button is unchecked, and any other type, including StyledText and ImageCombo, is left
		// unchanged.
		if (o instanceof Text)
    		((Text)o).setText(value);
    	else if (o instanceof CCombo)
    	{
    		CCombo combo = (CCombo)o;
    		combo.deselectAll();
    	}
    	else if (o instanceof Button)
    	{
    		((Button)o).setSelection(false);
    	}
	}


	/**
	 * enables/disables a field recursively by walking through all
	 * children of the passed object if that is a composite or group.
	 * @param o			the field to disable/enable recursively
	 */
    public void enableFieldRecursive(Object o, boolean enable, java.util.List<Control> ignore)
	{
		/* recursive walk through group fields */
    	if (o instanceof Group)
    	{
    		// Group is tested before Composite because a Group is also a Composite. Both branches
    		// do the same walk.
    		Group grp = (Group)o;
    		enableField(grp, enable);
    		for (Control child : grp.getChildren())
    		{
    			enableFieldRecursive(child, enable, ignore);
    		}
    		return;

    	}
    	else if (o instanceof Composite)
    	{
    		Composite comp = (Composite)o;
    		// A plain Composite has no case in enableField, so only its children change. Among
    		// containers, only a Group or Table changes state itself.
    		enableField(comp, enable);
    		for (Control child : comp.getChildren())
    		{
    			enableFieldRecursive(child, enable, ignore);
    		}
    	}
    	else if (ignore != null && ignore.contains(o))
    	{
    		/* ignore field */
    		return;
    	}
		else
		{
			// The ignore list is checked only for leaf controls. A Composite or Group in the list
			// is still walked and changed, and so are its children.
			enableField(o, enable);
		}

	}

    public void enableField(Object o, boolean enable)
    {
    	if (o==null)
    		return;

    	if (enable)
    	{

    		/* Label */
	    	if (o instanceof Label)
	    	{
	    		Label l = (Label)o;
	    		if (l.isDisposed())
	    			return;

	    		l.setEnabled(true);
	    	}

	    	/* Text */
	    	else if (o instanceof Text)
	    	{
				Text txt = (Text)o;
	    		if (txt.isDisposed())
	    			return;

	    		txt.setEnabled(true);
				// Enabling always sets defaultBackground. A read-only Text created with the label
				// background therefore loses that look once it is re-enabled.
				txt.setBackground(BMUI.defaultBackground);

				if (txt.getMenu()!=null)
					txt.getMenu().setEnabled(true);
	    	}

	    	/* Style Text */
	    	else if (o instanceof StyledText)
	    	{
	    		StyledText txt = (StyledText)o;
	    		if (txt.isDisposed())
	    			return;

	    		txt.setEnabled(true);
	    		txt.setBackground(BMUI.defaultBackground);

	    		if (txt.getMenu()!=null)
	    			txt.getMenu().setEnabled(true);
	    	}

	    	/* Combo */
	    	else if (o instanceof CCombo)
	    	{
	    		CCombo combo = (CCombo)o;
	    		if (combo.isDisposed())
	    			return;

	    		combo.setEnabled(true);
	    		combo.setBackground(BMUI.defaultBackground);

	    	}

	    	/* Image Combo */
	    	else if (o instanceof ImageCombo)
	    	{
	    		ImageCombo combo = (ImageCombo)o;
	    		if (combo.isDisposed())
	    			return;

	    		combo.setEnabled(true);
	    		combo.setBackground(BMUI.defaultBackground);

	    	}

	    	/* Button */
	    	else if (o instanceof Button)
	    	{
	    		Button btn = (Button)o;
	    		if (btn.isDisposed())
	    			return;

	    		btn.setEnabled(true);
	    	}

	    	/* List */
	    	else if (o instanceof List)
	    	{
	    		List list = (List)o;
	    		if (list.isDisposed())
	    			return;

	    		list.setEnabled(true);

	    		list.setBackground(BMUI.defaultBackground);
	    	}

	    	/* Group */
	    	else if (o instanceof Group)
	    	{
	    		Group grp = (Group)o;
	    		grp.setEnabled(true);
	    	}

			/* Table */
			else if (o instanceof Table)
			{
				Table tbl = (Table)o;
				tbl.setEnabled(true);
			}

    	}
    	else
    	{

    		/* Label */
	    	if (o instanceof Label)
	    	{
	    		Label l = (Label)o;
	    		if (l.isDisposed())
	    			return;

	    		l.setEnabled(false);
	    	}

	    	/* Text */
	    	else if (o instanceof Text)
	    	{
				Text txt = (Text)o;
	    		if (txt.isDisposed())
	    			return;

	    		txt.setEnabled(false);
	    		// When disabled, Text, StyledText, CCombo, ImageCombo and List are painted
	    		// BMUI.color_grey. Labels, buttons, groups and tables keep their colors.
	    		txt.setBackground(BMUI.color_grey);

	    		// The context menu is disabled together with the field and re-enabled with it.
	    		if (txt.getMenu()!=null)
	    			txt.getMenu().setEnabled(false);
	    	}

	    	/* Style Text */
	    	else if (o instanceof StyledText)
	    	{
	    		StyledText txt = (StyledText)o;
	    		if (txt.isDisposed())
	    			return;

	    		txt.setEnabled(false);
	    		txt.setBackground(BMUI.color_grey);

	    		if (txt.getMenu()!=null)
	    			txt.getMenu().setEnabled(false);
	    	}

	    	/* Combo */
	    	else if (o instanceof CCombo)
	    	{
	    		CCombo combo = (CCombo)o;
	    		if (combo.isDisposed())
	    			return;

	    		combo.setEnabled(false);
	    		combo.setBackground(BMUI.color_grey);

	    	}

	    	/* Image Combo */
	    	else if (o instanceof ImageCombo)
	    	{
	    		ImageCombo combo = (ImageCombo)o;
	    		if (combo.isDisposed())
	    			return;

	    		combo.setEnabled(false);
	    		combo.setBackground(BMUI.color_grey);

	    	}

	    	/* Button */
	    	else if (o instanceof Button)
	    	{
	    		Button btn = (Button)o;
	    		if (btn.isDisposed())
	    			return;

	    		btn.setEnabled(false);
	    	}

	    	/* List */
	    	else if (o instanceof List)
	    	{
	    		List list = (List)o;
	    		if (list.isDisposed())
	    			return;

	    		list.setEnabled(false);
	    		list.setBackground(BMUI.color_grey);
	    	}

	    	/* Group */
	    	else if (o instanceof Group)
	    	{
	    		Group grp = (Group)o;
	    		grp.setEnabled(false);
	    	}


			/* Table */
			else if (o instanceof Table)
			{
				Table tbl = (Table)o;
				tbl.setEnabled(false);
			}

    	}

    }

    /**
     * sets a field editable or uneditable
     * @param o			the field to change
     * @param b			the editable flag
     */
    public void setEditable(Object o, boolean b)
    {
    	if (o==null)
    		return;

       	/* Style Text */
    	if (o instanceof StyledText)
    	{
    		StyledText txt = (StyledText)o;
    		if (txt.isDisposed())
    			return;

    		txt.setEditable(b);
    		// The background is reset to defaultBackground whether b is true or false.
    		txt.setBackground(BMUI.defaultBackground);

    	}
       	/* Text */
    	else if (o instanceof Text)
    	{
			Text txt = (Text)o;
    		if (txt.isDisposed())
    			return;

    		txt.setEditable(b);
			txt.setBackground(BMUI.defaultBackground);

			// Only a Text that already has a context menu may be passed here, because the menu is
			// used without a null check. Every Text returned by the add methods of this class has
			// one.
			txt.getMenu().setEnabled(b);
			MenuItem[] items = txt.getMenu().getItems();
			for (int i=0; i<items.length; i++)
			{
				MenuItem item = items[0];
				item.setEnabled(false);
			}
    	}

    	/* Combo */
    	else if (o instanceof CCombo)
    	{
    		CCombo combo = (CCombo)o;
    		if (combo.isDisposed())
    			return;

    		combo.setEnabled(b);
    		combo.setBackground(BMUI.defaultBackground);

    		// As with Text, the CCombo must already carry a context menu. For a combo, "editable"
    		// is applied as enabled, so false also blocks picking from the list.
    		combo.getMenu().setEnabled(b);
    	}


    }



    /**
     * Centers the shell on the primary monitor
     */
   	public void centerShell(Shell shell, Display		display )
   	{
   		// Centers on the primary monitor wherever the shell currently is. Only the location
   		// changes; the size is kept.
   		Monitor primary = display.getPrimaryMonitor();

   		/* set bounds */
   		Rectangle bounds = primary.getBounds();
   		Rectangle rec    = shell.getBounds();
   		// Example: a monitor at x 0 with width 1920 and a shell 800 wide give x = 0 + (1920 - 800)
   		// / 2 = 560. A shell wider than the monitor gets a negative offset and starts left of the
   		// monitor edge.
   		int x = (bounds.x + (bounds.width - rec.width) / 2);
   		int y = ( bounds.y + (bounds.height - rec.height) / 2);
   		shell.setLocation(x, y);
   	}

   /**
    * opens displays a shell in the active monitor and centers the shell in that location
    */
  	public void openShellInActiveMonitor(Shell shell)
  	{
  		/* get the active monitor */
  		Monitor activeMonitor = Display.getCurrent().getActiveShell().getMonitor();

  		/* set bounds */
  		Rectangle bounds = activeMonitor.getBounds();
  		// The monitor comes from the active shell of the current display. This must run on the UI
  		// thread while a shell is active. It only positions the shell; the caller still opens it.
  		Rectangle rec    = shell.getBounds();
  		int x = (bounds.x + (bounds.width - rec.width) / 2);
  		int y = ( bounds.y + (bounds.height - rec.height) / 2);
   		shell.setLocation(x,y);

  	}

  	/**
	   * Adds a context menu to the element.
	   * @param obj text, CCombo or ImageCombo object to add the menu
	   * @param setEnabled indicates if the element to attach the menu will be
	   * created with enabled=true or false state
	   */
	  public Menu addDefaultTextContentMenu(final Object obj, final boolean setEnabled)
	  {
		  if (obj==null)
				 return null;

		  final MenuManager menuMgr = new MenuManager("#PopupMenu", "DefCM"); //$NON-NLS-1$

		  Menu menu = null;

		  if (obj instanceof Text)
		  {
			  Text field = (Text)obj;
			  // setMenu replaces any menu the widget already had, so calling this twice leaves
			  // only the second menu attached.
			  menu = menuMgr.createContextMenu(field);
			  field.setMenu(menu);
		  }
		  else if (obj instanceof CCombo)
		  {
			  CCombo combo = (CCombo)obj;
			  menu = menuMgr.createContextMenu(combo);
			  combo.setMenu(menu);
		  }
		  else if (obj instanceof ImageCombo)
		  {
			  ImageCombo combo = (ImageCombo)obj;
			  menu = menuMgr.createContextMenu(combo);
			  combo.setMenu(menu);
		  }
		  /* not supported */
		  else
		  {
			// Other widget types, StyledText included, get no menu and the caller receives null.
			return null;
		  }

		  try
		  {
	  		  // Items are removed and rebuilt each time the menu opens. The actions therefore
	  		  // reflect the widget's state at that moment rather than at creation, so enabling or
	  		  // disabling a field later needs no menu rebuild.
	  		  menuMgr.setRemoveAllWhenShown(true);
			  menuMgr.addMenuListener(
		  		new IMenuListener()
		  		{
		  			public void menuAboutToShow(final IMenuManager manager)
		  			{
		  				try
		  				{
		  					boolean isEnabled = false;

			  				if (obj instanceof Text)
			  				{
			  					Text field = (Text)obj;

			  					// A Text gets active actions only when it is both enabled and
			  					// editable. Combos only check enabled, so a read-only CCombo that
			  					// is enabled still gets active actions.
			  					if (field.isEnabled() && field.getEditable())
			  					{
			  						isEnabled = true;
			  					}

			  				}
			  				else if (obj instanceof CCombo)
			  				{
			  					CCombo combo = (CCombo)obj;

			  					isEnabled = combo.isEnabled();

			  				}
			  				else if (obj instanceof ImageCombo)
			  				{
			  					ImageCombo combo = (ImageCombo)obj;

			  					isEnabled = combo.isEnabled();
			  				}

			  				/* default edit actions */
			  				manager.add(new AddDefaultContentMenuAction(obj, 1, isEnabled));
			  				manager.add(new AddDefaultContentMenuAction(obj, 2, isEnabled));
			  				manager.add(new AddDefaultContentMenuAction(obj, 3, isEnabled));
			  				manager.add(new AddDefaultContentMenuAction(obj, 4, isEnabled));

			  				manager.add(new Separator());

			  				manager.add(new AddDefaultContentMenuAction(obj, 5, isEnabled));

			  				manager.add(new Separator());
		  				}
		  				catch (RuntimeException e)
		  				{
		  					// A runtime failure while filling the menu is logged, and the menu
		  					// shows with whatever entries were already added.
		  					RTLogger.print(5, "Error creating context menu", e); //$NON-NLS-1$
		  				}
		  			}
		  		}
			 );
		  } catch (Throwable e)
		  {
		  }

		 return menu;
	  }




	/**
	 * Maximizes one column of a table, the one with the given index
	 */
	public void maximizeTableColumn(Composite tblComp, Table		  table, int		  colIndex)
	{
		int colCount = table.getColumnCount();
		TableColumnLayout tblColLayout = new TableColumnLayout();

		for (int i=0; i<colCount; i++)
		{
			TableColumn tblCol = table.getColumn(i);

			/* only the maximized column gets a weight */
			int weight = 0;
			if (i == colIndex)
				weight = 100;

			// Every column except colIndex gets weight 0 and keeps its current width as a minimum,
			// so all extra space goes to the chosen column. An out-of-range colIndex leaves every
			// weight at 0.
			tblColLayout.setColumnData(tblCol, new ColumnWeightData(weight, tblCol.getWidth(), true));
		}

		// TableColumnLayout sizes the table inside the composite it is set on, so this table must
		// be tblComp's only child.
		tblComp.setLayout(tblColLayout);
	}

	/**
	 * key listener for text fields handling select all, copy, paste, cut, home and end
	 */
	public static Listener ctrlListener = new Listener()
	{
		public void handleEvent(Event event)
		{
			// stateMask must equal SWT.CTRL exactly, so nothing happens when Shift or Alt is also
			// held. Home and End act only with no modifier. A letter's keyCode is its lower-case
			// character. The widget is cast to Text, so register this listener only on Text
			// widgets.
			if (event.stateMask == SWT.CTRL && event.keyCode == 'a')
			{
				((Text)event.widget).selectAll();
			}
			else if (event.stateMask == SWT.CTRL && event.keyCode == 'c')
			{
				((Text)event.widget).copy();
			}
			else if (event.stateMask == SWT.CTRL && event.keyCode == 'v')
			{
				((Text)event.widget).paste();
			}
			else if (event.stateMask == SWT.CTRL && event.keyCode == 'x')
			{
				((Text)event.widget).cut();
			}
			else if (event.stateMask == 0 && event.keyCode == SWT.HOME)
			{
				Text t = (Text)event.widget;
				// Moves the caret to the start and drops any selection. End places the caret after
				// the last character.
				t.setSelection(0);
			}
			else if (event.stateMask == 0 && event.keyCode == SWT.END)
			{
				Text t = (Text)event.widget;
				t.setSelection(t.getText().length());
			}
		}
	};

	public boolean validateTextField(Text field, boolean emptyOK)
	{
		boolean isValid = false;

		// A null or disposed field is invalid even when emptyOK is set. The text is not trimmed,
		// so spaces count as content.
		if (field!=null && !field.isDisposed())
		{
			if (field.getText().length() > 0)
				isValid = true;
			else
				isValid = emptyOK;
		}

		return isValid;
	}

	public boolean validateStyledTextField(StyledText field)
	{
		boolean isValid = false;

		// Empty text is never accepted here, and spaces count as content.
		if (field!=null && !field.isDisposed() && field.getText().length() > 0)
			isValid = true;

		return isValid;
	}

	public boolean validateCombo(CCombo combo)
	{
		boolean isValid = false;

		// getText returns the shown text, so a value typed into an editable combo counts as well
		// as a selected item.
		if (combo!=null && !combo.isDisposed() && combo.getText().length() > 0)
			isValid = true;

		return isValid;
	}

	public boolean validateIntegerField(Text field, boolean zeroOK)
	{
		boolean isValid = false;

		if (field!=null && !field.isDisposed())
		{
			// Example: " 42 " trims to "42" and passes. "" passes only with zeroOK; otherwise
			// parseInt throws and the field fails. "3000000000" exceeds the int range and fails.
			// "-7" passes.
			String value = field.getText().trim();

			/* an empty field is accepted only if zeroOK is set */
			if (value.equals("") && zeroOK) //$NON-NLS-1$
			{
				isValid = true;
			}
			else
			{
				try
				{
					Integer.parseInt(value);
					isValid = true;
				}
				catch (NumberFormatException e)
				{
				}
			}
		}

		return isValid;
	}
}
