// Stand-in for the host runtime's permissions (com.ansca.corona.permissions): one permission request.
package com.ansca.corona.permissions;

public class PermissionsSettings {
	private final String permission;
	private boolean serviced = false;

	public PermissionsSettings(String permission) {
		this.permission = permission;
	}

	public String getPermission() {
		return permission;
	}

	public void markAsServiced() {
		serviced = true;
	}
}
