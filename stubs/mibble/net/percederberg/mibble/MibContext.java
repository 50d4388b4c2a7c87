/*
 * Stand-in for Mibble's net.percederberg.mibble.MibContext (Mibble is not served by any package
 * registry): only what the console calls.
 */
package net.percederberg.mibble;

/**
 * A scope in which symbol names are looked up.
 */
public interface MibContext
{
	/**
	 * The symbol of that name visible in this scope, or null.
	 */
	public MibSymbol findSymbol(String name, boolean expanded);
}
