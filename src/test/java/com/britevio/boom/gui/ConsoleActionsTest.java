package com.britevio.boom.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.britevio.boom.gui.views.actions.AssignToNodeAction;
import com.britevio.boom.gui.views.actions.ExportPolicyAction;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.eclipse.jface.viewers.TreeViewer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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
