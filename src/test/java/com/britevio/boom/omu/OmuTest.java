/*
 * Checks two parsing paths. OMUNodeGroupsReader must keep a subgroup listed under a new NODE_GROUP
 * even when the file ends before its braces close. OVPolicy.convert6to5 must throw a
 * RuntimeException for a policy file with no syntax version line.
 */
package com.britevio.boom.omu;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.britevio.log.SALogger;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OmuTest {

	@Test
	void subgroupOfANewNodeGroupIsKept(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("nodegroups.txt");
		Files.writeString(file, "NODE_GROUP lab2 {\nSUBENTITIES NODE {\nSubGroup1\n");
		// The reader is reached only through static calls, so its trees are cleared first; the
		// lookup then sees only the groups from this file.
		OMUNodeGroupsReader.clearTrees();
		OMUNodeGroupsReader.readFile(file.toFile(), new SALogger());
		assertNotNull(OMUNodeGroupsReader.getNodeGroupsTree().findGroups("lab2", "").get(0).getChild("SubGroup1", ""));
	}

	@Test
	void policyWithoutSyntaxVersionFailsSoItIsCopiedAsIs(@TempDir Path dir) throws Exception {
		OVPolicy.M_MLIST = dir.resolve("metricList.txt").toFile();
		Path data = dir.resolve("plain_1.data");
		Files.writeString(data, "# exported\nADVMONITOR \"x\"\nDESCRIPTION \"y\"\n");
		assertThrows(RuntimeException.class,
				() -> new OVPolicy().convert6to5(data.toString(), dir.resolve("plain.dat").toString()));
	}
}
