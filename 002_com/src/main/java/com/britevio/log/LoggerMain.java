/*
 * Static helpers that return slf4j loggers from LoggerFactory, looked up either by class or by
 * name.
 */
package com.britevio.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("rawtypes")
public class LoggerMain {

    public static Logger getLogger(Class clazz) {
        return LoggerFactory.getLogger(clazz);
    }

    public static synchronized Logger getLogger(String name) {
        return LoggerFactory.getLogger(name);
    }

    // no-op: log levels are configured through slf4j
    public static void setLogLevel(int boomLogLevel) { }
}
