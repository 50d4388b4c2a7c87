/*
 * Declares one no-argument method, setTreeDirty, for implementers to provide.
 */
package com.britevio.boom.gui.utils;

public interface ICanSetTreeDirty {

	//////////////////////////////////////////////////////////////////////////////
    public void setTreeDirty();
}
