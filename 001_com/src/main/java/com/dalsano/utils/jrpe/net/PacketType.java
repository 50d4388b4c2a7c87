/*
 * Converts packet type codes to enum constants and back; codes 1 and 2 map to QUERY and RESPONSE.
 */
package com.dalsano.utils.jrpe.net;

/**
 * Describes message types available in JRPE protocol descriptions.
 */
public enum PacketType {
	QUERY(1), RESPONSE(2), UNKNOWN(99);
	
    private final int intValue;

    private PacketType(int value) {
        this.intValue = value;
    }

    public int intValue() {
        return intValue;
    }

    public static PacketType fromIntValue(int value) {
        switch (value) {
        case 1:
			return QUERY;
		case 2:
			return RESPONSE;
		// Any other code becomes UNKNOWN, so fromIntValue(7).intValue() returns 99, not 7.
		default:
			return UNKNOWN;
        }
    }
}
