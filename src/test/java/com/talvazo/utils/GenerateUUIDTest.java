/*
 * Tests the GenerateUUID command-line tool end to end. Each test stores policies with
 * PolicyFactory in a temporary directory and runs GenerateUUID.main with -d and -setver while
 * standard input holds "y". It then reads the stored files back from disk and checks them. The
 * first test compares the version, the conditions' uuid and the first condition id from before and
 * after the run. The second test checks that a directory path containing a space reaches the tool
 * as one directory.
 */
package com.talvazo.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.britevio.shared.MsgPolicy;
import com.britevio.shared.Policy;
import com.britevio.shared.PolicyFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** GenerateUUID -d DIR -setver V gives the policies of DIR new ids and the version V. */
class GenerateUUIDTest {

	@Test
	void idsAndVersionsChange(@TempDir Path dir) throws Exception {
		PolicyFactory pf = new PolicyFactory();
		Policy p = Policy.createNewPolicy();
		p.setName("cpu_load");
		p.setMonprog("uptime");
		MsgPolicy mp = MsgPolicy.createNewPolicy();
		mp.setName("syslog");
		File monFile = new File(pf.storePolicy(dir.toString(), p));
		File msgFile = new File(pf.storePolicy(dir.toString(), mp));
		// The policies are read back before the run so that the ids written at creation can be
		// compared afterwards.
		Policy monBefore = pf.initPolicy(monFile);
		MsgPolicy msgBefore = pf.initMsgPolicy(msgFile);

		// System.in is shared by the whole JVM, so it is saved and then restored in finally;
		// otherwise later code would read from the used-up byte stream.
		InputStream in = System.in;
		try {
			System.setIn(new ByteArrayInputStream("y\n".getBytes()));
			GenerateUUID.main(new String[] {"-d", dir.toString(), "-setver", "2.5"});
		} finally {
			System.setIn(in);
		}

		// The policies are read again from disk, so the assertions see what GenerateUUID wrote
		// rather than objects already in memory.
		Policy mon = pf.initPolicy(monFile);
		MsgPolicy msg = pf.initMsgPolicy(msgFile);
		assertEquals("2.5", mon.getVersion());
		assertEquals("2.5", msg.getVersion());
		assertNotEquals(monBefore.getConditions().uuid, mon.getConditions().uuid);
		assertNotEquals(msgBefore.getConditions().uuid, msg.getConditions().uuid);
		// Taking get(0) relies on each stored policy having at least one condition; with none,
		// get(0) throws instead of the assertion failing.
		assertNotEquals(monBefore.getConditions().getConditionList().get(0).getConditionId(),
				mon.getConditions().getConditionList().get(0).getConditionId());
		assertNotEquals(msgBefore.getConditions().getConditionList().get(0).getConditionId(),
				msg.getConditions().getConditionList().get(0).getConditionId());
	}

	/** A directory given with -d whose path holds a space is the one processed. */
	@Test
	void directoryWithASpace(@TempDir Path tmp) throws Exception {
		PolicyFactory pf = new PolicyFactory();
		Policy p = Policy.createNewPolicy();
		p.setName("cpu_load");
		p.setMonprog("uptime");
		// the part before the space is a directory of policies as well
		pf.storePolicy(Files.createDirectories(tmp.resolve("pol")).toString(), p);
		File monFile = new File(pf.storePolicy(Files.createDirectories(tmp.resolve("pol dir")).toString(), p));

		InputStream in = System.in;
		try {
			System.setIn(new ByteArrayInputStream("y\n".getBytes()));
			// monFile.getParent() is the "pol dir" folder. Only the file there is checked, so it
			// gets version 2.5 only if the whole path was taken as the directory.
			GenerateUUID.main(new String[] {"-d", monFile.getParent(), "-setver", "2.5"});
		} finally {
			System.setIn(in);
		}
		assertEquals("2.5", pf.initPolicy(monFile).getVersion());
	}
}
