/*
 * Feeds a child process's stdin: setOS receives the stream, then provideInput writes to it.
 */
package com.garnorio.installation;

import java.io.IOException;
import java.io.OutputStream;

public abstract class CommandExecutorInputProvider {

	protected OutputStream _os;

	public void setOS(OutputStream os) {
		_os = os;
	}

	public abstract void provideInput() throws IOException;
}
