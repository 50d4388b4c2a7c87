/*
 * Shabal digest fixed at 512-bit output; dup builds a new instance rather than copying state.
 */
package com.britevio.shared.utils;

public class Shabal512 extends ShabalGeneric{
	public Shabal512() { super(512);    }

	@Override
	ShabalGeneric dup() {
		return new Shabal512();
	}
}
