/*
 * Holds a login name for use as a Java Principal, plus an optional role, external ID and expiry
 * time. The security handler's cache sweep compares the expiry against the clock in epoch
 * milliseconds. The setters return this, so calls can be chained.
 */
package com.britevio.server.jetty;

import com.britevio.shared.UserRole;

import java.security.Principal;

public class UserPrincipal implements Principal {
	
	
	private String user = null;
	private String userExternalID = null;
	private UserRole role = null;
	private long expiresAt = 0L;

	public UserPrincipal(final String user) {
		this.user = user;
	}



	public String getName() {
		return user;
	}

	public UserRole getRole() {
		return role;
	}

	public UserPrincipal setRole(final UserRole role) {
		this.role = role;
		return this;
	}

	public long getExpiresAt() {
		return expiresAt;
	}

	public UserPrincipal setExpiresAt(final long expiredAt) {
		this.expiresAt = expiredAt;
		return this;
	}

	public String getUserExternalID() {
		return userExternalID;
	}

	public UserPrincipal setUserExternalID(String userExternalID) {
		this.userExternalID = userExternalID;
		return this;
	}
}
