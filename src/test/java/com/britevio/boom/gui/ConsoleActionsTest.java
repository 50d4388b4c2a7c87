package com.britevio.boom.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.views.actions.AssignToNodeAction;
import com.britevio.boom.gui.views.actions.ExportPolicyAction;
import com.britevio.boom.gui.views.actions.GtoAddAgentLinkAction;
import com.britevio.shared.utils.GroupTreeObject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.eclipse.jface.viewers.TreeViewer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sun.misc.Unsafe;

/**
 * Console view actions: logic that runs without a display.
 */
class ConsoleActionsTest {

	/** Undeploying from the packages tree only marks the packages, and the menu says so. */
	@Test
	void packagesUndeployIsLabelledAsMark() {
		AssignToNodeAction a = new AssignToNodeAction((TreeViewer) null, "UNDEPLOY") {
			{
				m_action = "UNDEPLOY";
				m_type = "Packages";
				setTitleAndID();
			}
		};
		assertEquals("Mark as UnDeploy from ...", a.getText());
		assertEquals("undeployVirtual", a.getId());
	}

	/** Linking agents needs the nodes right even in a group the user may modify. */
	@Test
	void linkAgentStaysDisabledWithoutNodesRight() throws Exception {
		Field f = Unsafe.class.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		// a repository whose user has no role, so no rights
		Repository.m_instance = (Repository) ((Unsafe) f.get(null)).allocateInstance(Repository.class);
		try {
			GroupTreeObject root = new GroupTreeObject("root", "folder");
			root.addElement(new GroupTreeObject("GroupA", "folder"));
			GtoAddAgentLinkAction a = new GtoAddAgentLinkAction(null, "nodeGroups.xml", "", "", "GroupA", "/root/GroupA", "folder", root);
			assertFalse(a.isEnabled());
		} finally {
			Repository.m_instance = null;
		}
	}

	/** A target that cannot be opened must not leave the source file open. */
	@Test
	void fileCopyClosesSourceWhenTargetCannotBeOpened(@TempDir Path dir) throws IOException {
		Path fds = Paths.get("/proc/self/fd");
		assumeTrue(Files.isDirectory(fds));
		Path in = Files.writeString(dir.resolve("pol.mon.xml"), "<POLICY/>");
		File out = dir.toFile(); // a directory cannot be opened for writing
		assertThrows(IOException.class, () -> ExportPolicyAction.fileCopy(in.toFile(), out));
		assertEquals(0, openHandles(fds, in.toRealPath()));
	}

	private static long openHandles(Path fds, Path file) throws IOException {
		try (Stream<Path> s = Files.list(fds)) {
			return s.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(file);
				} catch (IOException | UnsupportedOperationException e) {
					return false;
				}
			}).count();
		}
	}
}
