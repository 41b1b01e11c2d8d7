// Stand-in for the installer host's API: the exception that an action throws to the host.
package com.zerog.ia.api.pub;

public class InstallException extends Exception {
	private static final long serialVersionUID = 1L;

	public InstallException(String message) {
		super(message);
	}
}
