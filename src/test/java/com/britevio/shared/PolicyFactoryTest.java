package com.britevio.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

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
		String file = pf.storePolicy(dir.toString(), p);

		Policy back = pf.initPolicy(new File(file));
		assertEquals(p.getMainProperties(), back.getMainProperties());
		assertEquals(p.getConditions().getConditionCount(), back.getConditions().getConditionCount());
		assertEquals(p.getConditions().getProperties(), back.getConditions().getProperties());
	}

	@Test
	void copyHasItsOwnConditionGroupId() {
		Policy p = Policy.createNewPolicy();
		p.setName("cpu_load");
		assertNotEquals(p.getConditions().uuid, Policy.getCopy(p).getConditions().uuid);
		MsgPolicy mp = MsgPolicy.createNewPolicy();
		mp.setName("syslog");
		assertNotEquals(mp.getConditions().uuid, MsgPolicy.getCopy(mp).getConditions().uuid);
	}

	@Test
	void brokenFileIsAParsingError(@TempDir Path dir) throws Exception {
		File f = dir.resolve("bad.mon.xml").toFile();
		Files.writeString(f.toPath(), "<POLICY><MONITOR>");
		assertThrows(PolicyParsingException.class, () -> new PolicyFactory().initPolicy(f));
	}
}
