/*
 * Exports the selected events as text into one file the user picks. The constructor copies the
 * selection and sets the enabled state and label, so `run` works only on that snapshot. `run` asks
 * for a file name and confirms before replacing an existing file. It then makes two passes over
 * the same list: the first loads missing annotations through one shared server batch, and the
 * second writes every event through the printer into a single stream. A non-blocking progress
 * dialog tracks both passes, errors end in a message box, and the dialog is closed in every case.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.ServerClientBatch;
import com.britevio.boom.gui.dialogs.ProgressDialog;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.dialogs.ShowMessageDialog;
import com.britevio.log.RTLogger;
import com.britevio.shared.SEvent;
import com.britevio.shared.utils.IndicationPrinter;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;

public class ExportIndicationAction extends Action {
	/**
	 * Stays null when the selection is empty, and `run` returns at once in that case.
	 */
	ArrayList<SEvent> m_elements = null;

	public ExportIndicationAction(StructuredSelection ssel) {
		super("ExportIndicationAction");
		setId("ExportIndicationAction");
		setText("Export Indication (Text)");
		setImageDescriptor(BMUI.IMAGE_DESCR_EXPORT);

		if (ssel.isEmpty()) {
			setEnabled(false);
		} else {
			// The copy is unchecked, and `run` reads each element as an `SEvent`.
			m_elements = new ArrayList<>(ssel.toList());
			if (m_elements.size() == 0) {
				setEnabled(false);
			} else if (m_elements.size() > 1) {
				// The plural label is used only when more than one event is selected.
				setText("Export Indications (Text)");
			}
		}
	}

	@SuppressWarnings({ "deprecation" })
	@Override
	public void run() {
		if (m_elements == null || m_elements.size() == 0) {
			return;
		}

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		FileDialog fd = new FileDialog(Display.getCurrent().getActiveShell(), 8196);
		// The default name carries a timestamp to the second, so exports made in different seconds
		// get distinct default names.
		fd.setFileName(
				"IndicationsExport_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".txt");
		String fn = fd.open();
		if (fn != null) {
			RTLogger.print(4, "Start exporting (Text)" + m_elements.size() + " Indications.");
			File f = new File(fn);
			if (f.exists()) {
				String shortMsg = "Do you want to overwrite existing file:";
				ShowMessageDialog dialog = new ShowMessageDialog(Display.getCurrent().getActiveShell(),
						"Replace existing file?", shortMsg, f.getAbsolutePath(), null, true, "Overwrite");
				dialog.setBlockOnOpen(true);
				int res = dialog.open();
				// Any dialog result other than 0 cancels the whole export before anything is
				// written.
				if (res != 0) {
					return;
				} else {
					// A failed delete is only logged; opening the `FileOutputStream` below still
					// truncates the existing file.
					if (!f.delete()) {
						RTLogger.print(4, "ERROR deleting existing file " + fn);
					}
				}
			}

			// Both passes reuse the same 0..size range, so the bar fills once per pass.
			ProgressDialog pd = new ProgressDialog("Export Indications (Text)", "", 0,
					m_elements.size());
			pd.setBlockOnOpen(false);

			IndicationPrinter iPprinter = new IndicationPrinter();

			try (FileOutputStream os = new FileOutputStream(f)) {
				pd.open();
				String[] dummy = new String[] {};
				// One batch serves every request and is closed in the `finally` block, even when a
				// fetch throws.
				ServerClientBatch scb = new ServerClientBatch("GET_ANNOT");
				try {
				for (int i = 0; i < m_elements.size(); i++) {
					SEvent se = m_elements.get(i);
					// Annotations are fetched only for events that are flagged as annotated but
					// have none loaded, and progress moves only for those events.
					if (se.getAnnotationFlag() && se.getAnnotations().size() <= 0) {
						scb.setCommand("GET_ANNOT", se.getID(), dummy);
						Object res = scb.runBatch();
						if (scb.isSuccess() && res != null) {
							// A result that is not an `ArrayList` is dropped without notice.
							if (res instanceof ArrayList) {
								se.setAnnotations((ArrayList) res);
							}
						}
						pd.setProgress("Getting Annotations " + (i + 1) + " of " + m_elements.size(),
								i + 1);
					}
				}
				} finally {
					scb.close();
				}

				// Writing starts only after every annotation fetch has finished, and events are
				// written in selection order.
				for (int i = 0; i < m_elements.size(); i++) {
					SEvent se = m_elements.get(i);
					pd.setProgress("Saving data", i + 1);
					iPprinter.export(se, os);
				}
			} catch (SWTException swte) { // when cancel pressed
				if (swte.code == 24) {
					new ShowMessageBox("Export stopped", "Operation canceled.", 2);
				} else {
					new ShowMessageBox("Export stopped", "SWT Error: " + swte.getMessage(), 2);
				}
			} catch (Throwable e) {
				RTLogger.print(5, "", e);
				new ShowMessageBox("Export stopped", "Runtime Error: " + e.getMessage(), 2);
			} finally {
				// A failure while closing is swallowed so it cannot hide the error already
				// reported.
				try {
					pd.close();
				} catch (Throwable t) {
					// ignore
				}
			}
			// This is logged after a cancel or an error as well.
			RTLogger.print(4, "Finished exporting Indications (Text).");
		}
	}
}
