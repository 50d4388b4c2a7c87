/*
 * Checked exception whose message names the user who was refused access.
 */
package com.talvazo.utils;

public class AccessDenied extends Exception {
    public AccessDenied(String user) {
        super("Access denied : " + user);
    }
}
