/*
 * Converts protocol version numbers 1 and 2 to enum constants and back.
 */
package com.dalsano.utils.jrpe.net;

public enum PacketVersion {
	VERSION_1(1), VERSION_2(2);
	
    private final int intValue;

    private PacketVersion(int value) {
        this.intValue = value;
    }

    public int intValue() {
        return intValue;
    }

    public static PacketVersion fromIntValue(int value) {
        switch (value) {
        case 1:
			return VERSION_1;
		case 2:
			return VERSION_2;
		default:
			// An unrecognised version gives null, so callers must check the result before use.
			return null;
        }
    }
}
