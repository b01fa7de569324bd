// Stand-in for the host runtime's permissions (com.ansca.corona.permissions): where a permission stands.
package com.ansca.corona.permissions;

public enum PermissionState {
	GRANTED, DENIED, MISSING
}
