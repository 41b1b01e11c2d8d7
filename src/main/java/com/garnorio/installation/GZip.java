/*
 * Compresses everything read from an input stream into gzip files under one base name. When a
 * segment has taken 512 MiB of input, or its compressed file has grown past a set size, it rolls
 * over to numbered segment files. The constructor only stores settings, and execute does the
 * reading, compressing and rollover. executeInThread runs execute on a new thread of the inner
 * thread class. The input stream is read to its end but is not closed here.
 */
package com.garnorio.installation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.zip.GZIPOutputStream;

public class GZip {

	private String _basePath = null;
	/**
	 * Size limit per segment in bytes, from the MB argument. A value of 0 turns the size check off
	 * and leaves only the 512 MiB input cap.
	 */
	private long _maxFileSize = 0;
	private static final int BUFFER_SIZE = 2048;
	InputStream _is = null;
	private DecimalFormat _leadingZeroFormat = null;
	private String _appendix = null;
	private final static long ABSOLUTE_MAX_INPUT = 1024*1024*512;

	public GZip(InputStream is, String basePath, String appendix, int maxFileSizeMB) {
		_basePath = basePath;

		_is = is;
		_maxFileSize = maxFileSizeMB * 1024L * 1024;
		_leadingZeroFormat = new DecimalFormat("0000");

		_appendix = appendix;
	}

	/**
	 * Ignores prefix: the name is basePath plus appendix plus a four-digit number, so 3 gives the
	 * suffix .0003. Any existing file of that name is deleted first.
	 */
	private File getFile(String prefix, int number) {
		String formattedNumber = _leadingZeroFormat.format(number);

		File newFile = new File(_basePath + _appendix + "." + formattedNumber);
		if (newFile.exists()){
			newFile.delete();
		}
		return newFile;
	}

	public void execute() throws IOException {
		int fileCounter = 0;
		File outFile = new File(_basePath + _appendix);

		byte[] bytes = new byte[BUFFER_SIZE];
		int len = 0;

		// An existing file of that name is replaced.
		FileOutputStream fos = new FileOutputStream(outFile);
		GZIPOutputStream gos = new GZIPOutputStream(fos);
		System.out.println("Writing gzip to file " + outFile.toString());

		long fileSize = 0;
		long inputSize = 0;

		try {
			//write until EOF found
			while ((len = _is.read(bytes)) >= 0) {

				// The check runs before the write, so a chunk that would pass 512 MiB starts the
				// new segment. The size test sees the file length after the previous write, so a
				// segment can exceed the limit by one chunk's output.
				if (inputSize + len > ABSOLUTE_MAX_INPUT || (_maxFileSize != 0 && fileSize > _maxFileSize)) {
					gos.finish();
					gos.close();

					// On the first rollover the unnumbered file is renamed to .0000, so the
					// segments read .0000, .0001 and so on.
					if(fileCounter==0){
						File newFile = getFile(_basePath, fileCounter);
						outFile.renameTo(newFile);
						System.out.println("Moved " + _basePath + " to " + newFile.toString());
					}

					fileCounter++;
					outFile = getFile(_basePath, fileCounter);
					System.out.println("Writing gzip to file " + outFile.toString());
					fos = new FileOutputStream(outFile, true);
					gos = new GZIPOutputStream(fos);
					inputSize = 0;
				}

				gos.write(bytes, 0, len);
				gos.flush();

				inputSize += len;
				// fileSize is read from the file on disk, so it counts only compressed bytes
				// already handed to the file stream.
				fileSize = outFile.length();
			}
		}
		finally {
			//close outputstream
			if (gos != null) {
				gos.finish();
				gos.close();
			}
		}
	}

	public static GZipFileOutputThread executeInThread(final InputStream in, final String basePath,
			final String appendix, final int maxFileSizeMB) {
		GZip gZip = new GZip(in, basePath, appendix, maxFileSizeMB);
		GZipFileOutputThread outThread = gZip.new GZipFileOutputThread(gZip);
		outThread.start();
		return outThread;
	}

	public class GZipFileOutputThread extends Thread {

		GZip _gZip = null;

		private GZipFileOutputThread() {
		}

		private GZipFileOutputThread(GZip gZip) {
			_gZip = gZip;
		}

		@Override
		public void run() {
			try {
				// An IOException is only printed, so a caller joining this thread cannot tell that
				// the write failed.
				_gZip.execute();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
