/*
 * Stand-in for Mibble's net.percederberg.mibble.MibValue (Mibble is not served by any package
 * registry): only what the console calls.
 */
package net.percederberg.mibble;

/**
 * The value a MIB assigns to a symbol.
 */
public abstract class MibValue
{
	public abstract String toString();
}
