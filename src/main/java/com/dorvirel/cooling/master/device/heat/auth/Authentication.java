/*
 * Read-only holder of the authorization flag and message, filled by AuthUtil within its package.
 */
package com.dorvirel.cooling.master.device.heat.auth;

public class Authentication {
    boolean isAuthenticated;
    String message;

    public boolean isAuthenticated() {
        return isAuthenticated;
    }

    public String getMessage() {
        return message;
    }
}
