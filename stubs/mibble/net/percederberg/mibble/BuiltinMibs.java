/*
 * Part of the stand-in for Mibble (net.percederberg.mibble, not served by any package registry):
 * the base SMI modules, which the real library ships with itself.
 */
package net.percederberg.mibble;

import java.util.HashMap;
import java.util.Map;

/**
 * The definitions (OIDs, type and macro names) of the SMI base modules that other MIBs import.
 */
class BuiltinMibs
{
	private static final Map<String, String> MODULES = new HashMap<String, String>();

	static
	{
		// The macros here have empty bodies, so they only make the macro names known, unlike the
		// SNMPv2-SMI module Mibble ships, which spells out each macro's notation.
		MODULES.put("SNMPv2-SMI", "SNMPv2-SMI DEFINITIONS ::= BEGIN\n"
			+ "MODULE-IDENTITY MACRO ::= BEGIN END\n"
			+ "OBJECT-IDENTITY MACRO ::= BEGIN END\n"
			+ "OBJECT-TYPE MACRO ::= BEGIN END\n"
			+ "NOTIFICATION-TYPE MACRO ::= BEGIN END\n"
			+ "org OBJECT IDENTIFIER ::= { iso 3 }\n"
			+ "dod OBJECT IDENTIFIER ::= { org 6 }\n"
			+ "internet OBJECT IDENTIFIER ::= { dod 1 }\n"
			+ "directory OBJECT IDENTIFIER ::= { internet 1 }\n"
			+ "mgmt OBJECT IDENTIFIER ::= { internet 2 }\n"
			+ "mib-2 OBJECT IDENTIFIER ::= { mgmt 1 }\n"
			+ "transmission OBJECT IDENTIFIER ::= { mib-2 10 }\n"
			+ "experimental OBJECT IDENTIFIER ::= { internet 3 }\n"
			+ "private OBJECT IDENTIFIER ::= { internet 4 }\n"
			+ "enterprises OBJECT IDENTIFIER ::= { private 1 }\n"
			+ "security OBJECT IDENTIFIER ::= { internet 5 }\n"
			+ "snmpV2 OBJECT IDENTIFIER ::= { internet 6 }\n"
			+ "snmpDomains OBJECT IDENTIFIER ::= { snmpV2 1 }\n"
			+ "snmpProxys OBJECT IDENTIFIER ::= { snmpV2 2 }\n"
			+ "snmpModules OBJECT IDENTIFIER ::= { snmpV2 3 }\n"
			+ "zeroDotZero OBJECT-IDENTITY STATUS current DESCRIPTION \"A value used for null identifiers.\" ::= { 0 0 }\n"
			+ "ObjectName ::= OBJECT IDENTIFIER\n"
			+ "NotificationName ::= OBJECT IDENTIFIER\n"
			+ "ObjectSyntax ::= CHOICE { simple SimpleSyntax, application-wide ApplicationSyntax }\n"
			+ "SimpleSyntax ::= CHOICE { integer-value INTEGER (-2147483648..2147483647), string-value OCTET STRING (SIZE (0..65535)), objectID-value OBJECT IDENTIFIER }\n"
			+ "ApplicationSyntax ::= CHOICE { ipAddress-value IpAddress, counter-value Counter32, timeticks-value TimeTicks, arbitrary-value Opaque, big-counter-value Counter64, unsigned-integer-value Unsigned32 }\n"
			+ "Integer32 ::= INTEGER (-2147483648..2147483647)\n"
			+ "IpAddress ::= [APPLICATION 0] IMPLICIT OCTET STRING (SIZE (4))\n"
			+ "Counter32 ::= [APPLICATION 1] IMPLICIT INTEGER (0..4294967295)\n"
			+ "Gauge32 ::= [APPLICATION 2] IMPLICIT INTEGER (0..4294967295)\n"
			+ "Unsigned32 ::= [APPLICATION 2] IMPLICIT INTEGER (0..4294967295)\n"
			+ "TimeTicks ::= [APPLICATION 3] IMPLICIT INTEGER (0..4294967295)\n"
			+ "Opaque ::= [APPLICATION 4] IMPLICIT OCTET STRING\n"
			+ "Counter64 ::= [APPLICATION 6] IMPLICIT INTEGER (0..18446744073709551615)\n"
			+ "ExtUTCTime ::= OCTET STRING (SIZE (11 | 13))\n"
			+ "END\n");
		MODULES.put("SNMPv2-TC", "SNMPv2-TC DEFINITIONS ::= BEGIN\n"
			+ "TEXTUAL-CONVENTION MACRO ::= BEGIN END\n"
			+ "DisplayString ::= OCTET STRING (SIZE (0..255))\n"
			+ "PhysAddress ::= OCTET STRING\n"
			+ "MacAddress ::= OCTET STRING (SIZE (6))\n"
			+ "TruthValue ::= INTEGER { true(1), false(2) }\n"
			+ "TestAndIncr ::= INTEGER (0..2147483647)\n"
			+ "AutonomousType ::= OBJECT IDENTIFIER\n"
			+ "InstancePointer ::= OBJECT IDENTIFIER\n"
			+ "VariablePointer ::= OBJECT IDENTIFIER\n"
			+ "RowPointer ::= OBJECT IDENTIFIER\n"
			+ "RowStatus ::= INTEGER { active(1), notInService(2), notReady(3), createAndGo(4), createAndWait(5), destroy(6) }\n"
			+ "TimeStamp ::= TimeTicks\n"
			+ "TimeInterval ::= INTEGER (0..2147483647)\n"
			+ "DateAndTime ::= OCTET STRING (SIZE (8 | 11))\n"
			+ "StorageType ::= INTEGER { other(1), volatile(2), nonVolatile(3), permanent(4), readOnly(5) }\n"
			+ "TDomain ::= OBJECT IDENTIFIER\n"
			+ "TAddress ::= OCTET STRING (SIZE (1..255))\n"
			+ "END\n");
		MODULES.put("SNMPv2-CONF", "SNMPv2-CONF DEFINITIONS ::= BEGIN\n"
			+ "OBJECT-GROUP MACRO ::= BEGIN END\n"
			+ "NOTIFICATION-GROUP MACRO ::= BEGIN END\n"
			+ "MODULE-COMPLIANCE MACRO ::= BEGIN END\n"
			+ "AGENT-CAPABILITIES MACRO ::= BEGIN END\n"
			+ "END\n");
		MODULES.put("RFC1155-SMI", "RFC1155-SMI DEFINITIONS ::= BEGIN\n"
			+ "OBJECT-TYPE MACRO ::= BEGIN END\n"
			+ "internet OBJECT IDENTIFIER ::= { iso org(3) dod(6) 1 }\n"
			+ "directory OBJECT IDENTIFIER ::= { internet 1 }\n"
			+ "mgmt OBJECT IDENTIFIER ::= { internet 2 }\n"
			+ "experimental OBJECT IDENTIFIER ::= { internet 3 }\n"
			+ "private OBJECT IDENTIFIER ::= { internet 4 }\n"
			+ "enterprises OBJECT IDENTIFIER ::= { private 1 }\n"
			+ "ObjectName ::= OBJECT IDENTIFIER\n"
			+ "ObjectSyntax ::= CHOICE { simple SimpleSyntax, application-wide ApplicationSyntax }\n"
			+ "SimpleSyntax ::= CHOICE { number INTEGER, string OCTET STRING, object OBJECT IDENTIFIER, empty NULL }\n"
			+ "ApplicationSyntax ::= CHOICE { address NetworkAddress, counter Counter, gauge Gauge, ticks TimeTicks, arbitrary Opaque }\n"
			+ "NetworkAddress ::= CHOICE { internet IpAddress }\n"
			+ "IpAddress ::= [APPLICATION 0] IMPLICIT OCTET STRING (SIZE (4))\n"
			+ "Counter ::= [APPLICATION 1] IMPLICIT INTEGER (0..4294967295)\n"
			+ "Gauge ::= [APPLICATION 2] IMPLICIT INTEGER (0..4294967295)\n"
			+ "TimeTicks ::= [APPLICATION 3] IMPLICIT INTEGER (0..4294967295)\n"
			+ "Opaque ::= [APPLICATION 4] IMPLICIT OCTET STRING\n"
			+ "END\n");
		MODULES.put("RFC-1212", "RFC-1212 DEFINITIONS ::= BEGIN\n"
			+ "OBJECT-TYPE MACRO ::= BEGIN END\n"
			+ "END\n");
		MODULES.put("RFC-1215", "RFC-1215 DEFINITIONS ::= BEGIN\n"
			+ "TRAP-TYPE MACRO ::= BEGIN END\n"
			+ "END\n");
		MODULES.put("SNMP-FRAMEWORK-MIB", "SNMP-FRAMEWORK-MIB DEFINITIONS ::= BEGIN\n"
			+ "IMPORTS snmpModules FROM SNMPv2-SMI;\n"
			+ "snmpFrameworkMIB OBJECT IDENTIFIER ::= { snmpModules 10 }\n"
			+ "SnmpEngineID ::= OCTET STRING (SIZE (5..32))\n"
			+ "SnmpSecurityModel ::= INTEGER (0..2147483647)\n"
			+ "SnmpMessageProcessingModel ::= INTEGER (0..2147483647)\n"
			+ "SnmpSecurityLevel ::= INTEGER { noAuthNoPriv(1), authNoPriv(2), authPriv(3) }\n"
			+ "SnmpAdminString ::= OCTET STRING (SIZE (0..255))\n"
			+ "END\n");
		MODULES.put("HCNUM-TC", "HCNUM-TC DEFINITIONS ::= BEGIN\n"
			+ "IMPORTS mib-2 FROM SNMPv2-SMI;\n"
			+ "hcnumTC OBJECT IDENTIFIER ::= { mib-2 78 }\n"
			+ "CounterBasedGauge64 ::= Counter64\n"
			+ "ZeroBasedCounter64 ::= Counter64\n"
			+ "END\n");
		MODULES.put("INET-ADDRESS-MIB", "INET-ADDRESS-MIB DEFINITIONS ::= BEGIN\n"
			+ "IMPORTS mib-2 FROM SNMPv2-SMI;\n"
			+ "inetAddressMIB OBJECT IDENTIFIER ::= { mib-2 76 }\n"
			+ "InetAddressType ::= INTEGER { unknown(0), ipv4(1), ipv6(2), ipv4z(3), ipv6z(4), dns(16) }\n"
			+ "InetAddress ::= OCTET STRING (SIZE (0..255))\n"
			+ "InetAddressIPv4 ::= OCTET STRING (SIZE (4))\n"
			+ "InetAddressIPv6 ::= OCTET STRING (SIZE (16))\n"
			+ "InetAddressIPv4z ::= OCTET STRING (SIZE (8))\n"
			+ "InetAddressIPv6z ::= OCTET STRING (SIZE (20))\n"
			+ "InetAddressDNS ::= OCTET STRING (SIZE (1..255))\n"
			+ "InetAddressPrefixLength ::= Unsigned32 (0..2040)\n"
			+ "InetPortNumber ::= Unsigned32 (0..65535)\n"
			+ "InetAutonomousSystemNumber ::= Unsigned32\n"
			+ "InetScopeType ::= INTEGER { interfaceLocal(1), linkLocal(2), subnetLocal(3), adminLocal(4), siteLocal(5), organizationLocal(8), global(14) }\n"
			+ "InetZoneIndex ::= Unsigned32\n"
			+ "InetVersion ::= INTEGER { unknown(0), ipv4(1), ipv6(2) }\n"
			+ "END\n");
	}

	/**
	 * The text of the module, or null when it is not built in.
	 */
	static String get(String name)
	{
		return MODULES.get(name);
	}
}
