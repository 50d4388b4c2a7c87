package com.dalsano.server;

import com.britevio.shared.SEventFwd;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a final, initially empty, mutable list of SEventFwd events.
 */
public class SefListB2B {

    public final List<SEventFwd> events = new ArrayList<>();
}
