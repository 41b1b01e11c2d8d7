/*
 * Edits one file in place, or copies an input into a separate output, by running the inherited
 * line-by-line replacements into an in-memory buffer and writing the file only once the input was
 * read to its end. open hands the parent a reader over the input and a writer over the buffer.
 * close decides whether to write, makes or reuses a backup, compares backup and result, and
 * deletes a backup the caller did not ask for.
 */
package com.garnorio.installation;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class SimpleSingleFileStreamEditor extends SimpleStreamEditor {

	protected String _inputFileName = null;
	protected String _outputFileName = null;
	private boolean _createBackup = false;	
	private String _backupFileName = null;
	/**
	 * Collects the edited text during replaceFirst; its bytes replace the output file only in
	 * close.
	 */
	ByteArrayOutputStream _result = null;
	private BufferedReader _reader = null;
	
	/**
	 * With a separate output the input itself serves as the backup, so close copies nothing and
	 * compares input with output; super rejects equal paths.
	 */
	private SimpleSingleFileStreamEditor(String inputFileName, String outputFileName) throws IOException {
		super(inputFileName,outputFileName);
		_backupFileName = inputFileName;
		_inputFileName = inputFileName;
		_outputFileName = outputFileName;
	}

	public SimpleSingleFileStreamEditor(String inputOutputFilename) {
		this(inputOutputFilename, true);
		
	}
	
	/**
	 * Leaves the backup name null, so close copies the file before overwriting it.
	 */
	public SimpleSingleFileStreamEditor(String inputOutputFilename, boolean createBackup) {
		_outputFileName = inputOutputFilename;
		_inputFileName = inputOutputFilename;
		_createBackup = createBackup;
	}
	
	/**
	 * Null when no backup was requested, also for the separate-output constructor, which leaves
	 * createBackup false.
	 */
	public String getBackupFileName() {
		if (_createBackup) return _backupFileName;
		return null;
	}
	
	protected void close() throws IOException {
		// Input not read to its end (a bad pattern, a read error) means the edit failed, and the
		// file is left as it was.
		boolean complete = false;
		try {
			// Must run before super.close, which closes this reader because open recorded the
			// input file in the parent.
			complete = _reader != null && _reader.read() < 0;
		} finally {
			super.close();
		}
		if (!complete) return;
		if (_backupFileName == null) _backupFileName = Misc.copyFileAsBackup(_outputFileName);
		FileOutputStream fos = new FileOutputStream(_outputFileName);
		try {
			fos.write(_result.toByteArray());
		} finally {
			fos.close();
		}
		TextFileComparer comparer = new TextFileComparer();
		File backupFile = new File(_backupFileName);
		comparer.compareFiles(backupFile,new File(_outputFileName));
		// A backup made only for the comparison is deleted; the input used as backup in the
		// two-file case is kept.
		if (!_createBackup && !_backupFileName.equals(_inputFileName)) {
			backupFile.delete();
		}
	}

	protected void open() throws IOException {
		// Records the input file in the parent so that the parent's close closes the reader.
		setReader(_inputFileName);		
		// The reader is kept, so close can tell whether the whole input was read.
		_reader = Misc.openFileForRead(_inputFileName);
		setReader(_reader);
		// The reader and writer are set before super.open, so super.open opens no file.
		_result = new ByteArrayOutputStream();
		setWriter(_result);
		super.open();
	}
	
	public static void main(String[] args) {
		if ((args == null) || (args.length < 1)) {
			System.err.println("Usage: ... <source> [ <target> ] [ --replace <pattern> <text> ]*");
			System.exit(1);
		}
		int arg = 0;
		String input = args[arg++];
		// The second argument is the target unless it is "--replace"; e.g. "a.txt --replace x y"
		// gives input a.txt, no target, and one pattern x with text y.
		String output = (arg >= args.length) || (args[arg].equals("--replace")) ? null : args[arg++];
		Vector<String> patterns = new Vector<String>();
		Vector<String> replacements = new Vector<String>();
		while (arg<args.length) {
			if (!args[arg].equalsIgnoreCase("--replace")) {
				System.err.println("Unexpected argument '"+args[arg]+"'");
				System.exit(1);
			}
			arg++;
			if (arg >= args.length) {
				System.err.println("Missing pattern and replacment arguments");
				System.exit(1);
			}
			patterns.add(args[arg++]);
			if (arg >= args.length) {
				System.err.println("Missing replacment for pattern '"+args[arg-1]+"'");
				System.exit(1);				
			}
			replacements.add(args[arg++]);
		}		
		try {
			SimpleSingleFileStreamEditor s;
			if (output == null) s = new SimpleSingleFileStreamEditor(input,true);
			else s = new SimpleSingleFileStreamEditor(input,output);
			s.replaceFirst(patterns.toArray(new String[patterns.size()]),replacements.toArray(new String[replacements.size()]));
		} catch (IOException e) {
			String message = e.getLocalizedMessage();
			if (message == null) message = e.getMessage();
			if (message == null) message = e.toString();
			System.err.println("Unable to process '"+input+(output != null ? "' into '"+output : "")+"': "+message);
			e.printStackTrace();
			System.exit(1);
		}
	}
}
