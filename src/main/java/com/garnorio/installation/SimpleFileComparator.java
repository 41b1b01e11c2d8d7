package com.garnorio.installation;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by name, ascending, so that split parts (".aa" before ".ab") and numbered files
 * ("001_x" before "002_y") come in the order in which they are processed.
 */
public class SimpleFileComparator implements Comparator<File> {
    @Override
    public int compare(File f1, File f2) {
        return f1.getName().compareTo(f2.getName());
    }
}
