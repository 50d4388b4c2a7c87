/*
 * A text editor with a line-number ruler and, unless a document provider is passed in, a bar of
 * Save, Revert, Unix LF / Windows CR/LF and show-whitespace controls below the text. The editor
 * registers itself as the selection listener for those controls, and widgetSelected dispatches on
 * the string each widget carries as data. Line-ending state is read from the current document by
 * scanning its line delimiters, held in m_mode, and mirrored onto the two radio buttons. Choosing
 * a radio rewrites the whole document with the new endings through convertCR.
 */
package com.britevio.boom.editors;

import com.britevio.boom.editors.xml.ColorManager;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.utils.GUIDisplayElements;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.LineNumberRulerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.texteditor.AbstractTextEditor;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;

public class SimpleEditor extends AbstractTextEditor implements SelectionListener{

	/**
	 * Widget data keys, matched in widgetSelected to tell the checkbox and the two radio buttons
	 * apart.
	 */
	private static final String	SHOWWS			= "SHOWWS";
	private static final String	WINCRLF2		= "WINCRLF";
	private static final String	UNIXLF2			= "UNIXLF";

	public static final String WINDOWS_CRLF ="Windows CRLF";
	public static final String UNIX_LF ="Unix LF";
	public static final String ENCODING_TEXT ="encoding.text";

	private static String ID = "com.britevio.boom.editors.SimpleEditor";

	private ColorManager colorManager;
	public String m_mode;
	protected SimpleDocumentProvider m_provider;

	private static String SAVE = "SAVE";
	private static String REVERT = "REVERT";

	private Button m_save_btn = null;
	private Button m_revert_btn = null;
	private ISharedImages m_sharedImages = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getWorkbench().getSharedImages();

	private boolean enableButtons = true;
	/**
	 * Listeners that may add items to the context menu after Find has been added;
	 * addEditorMenuListener keeps out duplicates.
	 */
	List<IEditorMenuListener> m_listeners = new ArrayList<>();


	private Button		unixLF;
	private Button		winCRLF;

	private Button		showWhiteSpaces;


	public SimpleEditor() {
		super();
		setKeyBinding();
		internal_init();
	}

	/**
	 * The provider is stored before internal_init runs, so it is used instead of a new
	 * SimpleDocumentProvider, and the button bar is turned off for this editor.
	 */
	public SimpleEditor(SimpleDocumentProvider provider) {
		super();
		m_provider = provider;
		setKeyBinding();
		internal_init();
		enableButtons = false;
	}

	public void setKeyBinding() {
		setKeyBindingScopes(new String[] { "org.eclipse.ui.textEditorScope" });
	}

	/**
	 * Must run in the constructor, before any input is set, so that the source viewer
	 * configuration and document provider are in place.
	 */
	protected void internal_init() {
		configureInsertMode(SMART_INSERT, false);
		colorManager = new ColorManager();
		setSourceViewerConfiguration(new SimpleConfiguration(colorManager));
		if (m_provider == null)
			m_provider = new SimpleDocumentProvider();
		setDocumentProvider(m_provider);
	}

	public void dispose() {
		super.dispose();
	}

	public static String getID() {
		return ID;
	}

	protected IVerticalRuler createVerticalRuler() {
		// The ruler leaves a 20-pixel gap, and its only column, at index 0, shows line numbers.
		CompositeRuler cr = new CompositeRuler(20);
		LineNumberRulerColumn lnrc = new LineNumberRulerColumn();
		lnrc.setBackground(BMUI.color_light_yellow);
		lnrc.setForeground(BMUI.color_blue);
		cr.addDecorator(0, lnrc);
		return cr;
	}

	protected void doSetInput(IEditorInput input) throws CoreException {
		super.doSetInput(input);
		contributeToStatusLine();
	}

	protected void handleEditorInputChanged() {
		contributeToStatusLine();
		super.handleEditorInputChanged();
	}

	/**
	 * When active, each of the eight standard actions is registered again under its own id. Save
	 * is then enabled only while the editor is editable and dirty.
	 */
	public void updateActions(boolean isActive) {
		if (isActive) {
			IAction action = getAction(ITextEditorActionConstants.SAVE);
			setAction(action.getId(), action);

			action = getAction(ITextEditorActionConstants.REDO);
			setAction(action.getId(), action);

			action = getAction(ITextEditorActionConstants.UNDO);
			setAction(action.getId(), action);

			action = getAction(ITextEditorActionConstants.FIND);
			setAction(action.getId(), action);

			action = getAction(ITextEditorActionConstants.REVERT);
			setAction(action.getId(), action);

			action = getAction(ITextEditorActionConstants.CUT);
			setAction(action.getId(), action);

			action = getAction(ITextEditorActionConstants.COPY);
			setAction(action.getId(), action);

			action = getAction(ITextEditorActionConstants.PASTE);
			setAction(action.getId(), action);
		}
		IAction action = getAction(ITextEditorActionConstants.SAVE);
		if (action != null && isEditable())
			action.setEnabled(isDirty());
	}

	/**
	 * Assumes Unix LF and switches to Windows CRLF at the first line whose delimiter has a
	 * carriage return, so a mixed file counts as CRLF. Delimiters "\n", "\r\n" give CRLF. The
	 * outer catch absorbs failures, such as the radio buttons not existing when there is no button
	 * bar.
	 */
	private void contributeToStatusLine() {
		try {
			m_mode = UNIX_LF;
			IDocument doc = getDocumentProvider().getDocument(getEditorInput());
			for (int i = 0; i < doc.getNumberOfLines(); ++i) {
				try {
					String lineEnd = doc.getLineDelimiter(i);
					if (lineEnd != null && lineEnd.indexOf('\r') != -1) {
						m_mode = WINDOWS_CRLF;
						break;
					}
				} catch (BadLocationException e) {
				}
			}
			// Reference comparison; m_mode was set to one of the two constants just above.
			if (UNIX_LF == m_mode) {
				unixLF.setSelection(true);
				winCRLF.setSelection(false);
			} else {
				unixLF.setSelection(false);
				winCRLF.setSelection(true);
			}
		} catch (Throwable e) {
		}
	}

	public void setFocus() {
		super.setFocus();
		contributeToStatusLine();
	}

	/**
	 * Listeners are detached while the document is converted and the radios are set. The
	 * conversion's exceptions are caught inside, so the listeners are always attached again.
	 */
	public void setMode(boolean unix) {
		unixLF.removeSelectionListener(this);
		winCRLF.removeSelectionListener(this);
		try {
			if (unix) {
				convertCR(true);
				m_mode = UNIX_LF;
				unixLF.setSelection(true);
				winCRLF.setSelection(false);
			} else {
				convertCR(false);
				m_mode = WINDOWS_CRLF;
				unixLF.setSelection(false);
				winCRLF.setSelection(true);
			}
		} catch (Exception e) {
		}
		unixLF.addSelectionListener(this);
		winCRLF.addSelectionListener(this);
	}

	/**
	 * A read-only provider makes the editor neither editable nor dirty, whatever the base class
	 * reports.
	 */
	public boolean isEditable() {
		if (m_provider instanceof SimpleDocumentProviderReadOnly)
			return false;
		return super.isEditable();
	}

	public boolean isDirty() {
		if (m_provider instanceof SimpleDocumentProviderReadOnly)
			return false;
		return super.isDirty();
	}

	/**
	 * Returns null until the source viewer has been created.
	 */
	public Control getControl() {
		ISourceViewer sourceViewer = getSourceViewer();
		if (sourceViewer == null)
			return null;
		return sourceViewer.getTextWidget();
	}

	public void createActionsForce() {
		createActions();
	}

	protected void editorContextMenuAboutToShow(IMenuManager menu) {
		super.editorContextMenuAboutToShow(menu);

		IAction find = getAction(ITextEditorActionConstants.FIND);
		menu.add(find);

		for (IEditorMenuListener listener : m_listeners) {
			listener.editorContextMenuAboutToShow(menu);
		}

	}

	public void addEditorMenuListener(IEditorMenuListener listener) {
		if (!m_listeners.contains(listener)) {
			m_listeners.add(listener);
		}
	}

	public void removeEditorMenuListener(IEditorMenuListener listener) {
		m_listeners.remove(listener);
	}

	/**
	 * The base editor is built inside a single-column composite with no margins or spacing, so the
	 * button bar can sit under it.
	 */
	public void createPartControl(Composite parent) {

		Composite compInCTab = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		compInCTab.setLayout(gl);

		super.createPartControl(compInCTab);

		// The parent of the ruler control holds the viewer; it must grab all free space so the
		// button bar keeps only its own height.
		getVerticalRuler().getControl().getParent().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		if (enableButtons) {
			Composite compBtn = new Composite(compInCTab, SWT.NONE);

			GridData gd = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
			gd.verticalIndent = 10;
			compBtn.setLayoutData(gd);

			GUIDisplayElements mgui = new GUIDisplayElements();

			// Only an editable editor gets a Save button; Revert is always added.
			if (isEditable()) {
				gl = new GridLayout(7, false);
				gl.horizontalSpacing = 0;
				compBtn.setLayout(gl);

				m_save_btn = mgui.addButton(compBtn, SAVE, " Save ", false, 60, 0, 0, this);
				((GridData) m_save_btn.getLayoutData()).horizontalAlignment = SWT.FILL;
				m_save_btn.setImage(m_sharedImages.getImage(ISharedImages.IMG_ETOOL_SAVE_EDIT));

				m_revert_btn = mgui.addButton(compBtn, REVERT, " Revert File ", true, 60, 0, 0, this);
				((GridData) m_revert_btn.getLayoutData()).horizontalAlignment = SWT.FILL;
			} else {
				gl = new GridLayout(5, false);
				gl.horizontalSpacing = 0;
				compBtn.setLayout(gl);

				m_revert_btn = mgui.addButton(compBtn, REVERT, " Revert File ", true, 60, 0, 0, this);
				((GridData) m_revert_btn.getLayoutData()).horizontalAlignment = SWT.FILL;
			}


			GridData gdWs = new GridData(SWT.LEFT, SWT.CENTER, false, false);
			GridData gdWs2 = new GridData(SWT.LEFT, SWT.CENTER, false, false);
			gdWs2.horizontalIndent = 20;
			// Only the radio gets a 20-pixel indent, which separates the line-ending controls from
			// the buttons before them.
			unixLF = mgui.addRadioButton(compBtn, UNIXLF2, UNIX_LF, false, 0, 0, 20, 0, this);
			unixLF.setLayoutData(gdWs2);

			winCRLF = mgui.addRadioButton(compBtn, WINCRLF2, "Windows CR/LF", false, 0, 0, 0, 0, this);
			winCRLF.setLayoutData(gdWs);

			showWhiteSpaces = mgui.addCheckbox(compBtn, SHOWWS, "Show whitespace characters", false, this);
			GridData lastGD = new GridData(SWT.FILL, SWT.CENTER, true, false);
			lastGD.horizontalIndent = 20;
			showWhiteSpaces.setLayoutData(lastGD);
		}
	}

	/**
	 * Gives the viewer's parent composite fill-and-grab layout data inside the grid built by
	 * createPartControl.
	 */
	protected ISourceViewer createSourceViewer(Composite parent, IVerticalRuler ruler, int styles) {
		parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		return super.createSourceViewer(parent, ruler, styles);
	}

	public void widgetSelected(SelectionEvent e) {
		Object o = e.getSource();
		if (o instanceof Button) {
			Button btn = (Button) o;
			// The button's data is the key it was created with and is compared against the SAVE,
			// REVERT and widget-key constants.
			String name = (String) btn.getData();
			if (name.equals(SAVE)) {
				getAction(ITextEditorActionConstants.SAVE).runWithEvent(new Event());
			} else if (name.equals(REVERT)) {
				getAction(ITextEditorActionConstants.REVERT).runWithEvent(new Event());
			} else if (name.equals(UNIXLF2)) {
				// In SWT a radio group also fires for the button being deselected, so only the
				// newly selected button triggers a conversion.
				if (btn.getSelection()) {
					setMode(true);
				}
			} else if (name.equals(WINCRLF2)) {
				if (btn.getSelection()) {
					setMode(false);
				}
			} else if (name.equals(SHOWWS)) {
				// The checkbox state is copied to the base editor's whitespace action before
				// running it.
				IAction action = getAction("ShowWhitespaceCharacters");
				action.setChecked(btn.getSelection());
				action.run();
			}
		}
	}

	/**
	 * Both branches replace the whole document content. For Unix, every carriage return is
	 * removed, so "a\r\nb\rc" becomes "a\nbc". For Windows, carriage returns are stripped first so
	 * that existing CRLF pairs do not become "\r\r\n". "a\r\nb\n" becomes "a\nb\n" and then
	 * "a\r\nb\r\n".
	 */
	public void convertCR(boolean unix) {
		IDocument doc = getDocumentProvider().getDocument(getEditorInput());
		
		if (unix) {
			String content = doc.get();
			content = content.replace("\r", "");
			doc.set(content);
			
		}
		else {	
			String content = doc.get();
			content = content.replace("\r", "");
			content = content.replace("\n", "\r\n");
			doc.set(content);
		}
	}

	public void widgetDefaultSelected(SelectionEvent e) {

	}

	/**
	 * Mirrors the enabled state of the Save and Revert actions onto the bar's buttons. When a
	 * button does not exist, the catch absorbs the failure.
	 */
	protected void updateContentDependentActions() {
		super.updateContentDependentActions();
		try {
			m_save_btn.setEnabled(getAction(ITextEditorActionConstants.SAVE).isEnabled());
			m_revert_btn.setEnabled(getAction(ITextEditorActionConstants.REVERT).isEnabled());
		} catch (Throwable e) {

		}
	}

	/**
	 * Does the same after a save, when the save action's state has just changed.
	 */
	protected void editorSaved() {
		super.editorSaved();
		try {
			m_save_btn.setEnabled(getAction(ITextEditorActionConstants.SAVE).isEnabled());
			m_revert_btn.setEnabled(getAction(ITextEditorActionConstants.REVERT).isEnabled());
		} catch (Throwable e) {

		}
	}

}
