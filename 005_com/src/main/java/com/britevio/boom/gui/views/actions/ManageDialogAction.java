/*
 * Keeps three static registries of open dialogs (indication detail dialogs, remote action Shells
 * and pattern validation dialogs) and builds menu actions over them. Depending on its type and
 * whether params are given, an instance is a plain heading, a "close all" entry, or an entry that
 * brings one registered dialog to the front. Dialogs enter and leave the lists through the static
 * add and remove methods, which ignore duplicates and absent entries. The open-dialog lookups also
 * drop entries whose widgets are already disposed. Every instance shares the same lists, so all
 * menus built from them see the same set of dialogs.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.dialogs.MessageDetailsDialog;
import com.britevio.boom.gui.dialogs.PVDialog;
import com.britevio.boom.gui.dialogs.RemoteActionDialog;
import com.britevio.boom.gui.utils.PatternValidator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Shell;

/**
 * Switch between opened dialogs: Indication Details, Remote Action Dialogs, Pattern Validation
 * 
 */
public class ManageDialogAction extends Action {

	/**
	 * Shared by every instance and by the static helpers; run and the lookups change these lists
	 * in place, and the getters return these same list objects.
	 */
	public static ArrayList<MessageDetailsDialog> m_indicationDialogs = new ArrayList<MessageDetailsDialog>();
	public static ArrayList<Shell> m_actionDialogs = new ArrayList<Shell>();
	public static ArrayList<PVDialog> m_pvDialogs = new ArrayList<PVDialog>();

	private String m_id = null;
	private String m_name = null;
	private String m_type = null;
	private String m_counter = null;
	/**
	 * Null for heading and close-all entries. Otherwise index 0 is the id compared with a dialog's
	 * toString() in run, 1 the name, 2 the counter, and 3 the severity or subtype that picks the
	 * icon.
	 */
	private List<String> m_params = null;

	public static String INDICATION_TITLE = "INDICATION_TITLE";
	public static String INDICATION_DIALOG = "INDICATION_DIALOG";

	public static String INDICATION_CLOSE = "INDICATION_CLOSE";

	public static String ACTION_TITLE = "ACTION_TITLE";
	public static String ACTION_DIALOG = "ACTION_DIALOG";

	public static String ACTION_CLOSE = "ACTION_CLOSE";

	public static String PV_TITLE = "PV_TITLE";
	public static String PV_DIALOG = "PV_DIALOG";

	public static String PV_CLOSE = "PV_CLOSE";

	public ManageDialogAction(String type, List<String> params,
			boolean isChecked) {
		super("organizeOpenDialogs");
		setId("organizeOpenDialogs");

		m_type = type;
		m_params = params;

		// Titles
		if (m_params == null) { 
			if ( m_type.equals(INDICATION_TITLE) ) {
				this.setText( "Indication Dialogs: " );
			} else if ( m_type.equals(ACTION_TITLE) ) {
				this.setText( "Action Dialogs: " );
			} else if ( m_type.equals(PV_TITLE) ) {
				this.setText( "Pattern Validation Dialogs: " );
			} else if ( m_type.equals(INDICATION_CLOSE) ) {
				this.setText( "Close All Indication Dialogs ..." );
			} else if ( m_type.equals(ACTION_CLOSE) ) {
				this.setText( "Close All Action Dialogs ..." );
			} else if ( m_type.equals(PV_CLOSE) ) {
				this.setText( "Close All Pattern Validation Dialogs ..." );
			}
		} else { 

			m_id = m_params.get(0);
			m_name = m_params.get(1);
			// Appending "" makes the element a String, so a null entry reads "null"; with a name
			// of "Foo" and a counter of "3", the entry reads "3 Foo".
			m_counter = m_params.get(2) + "";
			// Show button
			this.setText(m_counter + " " + m_name);
			this.setId(m_name);
			this.setChecked(isChecked);

			if (m_type.equals(INDICATION_DIALOG)) {
				// For indication entries, index 3 must hold an integer, or parseInt throws
				// NumberFormatException out of the constructor.
				int severity = Integer.parseInt(m_params.get(3) + "");
				this.setImageDescriptor(BMUI.getIconDescriptor(severity));
			} else if (m_type.equals(ACTION_DIALOG)) {
				String actionType = m_params.get(3);
				// A subtype that matches neither constant leaves the entry without an icon;
				// pattern validation entries below behave the same way.
				if ( actionType.equals(RemoteActionDialog.ACTION) ) {
					this.setImageDescriptor(BMUI.IMAGE_DESCR_ACTION);
				} else if ( actionType.equals(RemoteActionDialog.SERVER_ACTION) ) { 
					this.setImageDescriptor(BMUI.IMAGE_DESCR_SERVER_ACTION);
				}				
			} else if (m_type.equals(PV_DIALOG)) {
				String dialogType = m_params.get(3);
				if (dialogType.equals(PatternValidator.JAVA)) {
					this.setImageDescriptor(BMUI.IMAGE_DESCRIPTOR_PATTERN_VALIDATION);
				} else if (dialogType.equals(PatternValidator.SIMPLIFIED)) {
					this.setImageDescriptor(BMUI.IMAGE_DESCRIPTOR_PATTERN_VALIDATION_SP);
				}
			}

		}
	}
		
	/**
	 * Close-all types empty the matching list. Dialog entries activate the first dialog whose
	 * toString() equals the stored id, and do nothing if none matches.
	 */
	public void run() {
		if ( m_params == null ) {
			if ( m_type.equals(INDICATION_CLOSE) ) {
				// The loop always reads index 0, so a dialog that close() leaves in the list (one
				// already disposed) is taken out here.
				while (m_indicationDialogs.size() > 0) {
					MessageDetailsDialog dialog = m_indicationDialogs.get(0);
					dialog.close();
					removeIndicationDialog(dialog);
				}
			} else if ( m_type.equals(ACTION_CLOSE) ) {
				// Only disposed Shells are removed here. The loop ends once every entry has left
				// the list, either here on a later pass after close() disposed it, or through
				// removeActionDialog.
				while (m_actionDialogs.size() > 0) {
					Shell dialog = m_actionDialogs.get(0);
					if (dialog.isDisposed()) {
						m_actionDialogs.remove(0);
						continue;
					}
					dialog.close();
				}
			} else if ( m_type.equals(PV_CLOSE) ) {
				while (m_pvDialogs.size() > 0) {
					PVDialog dialog = m_pvDialogs.get(0);
					dialog.close();
					removePVDialog(dialog);
				}
			}
		} else {
			if (m_type.equals(INDICATION_DIALOG)) {
				// Activate proper dialog
				for (int i = 0; i < m_indicationDialogs.size(); i++) {
					MessageDetailsDialog dialog = m_indicationDialogs.get(i);
					if (dialog.toString().equals(m_id)) {
						dialog.activate();
						break;
					}
				}
			} else if (m_type.equals(ACTION_DIALOG)) {
				// Activate proper dialog
				for (int i = 0; i < m_actionDialogs.size(); i++) {
					Shell dialog = m_actionDialogs.get(i);
					if (dialog != null) {
						if (dialog.toString().equals(m_id)) {
							dialog.setActive();
							// A minimized Shell is also restored, so the activated dialog becomes
							// visible.
							if (dialog.getMinimized()) {
								dialog.setMinimized(false);
							}
							break;
						}
					}
				}
			} else if (m_type.equals(PV_DIALOG)) {
				// Activate proper dialog
				for (int i = 0; i < m_pvDialogs.size(); i++) {
					PVDialog dialog = m_pvDialogs.get(i);
					if (dialog.toString().equals(m_id)) {
						dialog.activate();
						break;
					}
				}
			}
		}

	}

	// SE Details Dialog

	public static ArrayList<MessageDetailsDialog> getIndicationDialogs() {
		return m_indicationDialogs;
	}

	/**
	 * Membership goes through contains, so adding the same dialog twice keeps a single entry; the
	 * other add methods work the same way.
	 */
	public static void addIndicationDialog(MessageDetailsDialog dialog) {
		if (!m_indicationDialogs.contains(dialog)) {
			m_indicationDialogs.add(dialog);
		}
	}

	public static void removeIndicationDialog(MessageDetailsDialog dialog) {
		if (m_indicationDialogs.contains(dialog)) {
			m_indicationDialogs.remove(dialog);
		}
	}

	/**
	 * Returns the first registered dialog whose event ID equals sEventID, or null if none does. If
	 * that match is already disposed, it is removed, closed and reported as null, and the search
	 * stops rather than looking for a later entry with the same ID.
	 */
	public static MessageDetailsDialog isIndicationDialogOpen(String sEventID) {
		MessageDetailsDialog dialog = null;
		for (int i = 0; i < m_indicationDialogs.size(); i++) {
			MessageDetailsDialog md = m_indicationDialogs.get(i);
			
			if ( ! md.m_se.getID().equals(sEventID) ) {
				continue;
			}
			dialog = md;
			if ( dialog.isDisposed() ) {
				// "Hanging" dialog is detected. Close it
				removeIndicationDialog(dialog);
				dialog.close();
				dialog = null;
			}
			break;
		}

		return dialog;
	}

	// Remote Action Dialog

	public static ArrayList<Shell> getActionDialogs() {
		return m_actionDialogs;
	}

	public static void addActionDialog(Shell dialog) {
		if (!m_actionDialogs.contains(dialog)) {
			m_actionDialogs.add(dialog);
		}
	}

	public static void removeActionDialog(Shell dialog) {
		if (m_actionDialogs.contains(dialog)) {
			m_actionDialogs.remove(dialog);
		}
	}

	/**
	 * Returns the first Shell whose ACTION_ID data equals actionID, or null; Shells without that
	 * data are skipped.
	 */
	public static Shell isActionDialogOpen(String actionID) {
		Shell dialog = null;
		for ( Iterator<Shell> it = m_actionDialogs.iterator(); it.hasNext(); ) {
			
			Shell s = it.next();
			try {
				// getData on a disposed Shell throws SWTException, and the catch below drops that
				// entry through the iterator, which avoids a ConcurrentModificationException. Any
				// other Throwable, such as a non-String value failing the cast, only skips the
				// entry.
				String runningID = (String) s.getData( RemoteActionDialog.ACTION_ID );
				
				if ( runningID == null ) {
					continue;
				} else if ( runningID.equals(actionID) ) {
					dialog = s;
					break;
				} 
			} catch (SWTException e) {
				// Remove this disposed Shell
				it.remove();
			} catch (Throwable e) {
			}
		}
		
		return dialog;
	}

	// Pattern Validation Dialog

	public static ArrayList<PVDialog> getPVDialogs() {
		return m_pvDialogs;
	}

	public static void addPVDialog(PVDialog dialog) {
		if (!m_pvDialogs.contains(dialog)) {
			m_pvDialogs.add(dialog);
		}
	}

	public static void removePVDialog(PVDialog dialog) {
		if (m_pvDialogs.contains(dialog)) {
			m_pvDialogs.remove(dialog);
		}
	}

}
