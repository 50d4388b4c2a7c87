/*
 * Holds a command's printed output and its exit code, both fixed when it is built.
 */
package com.dalsano.server.cli.cmds;

/**
 * Output and exit code of a command run.
 */
public class CommandResult {
    private final String output;
    private final int code;

    /**
     * A result built without a code counts as ReturnCodes.OK.
     */
    public CommandResult(String output) {
        this(output, ReturnCodes.OK);
    }

    public CommandResult(String output, int code) {
        this.output = output;
        this.code = code;
    }

    public String getOutput() {
        return output;
    }

    public int getCode() {
        return code;
    }
}
