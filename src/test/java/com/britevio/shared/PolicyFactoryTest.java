/*
 * Round-trips monitor policies through the files PolicyFactory writes, and checks copies and parse
 * errors. It then checks how PowerGroupFactory settles rights for the assignment tree and for the
 * policy tree. The policy tests write into a JUnit temporary directory, so nothing outlives a
 * test. The power group tests build their trees in memory and hand them to the factory as lambdas
 * before any check runs.
 */
package com.britevio.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.britevio.shared.pg.ObjectType;
import com.britevio.shared.pg.PGEntityAction;
import com.britevio.shared.pg.PGEntityPermissionFlag;
import com.britevio.shared.pg.PGItem;
import com.britevio.shared.pg.PowerGroup;
import com.britevio.shared.pg.PowerGroupFactory;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Policies are files: what storePolicy writes, initPolicy / initMsgPolicy read back the same. */
class PolicyFactoryTest {

	@Test
	void monitorPolicyReadsBackEqual(@TempDir Path dir) throws Exception {
		Policy p = Policy.createNewPolicy();
		p.setName("cpu_load");
		p.setMonprog("uptime");
		p.setIntervalStr("30s");
		PolicyFactory pf = new PolicyFactory();
		// storePolicy returns the path of the file it wrote, and initPolicy reads that same path
		// back below.
		String file = pf.storePolicy(dir.toString(), p);

		Policy back = pf.initPolicy(new File(file));
		// Main properties, condition count and condition properties are compared one by one;
		// together they are what the round trip must keep.
		assertEquals(p.getMainProperties(), back.getMainProperties());
		assertEquals(p.getConditions().getConditionCount(), back.getConditions().getConditionCount());
		assertEquals(p.getConditions().getProperties(), back.getConditions().getProperties());
	}

	@Test
	void copyHasItsOwnConditionGroupId() {
		Policy p = Policy.createNewPolicy();
		p.setName("cpu_load");
		// getCopy must give the copy's condition group a new uuid, both for monitor policies and
		// for message policies.
		assertNotEquals(p.getConditions().uuid, Policy.getCopy(p).getConditions().uuid);
		MsgPolicy mp = MsgPolicy.createNewPolicy();
		mp.setName("syslog");
		assertNotEquals(mp.getConditions().uuid, MsgPolicy.getCopy(mp).getConditions().uuid);
	}

	@Test
	void brokenFileIsAParsingError(@TempDir Path dir) throws Exception {
		File f = dir.resolve("bad.mon.xml").toFile();
		// An unclosed element: initPolicy must report the failed parse as PolicyParsingException.
		Files.writeString(f.toPath(), "<POLICY><MONITOR>");
		assertThrows(PolicyParsingException.class, () -> new PolicyFactory().initPolicy(f));
	}

	/** Of two power groups of one role, the one that enforces a right wins over the one that restricts it, in either order. */
	@Test
	void enforcingPowerGroupWinsOverARestrictingOne() {
		GroupTreeObject asnTree = new GroupTreeObject("root", "");
		GroupTreeObject folder = new GroupTreeObject("web", "");
		asnTree.addElement(folder);
		// The leaf "servers" of type pga sits at /root/web/servers, the path that both power group
		// items name.
		folder.addElement(new GroupTreeObjectLast("servers", "pga"));
		PowerGroupFactory pgf = new PowerGroupFactory();
		pgf.setAssignmentGroups(() -> asnTree);
		String[] ids = {"pg-a", "pg-b"};
		// Each pass uses a new role. Pass 0 makes pg-a enforcing and pg-b restricting, and pass 1
		// swaps them, so the order of adding cannot decide the result.
		for (int enforcing = 0; enforcing < ids.length; enforcing++) {
			String role = "role-" + enforcing;
			for (int i = 0; i < ids.length; i++) {
				PowerGroup pg = new PowerGroup(Map.of(PowerGroup.ID, ids[i]));
				PGEntityPermissionFlag flag = i == enforcing ? PGEntityPermissionFlag.ENFORCE : PGEntityPermissionFlag.RESTRICT;
				pg.add(new PGItem(flag, PGEntityAction.READ, ObjectType.pga, "/root/web/servers"));
				pgf.addPowerGroup(role, pg);
			}
			// The role name is the failure message, so a failure shows which order broke.
			assertTrue(pgf.checkAction4AsnTree(role, PGEntityAction.READ, "servers", 0), role);
		}
	}

	/** A policy name found in no group of the policy tree gets the role's general access. */
	@Test
	void policyNameOutsideTheTreeGetsTheGeneralAccess() {
		GroupTreeObject policyTree = new GroupTreeObject("root", "");
		PowerGroupFactory pgf = new PowerGroupFactory();
		pgf.setPolicyGroups(() -> policyTree);
		// The policy tree is empty, so "cpu_load" is in no group and the last argument alone
		// decides: 0 denies READ and 3 grants it.
		assertFalse(pgf.checkAction4PolicyTree("role", PGEntityAction.READ, "cpu_load", "mon", 0));
		assertTrue(pgf.checkAction4PolicyTree("role", PGEntityAction.READ, "cpu_load", "mon", 3));
	}
}
