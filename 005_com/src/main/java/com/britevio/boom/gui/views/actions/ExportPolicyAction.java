/*
 * Exports policies into a directory by copying each policy's file from the repository and then
 * writing an XML group file that rebuilds the folder paths of the copied policies. One constructor
 * builds the list from the tree selection and expands groups into their leaves. The other takes
 * every leaf under a root and a preset directory. `run` picks the target directory according to
 * the tree type, may confirm overwriting, copies each policy the user may read, adds each copy to
 * a fresh tree under its parent path, and writes that tree as XML. The last directory is kept in a
 * static field, so every instance shares it.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.dialogs.ProgressDialog;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.dialogs.ShowSimpleDialog;
import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.boom.gui.utils.XMLTree;
import com.britevio.boom.gui.views.ExportMPIView;
import com.britevio.boom.gui.views.PolicyListView;
import com.britevio.log.RTLogger;
import com.britevio.shared.BM;
import com.britevio.shared.UserRight;
import com.britevio.shared.XMLFactory;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.TreeObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.w3c.dom.Document;

public class ExportPolicyAction extends Action {
	/**
	 * Static, so the directory chosen in one run presets the directory dialog in later runs of any
	 * instance.
	 */
	private static String m_lastDirSelected = null;
	TreeViewer m_treeViewer = null;
	/**
	 * Leaf policies to export; selecting a group together with one of its own leaves adds that
	 * leaf twice.
	 */
	private ArrayList<GroupTreeObjectLast> m_elements = new ArrayList<>();
	private GroupTreeObject m_root = null;
	/**
	 * Decides in `run` whether a directory dialog is shown or the preset directory is used.
	 */
	private String m_treeType = null;
	private File m_exportDir = null;

	public ExportPolicyAction(TreeViewer treeViewer, GroupTreeObject root) {
		super("ExportPolicy");
		setText("Export Policies (XML)");
		setId("export_Policy");
		setImageDescriptor(BMUI.IMAGE_DESCR_EXPORT);
		m_root = root;

		m_treeViewer = treeViewer;
		// This constructor reads the type under the `PolicyListView` key, while the other
		// constructor reads it under the `ExportMPIView` key.
		m_treeType = (String) m_treeViewer.getData(PolicyListView.TREE_VIEWER_TYPE);
		// The action needs at least `GUEST` rights on policies; otherwise it stays disabled and
		// collects nothing.
		if (Repository.getInstance().getRights(UserRight.RIGHT_POLICIES) >= UserRight.GUEST) {
			StructuredSelection sel = (StructuredSelection) m_treeViewer.getSelection();
			Iterator<?> it = sel.iterator();
			while (it.hasNext()) {
				Object selected = it.next();
				// Selected items that are not `GroupTreeObject` are skipped, and a group
				// contributes all of its leaves through `getAllGTOLs`.
				if (selected instanceof GroupTreeObject) {
					GroupTreeObject gto = ((GroupTreeObject) selected);

					if (gto.isGroup()) {
						m_elements.addAll(gto.getAllGTOLs());
					} else {
						// Any non-group `GroupTreeObject` is cast to `GroupTreeObjectLast`.
						m_elements.add((GroupTreeObjectLast) gto);
					}
				}
			}
			if (m_elements.size() == 0) {
				setEnabled(false);
			}
		} else {
			setEnabled(false);
		}
	}

	/**
	 * Exports every leaf found under `root` into `dir` without looking at the selection.
	 */
	public ExportPolicyAction(TreeViewer treeViewer, GroupTreeObject root, File dir) {
		super("ExportPolicy");
		setText("Export Policies (XML)");
		setId("export_Policy");
		setImageDescriptor(BMUI.IMAGE_DESCR_EXPORT);
		m_treeViewer = treeViewer;
		m_root = root;
		m_exportDir = dir;
		m_treeType = (String) m_treeViewer.getData(ExportMPIView.TREE_VIEWER_TYPE);

		if (Repository.getInstance().getRights(UserRight.RIGHT_POLICIES) >= UserRight.GUEST) {
			// Only the `GroupTreeObjectLast` entries of `getAllElements` are kept; folders are
			// skipped.
			List<GroupTreeObject> list = root.getAllElements();
			Iterator<GroupTreeObject> it = list.iterator();
			while (it.hasNext()) {
				GroupTreeObject gto = it.next();
				if (gto instanceof GroupTreeObjectLast) {
					m_elements.add((GroupTreeObjectLast) gto);
				}
			}
			if (m_elements.size() == 0) {
				setEnabled(false);
			}
		} else {
			setEnabled(false);
		}
	}

	public boolean hasElements4Export() {
		if (m_elements.size() > 0) {
			return true;
		}
		return false;
	}

	@SuppressWarnings({ "deprecation" })
	@Override
	public void run() {
		if (m_elements.size() == 0) {
			return;
		}

		String dirName = null;
		// For any other tree type, `m_exportDir` stays as the constructor set it.
		if (m_treeType.equals(PolicyListView.POLICY_LIST)) {
			DirectoryDialog fd = new DirectoryDialog(m_treeViewer.getControl().getShell());
			fd.setText("Select directory");
			if (m_lastDirSelected != null) {
				fd.setFilterPath(m_lastDirSelected);
			}
			dirName = fd.open();
			if (dirName == null) {
				return;
			}
			m_exportDir = new File(dirName);

			// If the chosen path is not a directory, its parent is used.
			if (!m_exportDir.isDirectory()) {
				m_exportDir = m_exportDir.getParentFile();
			}

			m_lastDirSelected = m_exportDir.getPath();

			// One existing target file is enough to ask, and a single Cancel aborts the whole
			// export.
			boolean doPoliciesExist = doPoliciesExist();
			if (doPoliciesExist) {
				String msg = "Do you want to overwrite existing Policies?";
				ShowSimpleDialog dialog = new ShowSimpleDialog(Display.getCurrent().getActiveShell(),
						"  Overwrite", msg, "Overwrite", "Cancel");
				int res = dialog.open();
				if (res != 0) {
					return;
				}
			}
		} else if (m_treeType.equals(ExportMPIView.POLICY_4EXPORT)) {
			// The preset-directory path never asks about overwriting.
			if (m_exportDir == null) {
				return;
			}
			// This path remembers the parent of the export directory, whereas the dialog path
			// remembers the directory itself.
			m_lastDirSelected = m_exportDir.getParent();
		}

		// The dialog is non-blocking so the loop keeps running while it is shown, and the
		// `finally` block below closes it.
		ProgressDialog pd = new ProgressDialog("  Export Policies", "", 0, m_elements.size());
		pd.setBlockOnOpen(false);
		pd.open();

		try {
			// The XML tree is rebuilt from scratch and holds only policies that were actually
			// copied.
			GroupTreeObject root = new GroupTreeObject(new TreeObject("root", BMUI.type_folder, null));
			// Maps each parent path to its recreated folder, so `createPath` runs once per
			// distinct path.
			Map<String, GroupTreeObject> recreated = new HashMap<>();
			boolean isNotEmpty = false;
			for (int i = 0; i < m_elements.size(); i++) {
				GroupTreeObjectLast gtol = m_elements.get(i);
				if (gtol != null) {
					Object type = gtol.getTreeObject().getType();
					// An element with a null type is logged and skipped without moving the
					// progress bar.
					if (type == null) {
						RTLogger.print(5, "type is null for element" + gtol);
						continue;
					}
					pd.setProgress("Exporting Policies \"" + gtol.getName() + "\"", i + 1);
					boolean isOK = false;
					// A policy the user may not read is skipped silently and never enters the XML
					// tree.
					if (PolicyManager.getInstance().isPermittedPolicyRead(gtol)) {
						isOK = exportPolicy(m_exportDir, gtol);
					}

					if (isOK) {
						String path = gtol.getParentPath();
						try {
							GroupTreeObject createdLast;
							// The first leaf with a given parent path creates that folder chain
							// under `root` and caches the folder; later leaves with the same path
							// attach to the cached folder.
							if (!recreated.containsKey(path)) {
								GroupTreeObject.createPath(path, root);
								createdLast = root.searchPath(path, BMUI.type_folder);
								recreated.put(path, createdLast);
								// The copy reuses the original tree object and icon, with null as
								// its second argument.
								GroupTreeObjectLast nGtol = new GroupTreeObjectLast(gtol.getTreeObject(),
										null, gtol.getIcon());
								createdLast.addElement(nGtol);
							} else {
								createdLast = recreated.get(path);
								GroupTreeObjectLast nGtol = new GroupTreeObjectLast(gtol.getTreeObject(),
										null, gtol.getIcon());
								createdLast.addElement(nGtol);
							}

							// A `RuntimeException` while building the path leaves this leaf out of
							// the XML even though its file was copied, and `isNotEmpty` stays as
							// it was.
							isNotEmpty = true;
						} catch (RuntimeException e) {
							// ignore
						}
					}
				}
			}
			// The XML is written only if at least one policy made it into the tree. A write
			// failure is logged and reported to the user.
			if (isNotEmpty) {
				XMLTree xt = new XMLTree();
				Document xml = xt.getXML(root);
				try {
					// The group file is placed inside the export directory, next to the copied
					// policy files.
					XMLFactory.writeXml(xml, m_exportDir.getCanonicalPath() + File.separator
							+ BM.PolicyGroups_xml);
				} catch (IOException e) {
					RTLogger.print(3, "Error exporting policies", e);
					new ShowMessageBox("Export Policies",
							"Error writing the policy group file!\n" + e.getMessage(), 1);
				}
			} else {
				// Reached when no policy was added to the tree, whether through denied rights,
				// failed fetches or failed copies.
				String msg = "No policies were exported due to error or permissions rights.";
				ShowSimpleDialog dialog = new ShowSimpleDialog(Display.getCurrent().getActiveShell(),
						"  Warning", msg, "Close", null);
				dialog.open();
			}
		} finally {
			try {
				pd.close();
			} catch (Throwable t) {
				// ignore
			}
		}
	}

	/**
	 * Returns true at the first `mon` or `msg` leaf whose file, named name + "." + type + XML
	 * extension, already exists in `m_exportDir`; leaves of other types are never checked.
	 */
	private boolean doPoliciesExist() {
		for (int i = 0; i < m_elements.size(); i++) {
			GroupTreeObjectLast gtol = m_elements.get(i);
			if (gtol != null) {
				String type = gtol.getType();
				String fileName = null;
				if (type.equals(BMUI.type_mon)) {
					fileName = gtol.getName() + "." + BMUI.type_mon
							+ BMUI.file_extension_xml;
				} else {
					if (type.equals(BMUI.type_msg)) {
						fileName = gtol.getName() + "." + BMUI.type_msg
								+ BMUI.file_extension_xml;
					}
				}

				if (fileName != null) {
					try {
						// Any exception while checking one file is ignored, and the scan goes on
						// with the next leaf.
						File file = new File(m_exportDir + File.separator + fileName);
						if (file.exists()) {
							return true;
						}
					} catch (Exception e) {
						// ignore
					}
				}
			}
		}
		return false;
	}

	/**
	 * Fetches the policy file from the repository for `mon` and `msg` types only; for other types
	 * `fileP` stays null and the error path below runs. Any `Throwable` from the fetch is treated
	 * as not found. Each failure shows its own message box, so one export can show several.
	 */
	private boolean exportPolicy(File dir, GroupTreeObjectLast gtol) {
		boolean isSuccess = false;
		RTLogger.print(5, "Export Policy ..." + gtol.getName());
		File fileP = null;
		String type = gtol.getTreeObject().getType();

		try {
			if (type.equals(BMUI.type_mon)) {
				fileP = Repository.getInstance().fetchFile(gtol.getName(), type);
			} else if (type.equals(BMUI.type_msg)) {
				fileP = Repository.getInstance().fetchFile(gtol.getName(), type);
			}
		} catch (Throwable t) {

		}

		if (fileP == null) {
			String msg = "Server failed to find requested Policy. " + gtol.getName();
			RTLogger.print(5, msg);
			new ShowMessageBox("Error getting Policy", msg, 1);
			return isSuccess;
		}

		// The copy keeps the fetched file's own name inside `dir`.
		File target = new File(dir, fileP.getName());
		try {
			fileCopy(fileP, target);
			isSuccess = true;
		} catch (IOException e) {
			RTLogger.print(5, "filecopy failed. ", e);
			new ShowMessageBox("Save Policy", "Error saving the Policy!\n" + e.getMessage(),
					1);
		}
		return isSuccess;
	}

	/**
	 * Copies a file through channels, looping because a single `transferTo` may move fewer bytes
	 * than requested.
	 */
	public static void fileCopy(File in, File out) throws IOException {
		FileChannel inChannel = new FileInputStream(in).getChannel();
		FileChannel outChannel = null;
		try {
			outChannel = new FileOutputStream(out).getChannel();
			// copy in chunks just below 64 MB
			int maxCount = (64 * 1024 * 1024) - (32 * 1024);
			long size = inChannel.size();
			long position = 0;
			while (position < size) {
				// The position advances by the bytes actually moved, so a short transfer simply
				// continues from where it stopped.
				position += inChannel.transferTo(position, maxCount, outChannel);
			}
		} finally {
			if (inChannel != null) {
				inChannel.close();
			}
			if (outChannel != null) {
				outChannel.close();
			}
		}
	}

	/**
	 * Builds the chain root1/A1/B1/C1 and recreates C1's path under a new root2; it produces no
	 * output.
	 */
	public static void main(String[] args) {
		GroupTreeObject gt = new GroupTreeObject(new TreeObject("root1", BMUI.type_folder, null));
		GroupTreeObject gt1 = new GroupTreeObject(new TreeObject("A1", BMUI.type_folder, null));
		gt.addElement(gt1);
		GroupTreeObject gt2 = new GroupTreeObject(new TreeObject("B1", BMUI.type_folder, null));
		gt1.addElement(gt2);
		GroupTreeObject gt3 = new GroupTreeObject(new TreeObject("C1", BMUI.type_folder, null));
		gt2.addElement(gt3);

		GroupTreeObject newRoot = new GroupTreeObject(new TreeObject("root2", BMUI.type_folder, null));
		GroupTreeObject.createPath(gt3.getPath(), newRoot);
	}
}
