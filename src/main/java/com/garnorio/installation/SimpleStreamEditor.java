/*
 * Applies regular-expression replacements to each line read from a reader and writes the lines to
 * a writer; the reader and writer come from files, streams or subclasses. open opens only what is
 * still missing, and close closes only streams it has a file for, flushing writers given as
 * streams instead.
 */
package com.garnorio.installation;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;

public class SimpleStreamEditor {

	private File _inputFile;
	private File _outputFile;
	private BufferedReader _r;
	private BufferedWriter _w;
	
	protected SimpleStreamEditor() {
		
	}
	
	public SimpleStreamEditor(String inputFileName, String outputFileName) throws IOException {
		File inFile = new File(inputFileName);
		File outFile = new File(outputFileName);
		// File.equals compares the paths as written, not the resolved files.
		if (inFile.equals(outFile)) {
			throw new IOException("Cannot use the same file for input and output!");
		}
		_inputFile = inFile;
		_outputFile = outFile;
	}

	public SimpleStreamEditor(InputStream is, OutputStream os) {
		setReader(is);
		setWriter(os);
	}
	
	protected void setReader(BufferedReader r) {
		_r = r;
	}
	
	protected void setReader(InputStream is) {
		_r = Misc.getBufferedReader(is);
	}
	
	protected void setReader(String fileName) {
		_inputFile = new File(fileName);
	}
	
	protected void setWriter(BufferedWriter w) {
		_w = w;
	}
	
	protected void setWriter(OutputStream os) {
		_w = Misc.getBufferedWriter(os);
	}
	
	protected void setWriter(String fileName) {
		_outputFile = new File(fileName);
	}
	
	public void replaceFirst(String regex, String replacement) throws IOException {
		replaceFirst(new String[] { regex }, new String[] { replacement });
	}
	
	/**
	 * replacements must have at least as many entries as regexs. Each pattern runs on the line
	 * left by the ones before, e.g. a→b then b→c turns "ab" into "bb" and then "cb"; every line,
	 * the last included, ends with a new line.
	 */
	public void replaceFirst(String[] regexs, String[] replacements) throws IOException {
		try {
			open();
			String line = null;
			int reps = regexs.length;
			Pattern[] p = new Pattern[reps]; 
			for (int i=0; i<reps; i++) {
				p[i] = Pattern.compile(regexs[i]);			
			}
			while ((line = _r.readLine()) != null) {
				for (int i=0; i<reps; i++) {
					line = p[i].matcher(line).replaceFirst(replacements[i]);			
				}
				_w.write(line);
				_w.newLine();
			}
		} finally {
			// Runs even when open or a pattern fails, so the streams set so far are flushed and
			// closed.
			close();
		}
	}			

	protected void open() throws IOException {
		if (_r == null) _r = Misc.openFileForRead(_inputFile);
		if (_w == null) _w = Misc.openFileForWrite(_outputFile, false);
	}
	
	protected void close() throws IOException {
		if ((_r != null) && (_inputFile != null)) _r.close();		
		if (_w != null) {
			_w.flush();
			if (_outputFile != null) _w.close();
		}
	}
}
