/*
 * Checked exception with no fields or message of its own.
 */
package com.britevio.server;

public class AgentCloseSocket extends Exception
{
}
