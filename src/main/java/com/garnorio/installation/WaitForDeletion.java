package com.garnorio.installation;

import java.io.File;

/**
 * Generic way to wait for deletion of a list of files or directories. Uses a time out.
 */
public class WaitForDeletion {
	static final long SLEEP_TIME = 1000;

	public WaitForDeletion() {
	}

	/**
	 * Check if up to maxWaitInSecs the given dirs or files don't exist anymore
	 * will wait until timeout if needed
	 * 
	 * @param files
	 *            list of files or directories to wait for
	 * @param maxWaitInSecs
	 *            maximum wait time in secs
	 * @return - true if all files no longer exist before maxWaitInSecs elapsed -
	 *         false if they are still there
	 */
	public boolean execute(String[] files, int maxWaitInSecs) {
		long now = System.currentTimeMillis();
		long end = now + maxWaitInSecs * 1000;
		for (String file : files) {
			file = file.trim();
			File f = new File(file);
			while (f.exists()) {
				System.out.println("Waiting for " + file + " to cease existence.");
				if (maxWaitInSecs > 0 && System.currentTimeMillis() > end) {
					System.out.println("Timed out while waiting for " + file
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
			System.out.println("File/Directory " + file + " doesn't exist (anymore)");
		}
		return true;
	}

}
