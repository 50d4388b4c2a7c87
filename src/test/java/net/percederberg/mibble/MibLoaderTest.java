package net.percederberg.mibble;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import net.percederberg.mibble.snmp.SnmpNotificationType;
import net.percederberg.mibble.snmp.SnmpTrapType;
import net.percederberg.mibble.value.NumberValue;
import net.percederberg.mibble.value.ObjectIdentifierValue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The MIB loader stand-in: OIDs, imports from a directory and the built-in SMI modules, traps,
 * notifications and errors.
 */
class MibLoaderTest {

	private static final String BASE = "TEST-BASE-MIB DEFINITIONS ::= BEGIN\n"
			+ "IMPORTS enterprises, MODULE-IDENTITY FROM SNMPv2-SMI;\n"
			+ "testBase MODULE-IDENTITY LAST-UPDATED \"202401010000Z\" ORGANIZATION \"t\" CONTACT-INFO \"c\"\n"
			+ "  DESCRIPTION \"base\" ::= { enterprises 99999 }\n"
			+ "END\n";

	private static final String MIB = "TEST-MIB DEFINITIONS ::= BEGIN\n"
			+ "IMPORTS OBJECT-TYPE, NOTIFICATION-TYPE, Integer32 FROM SNMPv2-SMI\n"
			+ "  TRAP-TYPE FROM RFC-1215\n"
			+ "  DisplayString FROM SNMPv2-TC\n"
			+ "  testBase FROM TEST-BASE-MIB;\n"
			+ "testObjects OBJECT IDENTIFIER ::= { testBase 1 }\n"
			+ "-- the name\n"
			+ "testName OBJECT-TYPE SYNTAX DisplayString (SIZE (0..32)) MAX-ACCESS read-only STATUS current\n"
			+ "  DESCRIPTION \"name\" ::= { testObjects 1 }\n"
			+ "testSecret OBJECT-TYPE SYNTAX Integer32 MAX-ACCESS not-accessible STATUS current\n"
			+ "  DESCRIPTION \"secret\" ::= { testObjects 2 }\n"
			+ "testNotif NOTIFICATION-TYPE OBJECTS { testName, testSecret } STATUS current DESCRIPTION \"n\"\n"
			+ "  ::= { testBase 2 }\n"
			+ "testTrap TRAP-TYPE ENTERPRISE testBase VARIABLES { testName } DESCRIPTION \"t\" ::= 7\n"
			+ "END\n";

	@Test
	void loadsModuleWithImportsFromDirectory(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("TEST-BASE-MIB.txt"), BASE);
		MibLoader loader = new MibLoader();
		loader.addDir(dir.toFile());
		Mib mib = loader.load(new StringReader(MIB));

		assertEquals("TEST-MIB", mib.getName());
		assertNotNull(loader.getMib("TEST-BASE-MIB"));
		assertNotNull(loader.getMib(new File(dir.toFile(), "TEST-BASE-MIB.txt")));
		assertEquals(5, mib.getAllSymbols().size());

		MibValueSymbol name = (MibValueSymbol) mib.findSymbol("testName", false);
		assertEquals("1.3.6.1.4.1.99999.1.1", name.getValue().toString());
		assertEquals("testObjects", name.getParent().getName());
		assertEquals("the name", name.getComment());
		assertEquals("OBJECT-TYPE", name.getType().getName());
		assertTrue(name.toString().endsWith("::= 1.3.6.1.4.1.99999.1.1"));
		assertTrue(((MibValueSymbol) mib.findSymbol("testSecret", false)).toString().contains("not-accessible"));
		assertEquals(2, ((MibValueSymbol) mib.findSymbol("testObjects", false)).getChildCount());

		MibValueSymbol notif = (MibValueSymbol) mib.findSymbol("testNotif", false);
		SnmpNotificationType nt = (SnmpNotificationType) notif.getType();
		assertEquals("testSecret", ((ObjectIdentifierValue) nt.getObjects().get(1)).getSymbol().getName());

		MibValueSymbol trap = (MibValueSymbol) mib.findSymbol("testTrap", false);
		assertTrue(trap.getValue() instanceof NumberValue);
		SnmpTrapType tt = (SnmpTrapType) trap.getType();
		assertEquals("1.3.6.1.4.1.99999", tt.getEnterprise().toString());
		assertEquals("testBase", ((ObjectIdentifierValue) tt.getEnterprise()).getReferenceSymbol().getName());
		assertEquals("1.3.6.1.4.1.99999.1.1", tt.getVariables().get(0).toString());

		MibSymbol iso = loader.getDefaultContext().findSymbol("iso", false);
		assertEquals("1", ((MibValueSymbol) iso).getValue().toString());
		assertNull(((MibValueSymbol) iso).getParent());
	}

	@Test
	void reportsMissingImportsAndSyntaxErrors() {
		MibLoader loader = new MibLoader();
		MibLoaderException e = assertThrows(MibLoaderException.class, () -> loader.load(new StringReader(MIB)));
		MibLoaderLog.LogEntry entry = (MibLoaderLog.LogEntry) e.getLog().entries().next();
		assertEquals(MibLoaderLog.LogEntry.ERROR, entry.getType());
		assertTrue(entry.getMessage().contains("TEST-BASE-MIB"));
		assertEquals(0, loader.getAllMibs().length);

		e = assertThrows(MibLoaderException.class, () -> loader.load(new StringReader("BROKEN DEFINITIONS ::= BEGIN\nfoo OBJECT IDENTIFIER ::= { iso 3\n")));
		assertTrue(e.getLog().entries().hasNext());
	}

	@Test
	void loadsTheMibsOfTheSystem() throws Exception {
		File dir = new File("/usr/share/snmp/mibs");
		File netSnmp = new File(dir, "NET-SNMP-MIB.txt");
		if (!netSnmp.isFile())
			return;
		MibLoader loader = new MibLoader();
		loader.addDir(dir);
		Mib mib = loader.load(new java.io.FileReader(new File(dir, "UCD-SNMP-MIB.txt")));
		MibValueSymbol memory = (MibValueSymbol) mib.findSymbol("memory", false);
		assertEquals("1.3.6.1.4.1.2021.4", memory.getValue().toString());
	}
}
