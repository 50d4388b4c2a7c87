/*
 * Exposes the shared XMLTree under this package, adding nothing and inheriting all behavior
 * unchanged.
 */
package com.britevio.server.utils;

public class XMLTree extends com.britevio.shared.utils.XMLTree
{
}
