/*
 * Helpers for the notification editors: a listener that marks a table row as unsaved on any text
 * change, a listener that lets only digits into a text field, and the default notifier properties.
 * Rows are marked unsaved by appending " *" to their text.
 */
package com.britevio.boom.gui.notify;

import java.util.Properties;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.TableItem;

public class NovelUtils {

	// Marks the table item as unsaved whenever the text is modified
	static class ChangeAwareListener implements ModifyListener {
		/**
		 * Row that receives the unsaved marker when the watched text changes.
		 */
		TableItem tableItem;

		public ChangeAwareListener(TableItem tableItem) {
			this.tableItem = tableItem;
		}

		@Override
		public void modifyText(ModifyEvent e) {
			NovelUtils.setUnSaved(tableItem);
		}
	}

	// Validates that a value is a numeric
	static class NumVerifyListener implements VerifyListener {

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * org.eclipse.swt.events.VerifyListener#verifyText(org.eclipse.swt.events
		 * .VerifyEvent)
		 */
		public void verifyText(VerifyEvent event) {
			// Matches zero or more digits, so an empty insertion such as a deletion is allowed,
			// while pasted "12a" is rejected as a whole.
			if (event.text.matches("\\d*")) {
				event.doit = true;
			} else {
				event.doit = false;
			}
		}
	}

	public static void setUnSaved(TableItem tableItem) {
		// The marker is appended only once: text that already holds a "*", e.g. "smtp *", is left
		// unchanged, and a row whose own text contains an asterisk never gets the marker.
		if (!tableItem.getText().contains("*")) {
			tableItem.setText(tableItem.getText() + " *");
		}
	}
	
	public static Properties getDefaultProperties() {
		// A new Properties object is built on each call, so callers can change the returned
		// defaults without affecting later calls.
		Properties props = new Properties();
		props.put("queue.size", "1000");
		props.put("retry.interval", "5000");
		props.put("expire.interval", "60000");
		props.put("expired.fileSize", "1024");	
		
		return props;
	}
	
	
}
