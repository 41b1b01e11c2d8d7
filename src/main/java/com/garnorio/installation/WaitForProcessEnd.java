/*
 * Waits for named Windows processes to exit by polling tasklist once a second; on other systems,
 * construction fails with an IOException. The deadline is computed once per call, so it bounds the
 * total wait across all processes, and a maxWaitInSecs of zero or less waits without limit.
 */
package com.garnorio.installation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class WaitForProcessEnd {
	static final long SLEEP_TIME = 1000;
	CommandExecutor cmd;

	public WaitForProcessEnd() throws IOException {
		if (Misc.isWindows()) {
			this.cmd = new CommandExecutor();
		} else {
			throw new IOException("Not implemented!");
		}
	}

	public boolean execute(String[] processes, int maxWaitInSecs)
			throws IOException {
		long now = System.currentTimeMillis();
		long end = now + maxWaitInSecs * 1000;
		for (String process : processes) {
			process = process.trim();
			while (exists(process)) {
				if (maxWaitInSecs > 0 && System.currentTimeMillis() > end) {
					System.out.println("Timed out while waiting for " + process
							+ " to go away.");
					return false;
				}
				try {
					Thread.sleep(SLEEP_TIME);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// An interrupt stops the wait; the flag stays set for the caller.
					Thread.currentThread().interrupt();
					return false;
				}
			}
			System.out.println("Process " + process + " doesn't exist (anymore)");
		}
		return true;
	}

	/**
	 * A fresh buffer is attached on each call, so output from earlier polls does not build up. The
	 * process counts as running when the CSV output contains its name, and a non-zero exit code is
	 * raised as an IOException.
	 */
	private boolean exists(String process) throws IOException {
		System.out.println("Waiting for " + process + " to cease existence.");

		ByteArrayOutputStream stdout = new ByteArrayOutputStream();
		cmd.setStdout(stdout);
		int exitVal = cmd.execute("tasklist", "/FO", "csv", "/NH", "/FI",
				"\"imagename eq " + process + "\"");
		if (exitVal != 0) {
			System.out.println(stdout.toString());
			throw new IOException("Command returned error: " + exitVal
					+ "( tasklist /FO csv /NH /FI \"imagename eq " + process + "\" )");
		}

		String result = stdout.toString();
		if (result.contains(process)) {
			return true;
		}
		return false;
	}

}
