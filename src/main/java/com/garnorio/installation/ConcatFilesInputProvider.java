/*
 * Streams a list of files, one after another, into a child process's stdin in 25,600-byte chunks.
 * Each file is reported on the console and as progress text, and can be deleted once fully copied.
 * Failures are wrapped in IOException unless the provider was built to ignore them.
 */
package com.garnorio.installation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;

public class ConcatFilesInputProvider extends CommandExecutorInputProvider {

	private static final int BUFFER = 25600;
	boolean _deleteFilesAfterProcessing = false;
	File[] _files = null;
	/**
	 * When true, a failure ends the copy without any error: remaining files are skipped and
	 * nothing is thrown.
	 */
	boolean _ignoreException = false;
	protected String _info = "Restoring ";
	public ConcatFilesInputProvider(File[] files, boolean deleteFilesAfterProcessing) {
		this(files, deleteFilesAfterProcessing, false);
	}
	public ConcatFilesInputProvider(File[] files, boolean deleteFilesAfterProcessing, boolean ignoreException) {
		_files = files;
		_deleteFilesAfterProcessing = deleteFilesAfterProcessing;
		_ignoreException = ignoreException;
	}

	public void setInfo(String info) {
		_info = info;
	}

	@Override
	public void provideInput() throws IOException {
		// Write the content of the files passed in _files sequentially into the process input

		FileInputStream fis = null;
		byte[] bytes;
		int count = 0;
		bytes = new byte[BUFFER];

		try  {
			int i = 1;
			// i counts files from 1 for the progress text; with three files, the second reads "(2
			// of 3)".
			for (File file : _files) {
				long start = System.currentTimeMillis();
				System.out.print(new Date(start) + " " + _info + file.getCanonicalPath() + " ...");
				CustomActionEntry.setProgressStatusText(_info + file.getName() + " (" + i++ + " of " + _files.length + ")");
				try {
					fis = new FileInputStream(file);
					while ((count = fis.read(bytes, 0, BUFFER)) != -1) {
						_os.write(bytes, 0, count);
					}
				} finally {
					if (fis != null) {
						fis.close();
					}
					long duration = System.currentTimeMillis() - start;
					// Prints elapsed whole seconds, so 2500 ms prints 2; it runs in finally, so
					// the console line ends even when the copy fails.
					System.out.println("" + duration / 1000);
				}
				// Only a file copied in full is deleted.
				if (_deleteFilesAfterProcessing) {
					Misc.deleteFile(file);
				}
			}
			_os.flush();
		} catch (Exception e) {
			if (!_ignoreException) {
				e.printStackTrace();
				System.out.println("Still had " + count + " bytes to write.");
				throw new IOException(e);
			}
		}
	}

}
