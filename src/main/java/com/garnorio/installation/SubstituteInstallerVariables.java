/*
 * Fills a template with installed property values from the command line: parseArgs stores and
 * checks the three file paths in static fields, main loads the installed properties and overrides
 * USER_INSTALL_DIR, and substitute writes each template line, passed through
 * VariableHandler.substituteExpression, to the target. Only IOExceptions are caught and end the
 * run with exit code 1; argument errors are IllegalArgumentExceptions and leave main uncaught.
 */
package com.garnorio.installation;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class SubstituteInstallerVariables {

	private static File installedFilePath;
	private static File template;
	private static File target;

	public static void main(String[] args) {
		try {
			parseArgs(args);

			System.out.println("Loading currently installed properties...");

			ConfigProperties installedConfigProperties = new ConfigProperties(
					installedFilePath.getAbsolutePath(), true);
			// Set before the handler is built, so the handler gets this value in place of any read
			// from the file.
			installedConfigProperties.put("USER_INSTALL_DIR",
					"$PROP_INSTALL_DIR$");

			VariableHandler handler = new VariableHandler(
					installedConfigProperties.getProperties());

			System.out.println("Resolving variables to "
					+ template.getCanonicalPath());

			substitute(handler);

			System.out.println("Done.");
		} catch (IOException e) {
			System.out.println(e.getMessage());
			System.exit(1);
		}
	}

	private static void substitute(VariableHandler handler) throws IOException {
		BufferedWriter writer = null;
		BufferedReader reader = null;
		try {
			// The target is opened, and so emptied or created, before the template is opened.
			writer = new BufferedWriter(new FileWriter(target));
			reader = new BufferedReader(new FileReader(template));

			String line;
			String resolvedLine;
			while ((line = reader.readLine()) != null) {
				resolvedLine = handler.substituteExpression(line);
				writer.write(resolvedLine);
				writer.newLine();
			}
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (Exception e) {
				// Do nothing.
			}
			// Closing writes the buffered rest of the target, so a failure there is reported.
			if (writer != null) {
				writer.close();
			}
		}
	}

	private static void parseArgs(String[] args) throws IOException {
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--installed-props-file")) {
				// A flag given twice keeps its last value; a flag given as the last argument with
				// no value throws ArrayIndexOutOfBoundsException.
				installedFilePath = new File(args[++i]);
			} else if (args[i].equals("--template-file")) {
				template = new File(args[++i]);
			} else if (args[i].equals("--target-file")) {
				target = new File(args[++i]);
			} else {
				throw new IllegalArgumentException(args[i]);
			}
		}
		
		if (installedFilePath == null) {
			throw new IllegalArgumentException(
					"--installed-props-file argument missing: Existing variable file required!");
		} else if (!installedFilePath.canRead() || !installedFilePath.isFile()) {
			throw new IllegalArgumentException(
					"Existing variable file is not readable: "
							+ installedFilePath.getAbsolutePath());
		}
		
		if (template == null) {
			throw new IllegalArgumentException(
					"--template-file argument missing: Existing template file required!");
		} else if (!template.canRead() || !template.isFile()) {
			throw new IllegalArgumentException(
					"New template file is not readable: "
							+ template.getAbsolutePath());
		}
		
		if (target == null) {
			throw new IllegalArgumentException(
					"--target-file argument missing: Writeable target file location required!");
		} else if (target.exists() && !target.canWrite()) {
			throw new IllegalArgumentException(
					"Target file is not writeable: "
							+ target.getAbsolutePath());
		} else if (!target.getCanonicalFile().getParentFile().exists()) {
			throw new IllegalArgumentException("Directory "
					+ target.getCanonicalFile().getParent()
					+ " for target file must exist!");
		}
	}
}
