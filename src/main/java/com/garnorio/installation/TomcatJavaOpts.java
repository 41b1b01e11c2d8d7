/*
 * Reads the JAVA_OPTS that a Tomcat start script and its ".start" companion produce, splits them
 * into options, merges in options from backed-up copies and rewrites the scripts. processFiles
 * drives one instance per file set. readOptsFromFiles sources the scripts in bash and captures the
 * echoed JAVA_OPTS into opts, and parse then tokenizes opts into optsMap. The backed-up instance
 * is merged into the supplied one, whose writeToFile strips old JAVA_OPTS lines and appends one
 * export line per option. parse must follow readOptsFromFiles, and merge needs both instances
 * parsed.
 */
package com.garnorio.installation;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * This class parses and updates the JAVA_OPTS in the Tomcat start scripts.  
 * It parses the java options in the format of:  "option=value"
 * or "option value", and puts each set of these as a distinct
 * data element in a map.  We then create the options exactly as they were read in,
 * except for the "-Xm[xs]", "PermSize", and "MaxPermSize" options, which
 * we assume only need to grow, so we keep the bigger version of them.
 * 
 * This class also checks to see if there has been a backup made of the
 * tomcat start scripts, and merges the options found there into the
 * bds supplied ones.
 */
public class TomcatJavaOpts {

    /**
     * Environment passed to each CommandExecutor; after a successful read it holds the accumulated
     * JAVA_OPTS, with the newest read first.
     */
    private Map<String, String> envMap = new HashMap<String, String>();

    /**
     * Maps each option name to the text that follows it: a value beginning with '=' (e.g.
     * "=192m"), the separator plus next word for -classpath/-cp, the bare size for -Xmx/-Xms, or
     * null for a flag. Being a TreeMap, writing emits keys in sorted order, and a repeated key
     * keeps its last value.
     */
    private Map<String, String> optsMap = new TreeMap<String, String>();

    /**
     * Keys that merge compares by size; they match the keys parse produces, where -Xmx and -Xms
     * are split from their number.
     */
    private static final HashSet<String> isBiggerComparisonSet = new HashSet<String>();

    /**
     * Text that parse works on; readOptsFromFiles replaces it with the command's output only when
     * bash exits with 0.
     */
    private String opts = "-Djava.util.logging.config.file=/opt/blackduck/protexIP/tomcat/conf/logging.properties -Dorg.apache.cxf.Logger=org.apache.cxf.common.logging.Log4jLogger -Dblackduck.fingerprintfile.rawfp_dir=/u2/bds-protexip/bds-data -Durl.bdsdb=\"postgresql://127.0.0.1:55432/\" -Dblackduck.baseURL=http://127.0.0.1:80/ -Dblackduck.homeURL='file:///opt/blackduck/prot  exIP/' -XX:PermSize=192m -XX:MaxPermSize=256m -server -Xms256m -Xmx7g -Dblackduck.enableSwitchUser=true '-Djava.util.logging.manager=org.apache.juli.ClassLoaderLogManager' '-Djava.endorsed.dirs=/opt/blackduck/protexIP/tomcat/endorsed' -classpath /opt/blackduck/protexIP/tomcat/bin/bootstrap.jar -Dcatalina.base=/opt/blackduck/protexIP/tomcat -Dcatalina.home=/opt/blackduck/protexIP/tomcat -Djava.io.tmpdir=/opt/blackduck/protexIP/tomcat/temp";
    
    static {
       isBiggerComparisonSet.add("-XX:PermSize");
       isBiggerComparisonSet.add("-XX:MaxPermSize");
       isBiggerComparisonSet.add("-Xmx");
       isBiggerComparisonSet.add("-Xms");
    }

    public static void main(String[] args) throws IOException {
        processFiles("/tmp/bds-protexIP-tomcat", "/tmp/.backup/bds-protexIP-tomcat.backup");
    }
    
    public static TomcatJavaOpts processFiles(String bdsSuppliedFilePath, String backedUpFilePath)
            throws IOException {
        File backedUpFile = new File(backedUpFilePath);
        // For example, "/b/x.backup" becomes "/b/x.start.backup".
        File backedUpFileStart = new File(backedUpFilePath.replaceFirst(".backup$", ".start.backup"));
        File bdsSuppliedFile = new File(bdsSuppliedFilePath);
        File bdsSuppliedFileStart = new File(bdsSuppliedFilePath + ".start");

        List<File> backedUpFiles = new ArrayList<File>(2);
        if (backedUpFile.exists()) {
            backedUpFiles.add(backedUpFile);
        }
        if (backedUpFileStart.exists()) {
            backedUpFiles.add(backedUpFileStart);
        }
        if (backedUpFiles.size() == 0) {
            System.out.println("No backed up tomcat sysconfig files (" + backedUpFilePath + "[.start]" + ") found.");
        }

        List<File> bdsSuppliedFiles = new ArrayList<File>(2);
        if (bdsSuppliedFile.exists()) {
            bdsSuppliedFiles.add(bdsSuppliedFile);
        }
        if (bdsSuppliedFileStart.exists()) {
            bdsSuppliedFiles.add(bdsSuppliedFileStart);
        }
        // With no supplied scripts present, the backups are copied into their place and become the
        // supplied set, leaving nothing to merge.
        if (bdsSuppliedFiles.size() == 0) {
            // copy the backup file to the bds supplied name
            for (File source : backedUpFiles) {
                File target = bdsSuppliedFile;
                if (source.equals(backedUpFileStart)) {
                    target = bdsSuppliedFileStart;
                }
                Misc.copyFile(source, target);
            }
            bdsSuppliedFiles = backedUpFiles;
            backedUpFiles = new ArrayList<File>();
        }

        TomcatJavaOpts bdsSuppliedOpts = new TomcatJavaOpts();
        bdsSuppliedOpts.readOptsFromFiles(bdsSuppliedFiles.toArray(new File[bdsSuppliedFiles.size()]));
        System.out.println("Parsing bds supplied tomcat java options");
        bdsSuppliedOpts.parse(); // this does all the parsing

        // Check to see if there are backed up java opts
        if (backedUpFiles.size() > 0) {
            TomcatJavaOpts backedUpOpts = new TomcatJavaOpts();
            backedUpOpts.readOptsFromFiles(backedUpFiles.toArray(new File[backedUpFiles.size()]));
            System.out.println("Parsing backed up tomcat java options");
            backedUpOpts.parse(); // this does all the parsing

            // Merge the backedUpOpts in to the bds supplied opts
            System.out.println("Merging tomcat java options");
            bdsSuppliedOpts.merge(backedUpOpts);
        }
        System.out.println("Saving tomcat java options");
        // Only the main supplied path is passed; writeToFile derives the .start file from it.
        bdsSuppliedOpts.writeToFile(bdsSuppliedFile);

        return bdsSuppliedOpts;
    }

    enum JavaOptsUom {
        KILOBYTES("k"), MEGABYTES("m"), GIGABYTES("g");

        private final String textValue;

        private JavaOptsUom(String textValue) {
            this.textValue = textValue;
        }

        public String getTextValue() {
            return textValue;
        }

        /**
         * Matching is case-insensitive, and any other suffix yields null.
         */
        public static JavaOptsUom parse(String textValue) {
            textValue = textValue.toLowerCase();
            if (textValue.equals("k"))
                return KILOBYTES;
            if (textValue.equals("m"))
                return MEGABYTES;
            if (textValue.equals("g"))
                return GIGABYTES;

            return null;

        }
    }

    class JavaSizeValue {
        private int value;

        private JavaOptsUom uom;

        private boolean gotEquals;

        /**
         * Takes text such as "=256m" or "7g". A leading '=' is remembered so toString reproduces
         * it, every digit is kept as the number, and the last character picks the unit, so "=256m"
         * gives 256 MEGABYTES.
         */
        public JavaSizeValue(String text) {
            text = text.toLowerCase().trim();
            if (text.startsWith("=")) {
                gotEquals = true;
            } else {
                gotEquals = false;
            }
            String value = text.replaceAll("[^0-9]", "");
            this.value = Integer.parseInt(value);
            String uom = text.substring(text.length() - 1);
            this.uom = JavaOptsUom.parse(uom);
        }

        /**
         * Converts to kilobytes for comparison, e.g. 256m gives 262144 and 7g gives 7340032.
         */
        private int getValueInKB() {
            switch (uom) {
            case KILOBYTES:
                return value;
            case MEGABYTES:
                return value * 1024;
            case GIGABYTES:
                return value * 1024 * 1024;
            default:
                return 0;
            }
        }

        /**
         * On a tie this value wins, and the result keeps the winner's own unit and '=' form.
         */
        private String formatTheBigger(JavaSizeValue other) {
            JavaSizeValue bigger = this;
            if (other.getValueInKB() > getValueInKB())
                bigger = other;
            return bigger.toString();
        }
        
        @Override
        public String toString() {
            return (gotEquals ? "=" : "") + value + uom.textValue;
        }
    }

    private JavaSizeValue getJavaSizeValue(String text) {
        return new JavaSizeValue(text);
    }

    private void readOptsFromFiles(File[] scripts) throws IOException {
        CommandExecutor ce = new CommandExecutor(envMap);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ce.setStdout(bos); // capture the command's stdout

        // Each script is sourced in order within one bash process, so later scripts see what
        // earlier ones set. Each path is single-quoted, with an embedded quote written as '\'', so
        // /a/it's becomes '/a/it'\''s'. JAVA_OPTS is then echoed to the captured stdout.
        String command = "";
        for (File script : scripts) {
            // single-quote the path so the shell takes it literally
            command += ". '" + script.toString().replace("'", "'\\''") + "' ;";
        }
        command += " echo $JAVA_OPTS";
        int result = ce.execute("bash", "-c", command);

        if (result == 0) {
            // The echoed text ends with echo's newline, which parse treats as the final separator.
            opts = bos.toString();
            String space = " ";
            String currentOpts = envMap.get("JAVA_OPTS");
            if (currentOpts == null) {
                currentOpts = "";
                space = "";
            }
            currentOpts = opts + space + currentOpts; // the newly read options go first
            envMap.put("JAVA_OPTS", currentOpts);
        }
    }

    /**
     * Keys found only in other are added. For shared keys this instance's value stands, except for
     * size keys, where the larger wins: -Xmx "7g" here and "8192m" there give "8192m", since
     * 8388608 KB exceeds 7340032 KB.
     */
    private void merge(TomcatJavaOpts other) {
        for (Map.Entry<String, String> otherEntry : other.optsMap.entrySet()) {
            String key = otherEntry.getKey();
            if (!optsMap.containsKey(key)) {
                optsMap.put(key, otherEntry.getValue());
            } else if (isBiggerCheck(key)) {
                JavaSizeValue myValue = getJavaSizeValue(optsMap.get(key));
                JavaSizeValue otherValue = getJavaSizeValue(otherEntry.getValue());
                String result = myValue.formatTheBigger(otherValue);
                optsMap.put(key, result);
            }
        }
    }

    private boolean isBiggerCheck(String key) {
        return isBiggerComparisonSet.contains(key);
    }
    
    /**
     * Character-by-character state machine over opts. Outside any token, '-' starts a key; a value
     * is either '=' plus text or, for -classpath/-cp, the next word. Quotes keep blanks inside a
     * value.
     */
    private void parse() {
        boolean inKey = false;
        boolean inValue = false;
        boolean inQuotes = false;
        char inQuoteChar = 0;
        boolean fullyQuoted = false;

        StringBuilder word = new StringBuilder();
        String key = null;
        String value = null;
        for (int i = 0; i < opts.length(); i++) {
            char c = opts.charAt(i);
            if (!inKey && !inValue) {
                // A quote just before '-' wraps the whole option, as in '-Dx=/a b'. That quote is
                // dropped here and put back around the value after '=' when the matching quote
                // ends it, giving key -Dx and value ='/a b'.
                if ((c == '\'' || c == '"') && opts.charAt(i + 1) == '-') {
                    inQuoteChar = c;
                    fullyQuoted = true;
                    continue;
                } else if (c == '-') {
                    inKey = true;
                    word.append(c);
                    continue;
                }
            }
            // '=' ends the key and starts the value, which keeps the '=' as its first character.
            if (c == '=' && inKey) {
                key = word.toString();
                word.setLength(0);
                inKey = false;
                inValue = true;
                word.append(c);
                continue; // equivalent to else, but increases readability
            } else if (c == ' ' || c == '\t' || i == opts.length() - 1) {
                if (i == opts.length() - 1 && !Character.isWhitespace(c)) {
                    word.append(c);
                }
                if (inKey) {
                    key = word.toString();
                    word.setLength(0);
                    if (key.equals("-classpath") || key.equals("-cp")) {
                        inValue = true;
                        word.append(c);
                    } else if (key.startsWith("-Xmx") || key.startsWith("-Xms")) {
                        add(key.substring(0, 4), key.substring(4));
                    } else {
                        add(key);
                    }
                    inKey = false;
                    continue;
                } else if (inValue && !inQuotes && !fullyQuoted) {
                    inValue = false;
                    value = word.toString();
                    word.setLength(0);
                    add(key, value);
                    continue;
                }
            }
            if (inValue) {
                // A quote right after '=', when word holds only '=', opens a quoted value.
                if (!inQuotes && word.length() == 1 && !fullyQuoted && (c == '"' || c == '\'')) {
                    // opening quote of the value
                    inQuotes = true;
                    inQuoteChar = c;
                    word.append(c);
                    continue;
                } else if (c == inQuoteChar && (inQuotes || fullyQuoted) && Character.isWhitespace(opts.charAt(i + 1))) {
                    // closing quote of the value
                    inQuotes = false;
                    inValue = false;
                    if (fullyQuoted) {
                        // quote the value itself if it isn't already
                        if (word.charAt(1) != '"' && word.charAt(1) != '\'') {
                            word.insert(1, c);
                            word.append(c);
                        }
                    } else {
                        word.append(c);
                    }
                    fullyQuoted = false;
                    value = word.toString();
                    word.setLength(0);
                    add(key, value);
                    i++; // skip the blank or the closing newline
                    continue;
                }
            }
            word.append(c);
        }
    }

    private void add(String key, String value) {
        optsMap.put(key, value);
        // Each stored option is echoed to stdout as key and value joined.
        System.out.println(key + value);
    }

    private void add(String key) {
        optsMap.put(key, null);
        System.out.println(key);
    }
    
    private void writeToFile(File scriptFile) throws IOException {
        // The script is first copied to a backup, and the rewrite reads from that copy, so opening
        // the script for writing loses no lines still to be read.
        File backup = Misc.copyFileAsBackup(scriptFile);
        if (backup == null || !backup.exists()) {
            throw new IOException(" File " + scriptFile + " not found!");
        }
        File scriptFileStart = new File(scriptFile.getCanonicalPath() + ".start");
        File backupStart = null;
        if (scriptFileStart.exists()) {
            backupStart = Misc.copyFileAsBackup(scriptFileStart);
        }

        System.out.println("Removing java opts from " + scriptFile);
        BufferedReader reader = Misc.openFileForRead(backup);
        BufferedWriter writer = null;
        try {
            writer = Misc.openFileForWrite(scriptFile, false);
            removeJavaOpts(reader, writer);
        } finally {
            closeFiles(reader, writer);
        }
        // The .start file is written even if it did not exist before, starting empty and then
        // receiving the export lines.
        if (backupStart == null) {
            reader = null;
        } else {
            reader = Misc.openFileForRead(backupStart);
        }
        System.out.println("Writing java opts to " + scriptFileStart);
        try {
            writer = Misc.openFileForWrite(scriptFileStart, false);
            if (reader != null) {
                removeJavaOpts(reader, writer);
            }
            insertJavaOpts(writer);
        } finally {
            closeFiles(reader, writer);
        }
    }

    private void insertJavaOpts(BufferedWriter writer) throws IOException {
        // Each line prepends one option to the existing JAVA_OPTS, e.g. export JAVA_OPTS=" -Xmx7g
        // ${JAVA_OPTS}". Since each later line goes in front, the sourced result lists the options
        // in reverse key order.
        String prefix = "export JAVA_OPTS=\" ";
        String postfix = " ${JAVA_OPTS}\"";

        for (Map.Entry<String, String> entry : optsMap.entrySet()) {
            String value = entry.getValue();
            String line = prefix + entry.getKey() + (value == null ? "" : value) + postfix;
            writer.write(line);
            writer.newLine();
        }
    }

    private void closeFiles(BufferedReader reader, BufferedWriter writer) throws IOException {
        if (reader != null) {
            reader.close();
        }
        if (writer != null) {
            writer.close();
        }
    }

    /**
     * Every line is trimmed before copying, so indentation is lost, and JAVA_OPTS assignment
     * lines, exported or not, are dropped.
     */
    private void removeJavaOpts(BufferedReader reader, BufferedWriter writer) throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.startsWith("JAVA_OPTS=") || line.startsWith("export JAVA_OPTS=")) {
                continue;
            }
            writer.write(line);
            writer.newLine();
        }
    }
}
