/*
 * Runs the version-6 policy tools of OVPolicy against the shipped MySQL example. One test converts
 * it to version 5, turns that into a Policy with PolicyConvereter, stores it with PolicyFactory
 * and checks what is read back. The other removes the PROGRAM description from the example,
 * updates the file, and checks the metric list and the lines written. Both tests point the static
 * metric list file at their own temporary directory first.
 */
package com.britevio.boom.omu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.britevio.log.SALogger;
import com.britevio.shared.Condition;
import com.britevio.shared.Policy;
import com.britevio.shared.PolicyFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The shipped version-6 policy converts to version 5, which imports as a policy the server reads. */
class OVPolicyTest {

	@Test
	void shippedExampleBecomesAPolicy(@TempDir Path dir) throws Exception {
		// M_MLIST is static, so each test sets it to its own temporary file before any conversion
		// writes the metric list.
		OVPolicy.M_MLIST = dir.resolve("metricList.txt").toFile();
		File dat = dir.resolve("MySQL_dbload.dat").toFile();
		// The version-6 input is read from a path relative to the working directory and written as
		// a version-5 .dat file in the temporary directory.
		new OVPolicy().convert6to5("005_com/examples/ovpolicy/MySQL_dbload_6.data", dat.getPath());

		PolicyConvereter pc = new PolicyConvereter(new SALogger(), 2);
		pc.readFile(dat);
		// The message policy built from this input has no name.
		assertNull(pc.createMsgPolicy("MySQL").getName());
		Policy p = pc.createPolicy("MySQL");
		// The conditions are created from the policy and then set back on it, so the stored file
		// holds both.
		p.setConditions(pc.createConditions(p));
		String file = new PolicyFactory().storePolicy(dir.toString(), p);

		// The policy is read back from the path storePolicy returned, so the checks below cover
		// the stored form.
		Policy back = new PolicyFactory().initPolicy(new File(file));
		assertEquals("MySQL-0001", back.getName());
		assertEquals("MAXTHRESHOLD", back.getType());
		assertEquals("mysqlspi -m 1", back.getMonprog());
		assertEquals("MySQLSPI", back.getSetApplication());
		List<Condition> conds = back.getConditions().getConditionList();
		assertEquals(2, conds.size());
		assertEquals("Client threads critical", conds.get(0).getDescription());
		// The first condition fires at 90 and resets at 80; the second one's threshold is 50.
		assertEquals(90.0, conds.get(0).getThreshold());
		assertEquals(80.0, conds.get(0).getReset());
		assertEquals("MySQLSPI:<$MSG_NODE_NAME>:<$MSG_OBJECT>:<$NAME>:<*>", conds.get(0).getCloseMask());
		assertEquals(50.0, conds.get(1).getThreshold());
	}

	/** A monitor whose PROGRAM has no description of its own is updated, with its other description. */
	@Test
	void monitorWithoutProgramDescriptionIsUpdated(@TempDir Path dir) throws Exception {
		OVPolicy.M_MLIST = dir.resolve("metricList.txt").toFile();
		Path in = dir.resolve("nodesc_6.data");
		// Removing every line that contains "checks the number" leaves the monitor's PROGRAM
		// without a description of its own.
		Files.write(in, Files.readAllLines(Path.of("005_com/examples/ovpolicy/MySQL_dbload_6.data")).stream()
				.filter(l -> !l.contains("checks the number")).toList());
		Path out = dir.resolve("nodesc_6_1.data");
		new OVPolicy().update6(in.toString(), out.toString());

		// The metric list gets exactly one line, which pairs the monitor name with its other
		// description, "Load".
		assertEquals(List.of(" \"MySQL-0001\"\t\t \"Load\""), Files.readAllLines(OVPolicy.M_MLIST.toPath()));
		List<String> lines = Files.readAllLines(out);
		// The fourth output line is where the update writes "Load" as the monitor's description.
		assertEquals("\tDESCRIPTION \"Load\"", lines.get(3));
		assertTrue(lines.contains("        MSGKEY \"MySQLSPI:<$MSG_NODE_NAME>:<$MSG_OBJECT>:<$NAME>:<$VALUE>\""));
	}
}
