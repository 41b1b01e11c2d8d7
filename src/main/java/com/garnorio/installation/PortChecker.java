package com.garnorio.installation;

import java.io.IOException;

/**
 * Externally callable class to check whether a port is free, which means, you can bind to it.
 */
public class PortChecker
{

	/** Available port states */
	public enum PortStatus
	{
		free, busy, unknown, error,
	}

	public static final int HTTPS_PORT = 443;
	public static final int FIRST_NON_PRIVILEGED_PORT = 1024;
	public static final int HTTP_PORT = 80;
	public static final int MAX_TCP_PORT = 65535;

	/**
	 * Shared static state that every checkPort call resets, so the getters describe the most
	 * recent call only.
	 */
	private static String _lastErrorMessage = "";
	private static int _lastPort = 0;

	/**
	 * @param args
	 */
	public static void main(final String[] args) {
		if (args.length != 1) {
			System.out.println("Please provide port as argument.");
			return;
		}
		checkPort(args[0]);
	}

	private static PortStatus isLocalPortAvailable(final int port) {
		// The catch only turns unknown into busy. If releasePort throws after a successful bind,
		// the status stays free.
		PortStatus portStatus = PortStatus.unknown;
		System.out.println("Probing port " + port);
		try {
			PortBlocker blocker = new PortBlocker(port);
			System.out.println("Port " + port + " was available");
			portStatus = PortStatus.free;
			blocker.releasePort();
		} catch (final IOException ex) {
			if (portStatus == PortStatus.unknown) {
				System.out.println("Port " + port + " was not available");
				System.out.println(ex.getMessage());
				portStatus = PortStatus.busy;
			}
		}
		return portStatus;
	}

	/**
	 * Wait for the specified port to be free.
	 * Note that this method does <b>not</b> reserve the port, so there could be a race condition if other processed call for the
	 * same port concurrently.
	 * 
	 * @param port
	 *            the port to wait for to become free
	 * @param maxWaitSecs
	 *            the amount of time to try to bind the port
	 * @return true only if the port was detected as being free before the maximum time allotted expired.
	 */
	public static boolean waitForPortToBeFree(final int port, final int maxWaitSecs) {
		boolean status = false;
		// maxWaitSecs * 1000 is int arithmetic and overflows above 2147483 seconds. A zero or
		// negative wait returns false without probing.
		long end = System.currentTimeMillis() + (maxWaitSecs * 1000);
		// Probes again immediately, with no pause, until the port is free or the deadline passes.
		while (System.currentTimeMillis() < end) {
			PortStatus portStatus = isLocalPortAvailable(port);
			if (portStatus == PortStatus.free) {
				status = true;
				break;
			}
		}
		return status;
	}

	/**
	 * Check and sanitize a user defined port value, using "Port" as the name of the port to use in error messages,
	 * 1 as minimum allowable port number, and {@link #MAX_TCP_PORT}
	 * as the maximum allowable port number, with no forbidden ports and assuming the root user.
	 * 
	 * @param portString
	 *            the port to sanitize
	 * @return the detected status of the port
	 * @see #checkPort(String, int, int[], String, boolean)
	 */
	public static PortStatus checkPort(final String portString) {
		// A minimum of 1 and a root user mean only the range and availability are checked.
		return checkPort(portString, 1, null, "Port", true);
	}

	/**
	 * Check and sanitize a user defined port value, using the given minimum allowable port number,
	 * {@link #MAX_TCP_PORT} as the maximum allowable port number, and rejecting the given forbidden ports.
	 * 
	 * @param portString
	 *            the port to sanitize
	 * @param minAllowedPort
	 *            the smallest allowable port number
	 * 
	 * @param forbiddenPorts
	 *            an array of ports that are unavailable for use
	 * @param portName
	 *            port description to use in error messages
	 * @param isRootUser
	 *            flag indicating whether or not the user is root
	 * @return the detected status of the port
	 */
	public static PortStatus checkPort(final String portString, final int minAllowedPort, final int[] forbiddenPorts, final String portName,
			final boolean isRootUser) {
		// A null portString throws here, before the try block.
		String sanitizedPortString = portString.trim();
		PortStatus portStatus = PortStatus.error;
		_lastErrorMessage = "";
		_lastPort = 0;
		try {
			if (sanitizedPortString.isEmpty()) {
				_lastErrorMessage = portName + " cannot be empty!";
			} else {
				_lastPort = Integer.parseInt(sanitizedPortString);
				// The privilege check runs before the range check, so a non-root user on a
				// non-Windows system entering 0 gets the privileged message.
				if (!Misc.isWindows() && !isRootUser && _lastPort < FIRST_NON_PRIVILEGED_PORT) {
					_lastErrorMessage = "Privileged " + portName + " with value less than " + FIRST_NON_PRIVILEGED_PORT
							+ " can only be used by root user!";
				} else if (_lastPort < minAllowedPort || _lastPort > MAX_TCP_PORT) {
					_lastErrorMessage = portName + " must be between " + minAllowedPort + " and " + MAX_TCP_PORT
							+ " ! Entered value was: " + _lastPort;
				} else {
					if (forbiddenPorts != null && forbiddenPorts.length > 0) {
						for (int forbiddenPort : forbiddenPorts) {
							// Any match sets the message, and a non-empty message prevents the
							// availability probe below.
							if (_lastPort == forbiddenPort) {
								_lastErrorMessage = portName + " " + forbiddenPort + " is not allowed!";
							}
						}
					}
					if (_lastErrorMessage.isEmpty()) {
						portStatus = isLocalPortAvailable(_lastPort);
						if (portStatus == PortStatus.busy) {
							_lastErrorMessage = portName + " " + _lastPort + " is busy.";
						}
					}
				}
			}
		} catch (Throwable ex) {
			System.out.println("Error sanitizing " + portName + " user input: " + sanitizedPortString);
			System.out.println("Message: " + ex.getMessage());
			_lastErrorMessage = portName + " must be a numerical value between " + minAllowedPort + " and " + MAX_TCP_PORT + "! Entered value was: "
					+ sanitizedPortString;
		}

		if (!_lastErrorMessage.isEmpty()) {
			System.out.println(_lastErrorMessage);
		}

		// Invalid input gives error; otherwise the probe gives free or busy.
		return portStatus;
	}

	public static String getLastErrorMessage() {
		return _lastErrorMessage;
	}

	public static int getLastPort() {
		return _lastPort;
	}
}
