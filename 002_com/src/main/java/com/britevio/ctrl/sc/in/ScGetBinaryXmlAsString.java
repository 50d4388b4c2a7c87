package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;

/**
 * Fetches the binary package tree (boom_packages.xml) as text.
 */
public class ScGetBinaryXmlAsString extends ScGetFileAsString {

	public ScGetBinaryXmlAsString(IServerAuth auth) {
		super(auth, "boom_packages.xml", "file");
	}
}
