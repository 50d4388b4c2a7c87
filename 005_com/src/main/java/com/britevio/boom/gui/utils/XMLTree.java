/*
 * Adds nothing to the shared XMLTree, making it available in this package.
 */
package com.britevio.boom.gui.utils;

public class XMLTree extends com.britevio.shared.utils.XMLTree {
}
