/*
 * Holds the version string and prints it when run directly.
 */
package com.britevio.esxi;

public class Version {
	public static final String VERSION="1.7";
	
	public static void main(String[] args) {
		System.out.println("Version: "+VERSION);
	}
}
