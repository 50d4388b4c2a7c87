/*
 * Helpers for command-line arguments: trimming them, printing each one as args[i]="value" to a
 * stream or a debug log, and finding the value that follows a named flag.
 */
package com.britevio.esxi.utils;

import java.io.PrintStream;

import org.slf4j.Logger;

public class StringUtils {

	public static String[] trimArgs(String[] args) {
		// A null array yields null rather than an empty array.
		String[] rets = null;
		
		if(args != null) {
			rets = new String[args.length];
			for(int i = 0;  i < args.length; i++) {
				rets[i] = args[i].trim();
			}  
		}
		return rets; 
	}
	
	public static void printArgsStdout(String[] args, PrintStream out) {
		if(args != null && out != null) {  
			for(int i = 0;  i < args.length; i++) {
				out.println( formatArg(args[i], i) );
			}  
		}
	}
	
	public static void printArgsAsDebug(String[] args, Logger logger) {
		if(args != null && logger != null) {
			for(int i = 0;  i < args.length; i++) {
				logger.debug( formatArg(args[i], i) );
			}  
		}
	}
	
	private static String formatArg(String arg, int index) {
		return String.format("args[%s]=\"%s\"", index, arg);
	}

	public static String getArgValue(String name, String[] args) {
		String argValue = null;
		if(args != null) { 
			for(int i = 0; i < args.length; i++) {
				// Matches any argument that ends with the name, so "-pf" matches "pf". The first
				// match wins, and the argument after it is returned, or null if the flag is the
				// last argument.
				if(args[i].endsWith(name)) {
					i++;
					if(i < args.length) 
						argValue = args[i]; 
					break; 
				}
			}
		}
		return argValue; 
	}
	
}
