/*
 * Plain holder for the authentication flag and the stored server message.
 */
package com.dorvirel.cooling.master.device.heat.auth;

public final class AuthResult {
    public boolean authenticated;
    public String message;
}
