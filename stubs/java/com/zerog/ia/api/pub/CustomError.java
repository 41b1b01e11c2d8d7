// Stand-in for the installer host's API: the error service that getService(CustomError.class)
// returns. The host would write the entry to its install log; this one prints it to standard error.
package com.zerog.ia.api.pub;

public class CustomError {
	private final StringBuilder _errors = new StringBuilder();

	private String _description = "";

	public void appendError(String message, int level) {
		_errors.append("[").append(level).append("] ").append(message).append('\n');
	}

	public void setLogDescription(String description) {
		_description = description;
	}

	public void log() {
		System.err.print("CustomError: " + _description + "\n" + _errors);
		_errors.setLength(0);
	}
}
