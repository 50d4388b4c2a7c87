package com.dalsano.server;

import java.util.ArrayList;

/**
 * Holds a final, initially empty, mutable list of BEvHash entries.
 */
public class BEvHashList {

    public final ArrayList<BEvHash> bevhs = new ArrayList<>();
}
