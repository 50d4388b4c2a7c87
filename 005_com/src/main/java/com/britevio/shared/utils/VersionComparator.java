package com.britevio.shared.utils;

import com.britevio.shared.PolicyFactory;

import java.io.Serializable;
import java.util.Comparator;

/**
 * The {@link VersionComparator} compares version strings by their numeric value,
 * ordering higher versions first.
 * 
 * 
 */
public class VersionComparator implements Comparator, Serializable {
	private static final long serialVersionUID = 6742111762912441544L;

	public VersionComparator() {
    }
    
    @Override
    public int compare(Object origVer , Object newVer) {    
    	int origInt=PolicyFactory.getVersionAsInt( (String)origVer );
    	int newInt=PolicyFactory.getVersionAsInt( (String)newVer );
    	// Subtracting the first from the second puts higher versions first. For version ints 5 and
    	// 7 this returns 2.
    	return newInt-origInt;
    }
}
