/*
 * Shabal digest fixed at 256-bit output; dup builds a new instance rather than copying state.
 */
package com.britevio.shared.utils;

public class Shabal256 extends ShabalGeneric {
	public Shabal256(){super(256);}

	@Override
	ShabalGeneric dup() {
		return new Shabal256();
	}
}
