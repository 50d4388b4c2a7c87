package com.britevio.boom.snmp;

import java.io.BufferedReader;
import java.io.Reader;

/**
 * Buffered reader over a MIB file, handed to the MIB loader, which reads the whole module text.
 */
public class MibReader extends BufferedReader {

    public MibReader(Reader in) {
        super(in);
    }
}
