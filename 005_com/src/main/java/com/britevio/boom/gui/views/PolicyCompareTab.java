/*
 * Opens a separate shell with a text merge viewer that compares an editable left file against a
 * read-only right file. Edits on the left are written straight back to m_mainTMP through
 * storeTmpFile, which the Comp content hooks call on each change. Apply flushes the viewer and
 * parses that file as a message or monitor policy, chosen by its name suffix. It then hands the
 * result to PolicyView marked dirty and disposes the shell; Refresh only flushes. The two
 * constructors differ in their labels and in whether an original policy object is kept to supply
 * version and name.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.log.RTLogger;
import com.britevio.shared.MsgPolicy;
import com.britevio.shared.Policy;
import com.britevio.shared.PolicyFactory;
import com.britevio.shared.PolicyParsingException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.eclipse.compare.BufferedContent;
import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareViewerPane;
import org.eclipse.compare.IContentChangeListener;
import org.eclipse.compare.IContentChangeNotifier;
import org.eclipse.compare.IEditableContent;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.contentmergeviewer.TextMergeViewer;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.compare.structuremergeviewer.ICompareInput;
import org.eclipse.compare.structuremergeviewer.ICompareInputChangeListener;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class PolicyCompareTab implements ShellListener, SelectionListener, ICompareInputChangeListener
{

	/**
	 * Stored as each button's data; widgetSelected compares that data with these constants by
	 * reference to tell Apply from Refresh.
	 */
	protected static final String	BUTON_Refresh	= "SAVE_LEFT";
	protected static final String	BUTTON_Apply	= "SAVE";

	public File						m_mainTMP		= null;
	public File						m_version		= null;

	protected Shell					m_shell;
	protected Shell					m_parentshell;
	protected String				m_verLeftLabel	= null;
	protected String				m_verRightLabel	= null;

	protected Comp					m_left;

	/**
	 * Original policy object, a MsgPolicy or a Policy to match the file, or null when two plain
	 * files are compared; on Apply its version and name are copied onto the parsed result.
	 */
	protected Object				m_policy		= null;

	protected DiffNode				m_node;

	protected TextMergeViewer		m_viewer;

	protected boolean				m_isReadOnly	= false;

	/**
	 * Labels become the policy plus " v" and the version, so policy P with versions 3 and 4 gives
	 * "P v3" and "P v4". The shell's parent is the current display's active shell; parentShell is
	 * only stored.
	 */
	public PolicyCompareTab(Object policyObj, Shell parentShell, File main, File version, String policy, String verLeft, String verRight, boolean isReadOnly)
	{
		m_shell = new Shell(Display.getCurrent().getActiveShell(), SWT.SHELL_TRIM);
		m_parentshell = parentShell;
		m_mainTMP = main;
		m_version = version;

		m_verLeftLabel = policy + " v" + verLeft;
		m_verRightLabel = policy + " v" + verRight;

		m_policy = policyObj;
		m_isReadOnly = isReadOnly;

		m_shell.setText("Compare: " + policy + " (" + verLeft + ") (" + verRight + ")");
		m_shell.setLayout(new GridLayout());
		m_shell.setData(this.createDialogArea(m_shell));
		m_shell.setImage(BMUI.IMAGE_PRODUCT);
	}

	/**
	 * Compares two files under their own labels with no original policy, so Apply keeps whatever
	 * name and version the parsed file has.
	 */
	public PolicyCompareTab(Shell parentShell, File file1, File file2, String policy1, String policy2, boolean isReadOnly)
	{
		m_shell = new Shell(Display.getCurrent().getActiveShell(), SWT.SHELL_TRIM);
		m_parentshell = parentShell;
		m_mainTMP = file1;
		m_version = file2;

		m_verLeftLabel = policy1;
		m_verRightLabel = policy2;

		m_policy = null;
		m_isReadOnly = isReadOnly;

		m_shell.setText("Compare: " + policy1 + " vs " + policy2);
		m_shell.setLayout(new GridLayout());
		m_shell.setData(this.createDialogArea(m_shell));
		m_shell.setImage(BMUI.IMAGE_PRODUCT);
	}

	protected Control createDialogArea(Composite parent)
	{
		Composite comp = new Composite(parent, SWT.NONE);
		{
			GridLayout layout = new GridLayout(1, false);
			comp.setLayout(layout);

			GridData gd = new GridData(GridData.FILL_BOTH);
			gd.widthHint = 600;
			gd.heightHint = 600;
			comp.setLayoutData(gd);
		}
		CompareViewerPane main = new CompareViewerPane(comp, SWT.BORDER | SWT.FLAT);
		{
			main.setLayoutData(new GridData(GridData.FILL_BOTH));
			CompareConfiguration config = new CompareConfiguration();
			config.setAncestorImage(BMUI.IMAGE_PRODUCT);
			config.setLeftLabel(m_verLeftLabel);
			config.setRightLabel(m_verRightLabel);
			config.setProperty(CompareConfiguration.IGNORE_WHITESPACE, true);

			// The left icon needs the monitor extension at the very end of the name, with or
			// without .tmp, while the right icon needs it anywhere in the name; every other name
			// gets the message icon.
			if (m_mainTMP.getName().endsWith(BMUI.file_extension_mon + ".tmp") || m_mainTMP.getName().endsWith(BMUI.file_extension_mon))
			{
				config.setLeftImage(BMUI.IMAGE_MON);
			}
			else
			{
				config.setLeftImage(BMUI.IMAGE_MSG);
			}

			if (m_version.getName().indexOf(BMUI.file_extension_mon) != -1)
			{
				config.setRightImage(BMUI.IMAGE_MON);
			}
			else
			{
				config.setRightImage(BMUI.IMAGE_MSG);
			}

			config.setProperty("org.eclipse.compare.internal.CONFIRM_SAVE_PROPERTY", true);

			m_viewer = new TextMergeViewer(main, SWT.BORDER, config);

			// Only the left element is editable, so edits and merges land in m_mainTMP; the
			// DiffNode supplies both sides to the viewer and reports input changes to this object.
			m_left = new Comp("left", m_mainTMP, true);
			Comp right = new Comp("right", m_version, false);

			m_node = new DiffNode(m_left, right);
			m_node.addCompareInputChangeListener(this);
			m_viewer.setInput(m_node);

			main.setContent(m_viewer.getControl());
		}
		GUIDisplayElements gde = new GUIDisplayElements();

		Composite compBtn = new Composite(comp, SWT.NONE);
		{
			GridLayout gridLayout = new GridLayout(1, false);
			compBtn.setLayout(gridLayout);

			GridData gridData = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
			compBtn.setLayoutData(gridData);

			Button refresh = gde.addButton(compBtn, BUTON_Refresh, " Refresh Compare Dialog ", true, 80, 20, 1, this);
			{
				GridData gridData1 = new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1);
				refresh.setLayoutData(gridData1);
			}

			Button apply = gde.addButton(compBtn, BUTTON_Apply, " Apply Changes To The Policy ", true, 80, 20, 1, this);
			{
				GridData gridData1 = new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1);
				apply.setLayoutData(gridData1);
			}
			// Read-only mode disables only Apply; the left side can still be edited and is still
			// saved to the temporary file.
			if (m_isReadOnly)
			{
				apply.setEnabled(false);
			}
		}

		return comp;
	}

	public void open()
	{
		m_shell.pack();
		m_shell.open();
	}

	/**
	 * Compare element backed by a file. Each change hook here ends in storeTmpFile, which saves
	 * the left element's content whichever element fired.
	 */
	public class Comp extends BufferedContent implements ITypedElement, IEditableContent, IContentChangeListener
	{
		public String	m_name			= null;
		public File		m_file			= null;
		public boolean	m_isEditable	= false;

		public Comp(String name, File file, boolean isEditable)
		{
			m_name = name;
			m_file = file;
			m_isEditable = isEditable;
		}

		@Override
		public Image getImage()
		{
			return null;
		}

		@Override
		public String getName()
		{
			return m_name;
		}

		@Override
		public String getType()
		{
			return ITypedElement.TEXT_TYPE;
		}

		/**
		 * Starts with the bytes of the file name and swaps in a file stream if the file opens, so
		 * a missing file is logged and its name is shown as the content.
		 */
		@Override
		protected InputStream createStream() throws CoreException
		{
			InputStream is = new ByteArrayInputStream(m_file.getName().getBytes());
			try
			{
				FileInputStream fis = new FileInputStream(m_file);
				is = fis;

			}
			catch (FileNotFoundException e)
			{
				RTLogger.print(4, "", e);
			}
			return is;
		}

		@Override
		public boolean isEditable()
		{
			return m_isEditable;
		}

		/**
		 * Saves the left content and returns src as the element that replaces dest.
		 */
		@Override
		public ITypedElement replace(ITypedElement dest, ITypedElement src)
		{
			storeTmpFile();
			return src;
		}

		@Override
		protected void fireContentChanged()
		{
			storeTmpFile();
			super.fireContentChanged();
		}

		@Override
		public void contentChanged(IContentChangeNotifier source)
		{
			storeTmpFile();
		}

		@Override
		public void setContent(byte[] contents)
		{
			super.setContent(contents);
		}

	}

	/**
	 * Null or empty content is skipped, so a buffer that has not been loaded never truncates the
	 * file. Otherwise the left buffer overwrites m_mainTMP and the viewer is refreshed; any
	 * failure is logged under cd001.
	 */
	private void storeTmpFile()
	{
		try
		{
			byte[] content = m_left.getContent();
			if (content == null || content.length == 0)
			{
				return;
			}
			FileOutputStream fos = new FileOutputStream(m_mainTMP);
			fos.write(content);
			fos.close();
			m_viewer.refresh();
		}
		catch (Throwable e)
		{
			RTLogger.print(5, "cd001", e);
		}
	}

	@Override
	public void shellActivated(ShellEvent e)
	{
		m_shell.moveAbove(null);
	}

	@Override
	public void shellClosed(ShellEvent e)
	{
	}

	@Override
	public void shellDeactivated(ShellEvent e)
	{
	}

	@Override
	public void shellDeiconified(ShellEvent e)
	{
	}

	@Override
	public void shellIconified(ShellEvent e)
	{
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e)
	{
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		if (e.getSource() instanceof Button)
		{
			Button b = (Button) e.getSource();
			String buttonName = (String) b.getData();

			// Apply first flushes pending viewer edits and saves them, so the parser reads the
			// text as shown on screen.
			if (buttonName == BUTTON_Apply)
			{
				m_viewer.flush(null);
				this.storeTmpFile();

				try
				{
					PolicyFactory pf = new PolicyFactory();

					// The parser is chosen by the name suffix, either the message extension plus
					// .tmp or the monitor extension plus .tmp. Other names are only logged, and
					// the shell is still disposed.
					if (m_mainTMP.getName().endsWith(BMUI.file_extension_msg + ".tmp"))
					{
						MsgPolicy mp = null;
						try
						{
							mp = pf.initMsgPolicy(m_mainTMP);
						}
						catch (PolicyParsingException e1)
						{
							RTLogger.print(3, "Invalid FilterPolicy Content, " + e1);
						}

						// A parse failure leaves the result null, shows an error and returns with
						// the compare shell still open, so the text can be corrected.
						if (mp == null)
						{
							new ShowMessageBox("Error", "Invalid FilterPolicy Content!", SWT.ICON_ERROR);
							return;
						}

						// Copying version and name from the original keeps the displayed policy
						// identified as the one being edited, not by what the file text declares.
						MsgPolicy m_orig = (MsgPolicy) m_policy;
						if (m_orig != null)
						{
							mp.setVersion(m_orig.getVersion());
							mp.setName(m_orig.getName());
						}

						// displayPolicy shows the parsed policy and returns its tab, which is
						// marked dirty so the change counts as unsaved.
						CTabItem cTab = PolicyView.displayPolicy(mp, BMUI.type_msg);

						if (cTab != null && cTab instanceof AbstractPolicyTab)
						{
							FilterPolicyTab pTab = (FilterPolicyTab) cTab;
							pTab.setDirty(true);
						}
					}
					else
					if (m_mainTMP.getName().endsWith(BMUI.file_extension_mon + ".tmp"))
					{
					  Policy policy = null;
						try
						{
							policy = pf.initPolicy(m_mainTMP);
						}
						catch (PolicyParsingException e1)
						{
							RTLogger.print(3, "Invalid Monitor Policy Content, " + e1);
						}

						if (policy == null)
						{
							new ShowMessageBox("Error", "Invalid Monitor Policy Content!", SWT.ICON_ERROR);
							return;
						}

            Policy m_orig = (Policy) m_policy;
						if (m_orig != null)
						{
							policy.setVersion(m_orig.getVersion());
							policy.setName(m_orig.getName());
						}

						CTabItem cTab = PolicyView.displayPolicy(policy, BMUI.type_mon);

						if (cTab != null && cTab instanceof AbstractPolicyTab)
						{
							MonitorPolicyTab mTab = (MonitorPolicyTab) cTab;
							mTab.setDirty(true);
						}
					}
					else
					{
						RTLogger.print(3, "Unsupported filename");
					}
					// Reached after a successful display or an unsupported name. An exception
					// thrown above skips this line, is logged at level 5 and leaves the shell
					// open.
					m_shell.dispose();
				}
				catch (Throwable e1)
				{
					RTLogger.print(5, "", e1);
				}
			}
			else
			if (buttonName == BUTON_Refresh)
			{
				// Refresh only flushes pending viewer edits into the compare elements.
				m_viewer.flush(null);
			}
		}
	}

	@Override
	public void compareInputChanged(ICompareInput source)
	{
	}

}
