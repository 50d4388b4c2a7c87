/*
 * Declares one constant, NAME, constructed with the perf_info string.
 */
package com.britevio.esxi.options;

public enum OperationPerfInfoOptions
{
    NAME("perf_info");

    private String value;

    OperationPerfInfoOptions(String value)
    {

    }

}
