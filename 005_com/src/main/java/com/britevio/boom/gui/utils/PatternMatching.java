package com.britevio.boom.gui.utils;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.gui.dialogs.MultilineInputDialog;
import com.britevio.boom.gui.dialogs.PVDialog;
import com.britevio.boom.gui.dialogs.PatternValidationDialog;
import com.britevio.boom.gui.dialogs.PolicySearchTextTestingDialog;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.log.RTLogger;
import com.britevio.shared.PatternB;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class PatternMatching implements IStructuredContentProvider, ITableLabelProvider {

	// data members
	public TableViewer m_tableViewer = null;
	private Table m_table = null;
	public HashMap<String, Image> m_imageList = new HashMap<String, Image>();

	// constants
	public static String MATCH_TRUE = "match_true";
	public static String MATCH_FALSE = "match_false";
	public static String SINGLE_LINE = "single_line";
	public static String ALL_LINES = "all_lines";
	public static String JAVA = "JAVA";
	public static String OVO = "SIMPLIFIED";

	// reference to pattern validation dialog
	private PVDialog m_pvDialog = null;

	// reference to pattern validation dialog
	private PatternValidationDialog m_patternVDialog = null;
	
	// reference to search text testing dialog
	private PolicySearchTextTestingDialog m_policySearchTextTestingDialog = null;

	// true while no result highlights are shown in the table
	public boolean m_isClear = true;
	
	// the table columns
	public static int COLUMN_STATUS = 0;
	public static int COLUMN_PROCESSING_TIME = 1;
	public static int COLUMN_TEXT = 2;

	/**
	 * Creates the pattern matching helper for the given table viewer
	 * 
	 * @param tableViewer
	 * @param dialog owning dialog
	 */
	public PatternMatching(TableViewer tableViewer, Object dialog) {

		// store table viewer
		m_tableViewer = tableViewer;

		// set table item (reference)
		m_table = tableViewer.getTable();

		// load images
		loadImages();

		// create the context menu manager
		final MenuManager viewerMenuManager = new MenuManager();
		// The field initializers for pasteAction and patternExampleAction run before this
		// constructor body, so both actions already exist here.
		viewerMenuManager.add(pasteAction);

		// add pattern example (optional; currently only available for pattern
		// validation dialog)
		if (dialog != null && dialog instanceof PVDialog) {

			// pattern validation dialog
			m_pvDialog = (PVDialog) dialog;
			patternExampleAction.setActionDefinitionId("PatternExample");

			// The example entry is only offered when the dialog has a pattern example field.
			if (m_pvDialog.m_patternExample != null)
				viewerMenuManager.add(patternExampleAction);

			pasteAction.setActionDefinitionId("PVDPaste");

		} else if (dialog != null && dialog instanceof PatternValidationDialog) {

			// pattern validation dialog
			m_patternVDialog = (PatternValidationDialog) dialog;

		} else if (dialog != null
				&& dialog instanceof PolicySearchTextTestingDialog) {

			// search text testing dialog
			m_policySearchTextTestingDialog = (PolicySearchTextTestingDialog) dialog;
		}

		// create context menu
		final Menu menu = viewerMenuManager.createContextMenu(m_table);
		m_table.setMenu(menu);

		// manage paste action
		m_table.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {

				// check dialog
				boolean enabled = true;
				// Re-evaluated on every focus gain, so paste is blocked while the owning dialog is
				// running.
				if (m_patternVDialog != null && m_patternVDialog.m_isRunning)
					enabled = false;
				else if (m_pvDialog != null && m_pvDialog.m_isRunning)
					enabled = false;
				else if (m_policySearchTextTestingDialog != null
						&& m_policySearchTextTestingDialog.m_isRunning) {
					enabled = false;
				}

				pasteAction.setEnabled(enabled);
			}

			@Override
			public void focusLost(FocusEvent e) {
			}

		});
	}

	/**
	 * Validate a pattern
	 */
	public boolean validatePattern(String patternStr, String patternType) {

		boolean isValid = false;

		// A null patternType throws a NullPointerException, which is caught, so the method returns
		// false. An unknown type also returns false, but it still clears the status.
		try {

			// check pattern format
			if (patternType.equals(OVO)) {

				new PatternB(patternStr);
				isValid = true;

			} else if (patternType.equals(JAVA)) {

				// DOTALL lets "." match line terminators, so the pattern is checked the same way
				// it is compiled for multi-line text.
				Pattern.compile(patternStr, Pattern.DOTALL);
				isValid = true;

			}

			// Reached only when the pattern was created without an exception.
			clearStatus();

		} catch (RuntimeException e) {

			// failed to create pattern
		}

		return isValid;
	}

	/**
	 * Clear all status results
	 */
	public void clearStatus() {

		// Skips the table walk while no results are shown. A full clear only happens after
		// m_isClear has been set to false.
		if (m_isClear == true) {
			// return here to avoid multi-refreshs of
			// the status image during highlighting a line
			return;
		}

		final TableItem[] items = m_table.getItems();

		for (int i = 0; i < items.length; i++) {
			// remove all results and marks
			if (items[i].getImage(COLUMN_STATUS) != null) {
				items[i].setImage(COLUMN_STATUS, null);
			}
			// Column 1 is COLUMN_PROCESSING_TIME, so the timing text is cleared together with the
			// status image.
			items[i].setText(1, "");
		}

		// Marks the table clear, so repeated calls are no-ops until results are shown again.
		setStatus(true);
	}

	/**
	 * Add a new line to the table
	 * 
	 * @return added item or null
	 */
	public TableItem addNewLine() {

		// init
		TableItem tableItem = null;
		// Display.getCurrent() is null off the UI thread, so this must run on the UI thread.
		final Shell parent = Display.getCurrent().getActiveShell();

		// get multiline dialog input box
		final MultilineInputDialog id = new MultilineInputDialog(parent,
				"Add Line", "Add Line: ", "", null);
		id.setBlockOnOpen(true);

		// open dialog and add entered value as pattern
		final int res = id.open();
		if (res == Window.OK) {

			final int lastIndex = m_table.getItemCount();

			tableItem = addLine(id.getValue(), null, lastIndex);

			m_table.setSelection(lastIndex);

			// resize column
			m_table.getColumn(COLUMN_TEXT).pack();
		}

		// Null when the dialog was cancelled.
		return tableItem;
	}

	/**
	 * Add a new line with the given text
	 * 
	 * @return added item
	 */
	public TableItem addNewLine(String text) {

		// init
		TableItem tableItem = null;
		// Unlike loading and pasting, this does not check the line limit.
		int lastIndex = m_table.getItemCount();
		tableItem = addLine(text, null, lastIndex);
		m_table.setSelection(lastIndex);
		// resize column
		m_table.getColumn(COLUMN_TEXT).pack();

		return tableItem;
	}

	/**
	 * Removes selected line
	 */
	public void removeLines() {

		// init
		final int[] indices = m_table.getSelectionIndices();

		if (indices.length == 0) {
			// nothing to remove
			return;
		}

		// When every row is selected, removeAll is used. Otherwise redraw is suspended for the
		// bulk removal, and the first remaining row is selected afterwards.
		if (m_table.getSelectionCount() == m_table.getItemCount()) {

			// remove all lines
			m_table.removeAll();

		} else {

			// speedup
			m_table.setRedraw(false);

			m_table.remove(indices);

			m_table.setRedraw(true);

			// select first line
			if (m_table.getItemCount() > 0) {
				m_table.deselectAll();
				m_table.setSelection(0);
			}
		}
	}

	/**
	 * Edit selected line
	 * 
	 * @return replaced item or null
	 */
	public TableItem editLine() {

		// init
		TableItem tableItem = null;

		if (m_table.getSelectionCount() > 0) {

			// get active selection
			final int[] indices = m_table.getSelectionIndices();
			// Only the first selected row is edited.
			final int index = indices[0];
			final TableItem item = m_table.getItem(index);
			final String selection = item.getText(COLUMN_TEXT);

			// get multiline dialog for input of value
			final Shell parent = Display.getCurrent().getActiveShell();
			final MultilineInputDialog id = new MultilineInputDialog(parent,
					"Edit", "Edit Line: ", selection, null);
			id.setBlockOnOpen(true);

			// open dialog and add entered value as pattern
			final int res = id.open();
			if (res == Window.OK) {
				final String newText = id.getValue();
				// A cancelled or unchanged edit leaves the row untouched and returns null.
				if (newText == null || newText.equals(selection)) {
					// Nothing to do here!
				} else {
					// remove selected line
					m_table.remove(index);
					// add updated item at position
					tableItem = addLine(id.getValue(), null, index);
					// update UI
					m_table.update();
					// select added item
					m_table.deselectAll();
					m_table.setSelection(index);
					// resize column
					m_table.getColumn(COLUMN_TEXT).pack();
				}
			}
		}

		return tableItem;
	}

	/**
	 * Edit selected line (condition number and text)
	 * 
	 * @return replaced item or null
	 */
	public TableItem editSTLine() {

		// init
		TableItem tableItem = null;

		if (m_table.getSelectionCount() > 0) {

			// get active selection
			final int[] indices = m_table.getSelectionIndices();
			final int index = indices[0];
			final TableItem item = m_table.getItem(index);
			// In this mode column 1 holds the editable text and column 0 holds the condition
			// number, which is kept.
			final String selection = item.getText(COLUMN_PROCESSING_TIME);

			// get multiline dialog for input of value
			final Shell parent = Display.getCurrent().getActiveShell();
			final MultilineInputDialog id = new MultilineInputDialog(parent,
					"Close", "Edit Line: ", selection, null);
			id.setBlockOnOpen(true);

			// open dialog and add entered value as pattern
			final int res = id.open();
			if (res == Window.OK) {
				final String newText = id.getValue();
				final String condNo = item.getText(COLUMN_STATUS);
				if (newText == null || newText.equals(selection)) {
					// Nothing to do here!
				} else {
					// remove selected line
					m_table.remove(index);
					// add updated item at position
					tableItem = addSTLine(condNo, id.getValue(), null, index);
					// update UI
					m_table.update();
					// select added item
					m_table.deselectAll();
					m_table.setSelection(index);
					// resize column
					m_table.getColumn(COLUMN_PROCESSING_TIME).pack();
				}
			}
		}

		return tableItem;
	}

	/**
	 * Load lines from a file
	 * 
	 */
	public void loadFromFile(boolean append) {

		// The job name carries the flag: "true" if we APPEND to existing items
		UIJob job = new UIJob(append + "") {
			// The job name carries the append flag ("true" or "false"). Every
			// getName().startsWith("true") test below reads it back.
			public IStatus runInUIThread(IProgressMonitor monitor) {

				String fileName = null;

				FileReader fr = null;
				BufferedReader br = null;

				// With no owning dialog, hasLimeLimit() is true and getLineLimit() is -1, so the
				// check below always stops the load. The same holds for paste.
				boolean hasLimit = hasLimeLimit();
				int lineLimit = getLineLimit();

				String msgBoxTitle = "Load From File";
				if (getName().startsWith("true"))
					msgBoxTitle = "Append From File";

				// check if the line limit is already reached
				if (hasLimit && (getName().startsWith("true") ? m_table.getItemCount() : 0) >= lineLimit) {

					// in case the table has enough items at the moment
					new ShowMessageBox(msgBoxTitle, "The line limit is set to "
							+ lineLimit + " lines!\nCurrent displayed lines are " + m_table.getItemCount() + ".",
							2);

					updateBtnAndLineCountStatus();
					return Status.OK_STATUS; // stop here
				}

				try {

					// Get filename
					FileDialog fd = new FileDialog(Display.getCurrent().getActiveShell(), SWT.OPEN);

					fd.setText("Select File");
					fileName = fd.open();
					if (fileName != null) {
						File file = new File(fileName);
						if (file.canRead()) {

							// The table is cleared only after a readable file has been chosen, so
							// cancelling the dialog keeps the current lines.
							if (getName().startsWith("true") == false)
								m_table.removeAll();

							fr = new FileReader(file);
							br = new BufferedReader(fr);

							// reading file line by line in Java using
							// BufferedReader
							String line = null;
							boolean eof = false;
							TableItem ti = null;
							
							int jobPauseInterval = 1000;
							int countAddedEntries = 0;
							while (eof == false) {
							
								line = br.readLine();
								ti = null;

								if (line == null)
									// reached end of file
									eof = true;
								else {

									ti = appendLine(line, null);

									// Every 1000 lines, scroll to and repaint the newest row so
									// long loads show progress on the UI thread.
									if (--jobPauseInterval <= 0) {
										m_table.showItem(ti);
										m_table.update();
										jobPauseInterval = 1000;
									}

									countAddedEntries++;		
								}
								
								// The limit is checked after each added line. The item-count test
								// covers appending to existing rows, and countAddedEntries caps a
								// single load at lineLimit lines.
								if (hasLimit && (m_table.getItemCount() >= lineLimit || countAddedEntries == lineLimit)) {

									// in case the table has enough items at the
									// moment
									new ShowMessageBox(msgBoxTitle, "The line limit is set to "
											+ lineLimit + " lines!\nAll remaining lines will be ignored!",
											2);

									eof = true;
								}
							}

							// After an append the last row is selected. After a plain load the
							// first row is.
							if (m_table.getItemCount() > 0) {
								int index = 0;
								if (getName().startsWith("true"))
									index = m_table.getItemCount()
											- 1;
								m_table.setSelection(index);
								m_table.showItem(m_table.getItem(index));
								// resize column
								m_table.getColumn(COLUMN_TEXT).pack();
							}
						}
						else
							RTLogger.print(4, "cannot read file "
									+ fileName);
					}

					updateBtnAndLineCountStatus();
				} catch (RuntimeException e) {
					RTLogger.print(4,
							"Error loading file " + fileName, e);
				} catch (FileNotFoundException e) {
					RTLogger.print(4, "file not found "
							+ fileName, e);
				} catch (IOException e) {
					RTLogger.print(4,
							"IO error loading file " + fileName, e);
				} finally {
					// br and fr stay null when the file dialog is cancelled or the file is
					// unreadable. The resulting NullPointerException is swallowed here.
					try {
						br.close();
					} catch (Throwable e) {
					}
					try {
						fr.close();
					} catch (Throwable e) {
					}
				}
				return Status.OK_STATUS;
			}
		};

		Repository.getUIJobManager().schedule(job);
	}

	/**
	 * Save all lines to a file
	 * 
	 */
	public void saveToFile() {

		String path = null;
		boolean success = true;

		try {

			// Get filename
			FileDialog fd = new FileDialog(Display.getCurrent()
					.getActiveShell(), SWT.SAVE);
			fd.setText("Save To File");
			path = fd.open();
			if (path != null) {

				File file = new File(path);
				// An existing file is deleted first. If the delete fails, nothing is written and
				// only a log entry is made.
				if (file.exists())
					success = file.delete();

				if (success) {

					// Create file
					File newFile = new File(path);
					final BufferedWriter out = new BufferedWriter(
							new FileWriter(newFile));

					try {
						final TableItem[] tableItem = m_table.getItems();
						String text = null;
						for (int n = 0; n < tableItem.length; n++) {
							text = tableItem[n].getText(COLUMN_TEXT);
							// Only COLUMN_TEXT is saved, one row per line, each ending in "\n".
							out.write(text + "\n");
						}
					} finally {
						try {
							out.close();
						} catch (Throwable e) {
						}
					}
				} else
					RTLogger.print(4, "error deleting file "
							+ path);
			}
		} catch (RuntimeException e) {
			RTLogger.print(5, "Error saving file: " + path, e);
		} catch (FileNotFoundException e) {
			RTLogger.print(5, "File does not exist: " + path, e);
		} catch (IOException e) {
			RTLogger.print(5,
					"Error saving pattern to file: " + path, e);
		}
	}

	/**
	 * Load all images of the pattern matching object
	 */
	public void loadImages() {

		try {

			final Image image1 = BMUI.IMAGE_ACCEPT_GREEN;
			final Image image2 = BMUI.IMAGE_CANCEL_ROUND;

			// add to image list
			m_imageList.put(MATCH_TRUE, image1);
			m_imageList.put(MATCH_FALSE, image2);

		} catch (RuntimeException e) {
			RTLogger.print(5, "Error loading image", e);
		}
	}

	/**
	 * Adds new pattern table line
	 * 
	 * @param pattern
	 * @param type
	 * @param index
	 * @return added item
	 */
	public TableItem addLine(String pattern, String type, int index) {

		// index must lie between 0 and the item count, otherwise SWT throws an
		// IllegalArgumentException. Passing the item count appends.
		TableItem item = new TableItem(m_table, SWT.NULL, index);
		item.setText(new String[] { "", "", pattern });

		if (type != null)
			item.setImage(COLUMN_STATUS, getImage(type));

		return item;
	}

	// Adds a line with condition number and text at the given position
	public TableItem addSTLine(String condno,String pattern, String type, int index) {

		TableItem item = new TableItem(m_table, SWT.NULL, index);
		// Only columns 0 and 1 are set, and no status image is applied.
		item.setText(new String[] { condno, pattern });
		return item;
	}

	/**
	 * Appends a line to the table
	 * 
	 * @param pattern
	 * @param type
	 * @return added item
	 */
	public TableItem appendLine(String pattern, String type) {

		TableItem item = new TableItem(m_table, SWT.NULL);
		item.setText(new String[] { "", "", pattern });

		if (type != null)
			item.setImage(COLUMN_STATUS, getImage(type));

		return item;
	}

	/**
	 * 
	 * @return whether a line limit is active
	 */
	public boolean hasLimeLimit() {

		// Defaults to true for the search text testing dialog and for no dialog. Only the two
		// pattern validation dialogs can switch the limit off.
		boolean hasLimit = true;

		if (m_pvDialog != null) {
			hasLimit = m_pvDialog.hasLineLimitActive();
		} else if (m_patternVDialog != null) {
			hasLimit = m_patternVDialog.hasLineLimitActive();
		}

		return hasLimit;
	}

	/**
	 * 
	 * @return the line limit, -1 if none
	 */
	public int getLineLimit() {

		int limit = -1;

		if (m_pvDialog != null)

		{
			// For PVDialog the limit is -1 unless its line limit is active.
			if (m_pvDialog.hasLineLimitActive() == true)
				limit = m_pvDialog.getLineLimit();
		}

		else if (m_patternVDialog != null)
			limit = m_patternVDialog.getLineLimit();
		else if (m_policySearchTextTestingDialog != null) {
			limit = m_policySearchTextTestingDialog.getLineLimit();
		}
		return limit;
	}

	/**
	 * Updates buttons and line counter of the owning dialog
	 */
	public void updateBtnAndLineCountStatus() {

		// update status
		// (buttons and counter)
		if (m_patternVDialog != null) {
			// The constructor sets at most one dialog reference, so only one branch applies.
			m_patternVDialog.updateLineCount();
			m_patternVDialog.checkButtonStatus();
		} else if (m_pvDialog != null) {
			m_pvDialog.updateLineCount();
			m_pvDialog.checkButtonStatus();
		} else if (m_policySearchTextTestingDialog != null) {
			m_policySearchTextTestingDialog.updateLineCount();
			m_policySearchTextTestingDialog.checkButtonStatus();
		}

	}

	/**
	 * 
	 * @param isClear
	 */
	public void setStatus(boolean isClear) {
		this.m_isClear = isClear;
	}

	/**
	 * Get a specific image based on given type id
	 * 
	 * @param type
	 */
	public Image getImage(String type) {

		// Returns null for any type other than MATCH_TRUE or MATCH_FALSE.
		return m_imageList.get(type);
	}

	/**
	 * The viewer provider methods are stubs. Rows are created as TableItems directly, not through
	 * viewer input.
	 */
	public Object[] getElements(Object inputElement) {
		return null;
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	public String getColumnText(Object element, int columnIndex) {
		return null;
	}

	public void addListener(ILabelProviderListener listener) {
	}

	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	public void removeListener(ILabelProviderListener listener) {
	}

	/**
	 * Paste pattern
	 */
	public void paste() {

		// Action.run() does not consult isEnabled(), so this pastes even while the focus listener
		// has disabled the action for a running dialog.
		pasteAction.run();

		// resize column
		m_table.getColumn(COLUMN_TEXT).pack();
	}

	// ###################################
	// # ACTION PASTE FROM CLIPBOARD #
	// ###################################

	// paste lines from clipboard
	public final Action pasteAction = new Action("&Paste") {
		public void run() {

			boolean hasLimit = hasLimeLimit();
			int lineLimit = getLineLimit();

			// check if the line limit is already reached
			if (hasLimit && m_table.getItemCount() >= lineLimit) {

				// in case the table has enough items at the moment
				new ShowMessageBox("Paste", "The line limit is set to "
						+ lineLimit + " lines!\nCurrent displayed lines are " + m_table.getItemCount() + ".",
						2);

				updateBtnAndLineCountStatus();
				return; // stop here
			}

			// The clipboard is disposed right after reading. contents is null when it holds no
			// text.
			final Clipboard clipboard = new Clipboard(Display.getCurrent());
			final String contents = (String) clipboard
					.getContents(TextTransfer.getInstance());
			clipboard.dispose();

			// add contents from clipboard
			if (contents != null) {
				final StringReader buf = new StringReader(contents);
				final BufferedReader reader = new BufferedReader(buf);

				try {
					int countAddedEntries = 0;
					int lastIndex = 0;
					String line = null;
					while ((line = reader.readLine()) != null) {
						// Each line is appended at the end. lastIndex ends as the row of the last
						// pasted line.
						lastIndex = m_table.getItemCount();
						addLine(line, null, lastIndex);
						countAddedEntries++;
						
						if (hasLimit && (m_table.getItemCount() >= lineLimit || countAddedEntries == lineLimit)) {

							// in case the table has enough items at the moment
							new ShowMessageBox("Paste", "The line limit is set to "
									+ lineLimit + " lines!\nAll remaining lines will be ignored!",
									2);

							break; // stop loop here
						}
					}

					// select last added item
					if (countAddedEntries > 0) {
						m_table.setSelection(lastIndex);
						m_table.showItem(m_table.getItem(lastIndex));
					}
					// resize column
					m_table.getColumn(COLUMN_TEXT).pack();

				} catch (IOException ex) {

					try {
						reader.close();
					} catch (Throwable e) {
					}

				} finally {

					try {
						reader.close();
					} catch (Throwable e) {
					}
				}
			}

			// update status
			updateBtnAndLineCountStatus();
		}
	};

	// ######################################
	// # ACTION PASTE PATTERN EXAMPLE #
	// ######################################

	// put a suggestion for the selected line into the pattern example field
	public final Action patternExampleAction = new Action(
			"&Pattern Example     ALT+Click") {
		public void run() {

			if (m_pvDialog != null && m_pvDialog.m_patternExample != null) {

				final TableItem[] selItem = m_table.getSelection();

				// A suggestion is only made for exactly one selected row with non-empty text.
				if (selItem != null && selItem.length == 1) {

					String text = selItem[0].getText(COLUMN_TEXT);
					if (text != null && text.length() > 0)
						m_pvDialog.m_patternExample.setText(m_pvDialog
								.getSuggestion(text));
				}

			}
		}
	};

}
