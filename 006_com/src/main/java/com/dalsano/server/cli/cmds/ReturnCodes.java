/*
 * Holds the integer codes the client reports as its exit status, as static constants in a class
 * that cannot be instantiated: 0 means success, 1 marks a not-found result and every other failure
 * carries a negative value.
 */
package com.dalsano.server.cli.cmds;

/**
 * Exit return codes
 */
public class ReturnCodes {
    
    /** Private constructor */
    private ReturnCodes() { }
    
    public static final int OK = 0;

    public static final int ERROR_NOTFOUND_404 = 1;
    
    /**
     * Failure codes run consecutively from -1 to -17, which leaves -99 well apart as the catch-all
     * for unclassified errors.
     */
    public static final int ERROR_BAD_SYNTAX = -1;

    public static final int ERROR_SERVER_CONN_FAILED = -2;
    
    public static final int ERROR_INVALID_LOGIN_NAME = -3;

    public static final int ERROR_INVALID_PASSWORD = -4;
    
    public static final int ERROR_LOADING_CFG_FILE = -5;
    
    public static final int ERROR_STORING_CFG_FILE = -6;
    
    public static final int ERROR_UNKNOWN_HOST = -7;
    
    public static final int ERROR_READING_FILE = -8;
    
    public static final int ERROR_PUSHING_FILE_TO_SERVER = -9;
    
    public static final int ERROR_LOADING_NGS = -10;
    
    public static final int ERROR_LOADING_POLICIES = -11;
    
    public static final int ERROR_LOADING_ASNS = -12;
    
    public static final int ERROR_CREATING_PACKAGE = -13;
    
    public static final int ERROR_RUNNING_ACTION = -14;

    public static final int ERROR_WRITING_FILE = -15;

    public static final int ERROR_LOADING_AGENTCARDS = -16;

    public static final int ERROR_LOADING_PACKAGES = -17;
    
    public static final int ERROR_UNKNOWN = -99;
}
