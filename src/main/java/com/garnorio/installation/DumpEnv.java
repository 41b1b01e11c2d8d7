/*
 * Prints a diagnostic dump to standard output in four titled sections: the command-line arguments
 * with their indexes, runtime processor and memory figures, every system property, and every
 * environment variable. Properties and environment entries are copied into sorted collections
 * first, so each section lists its keys in natural string order and two dumps can be compared line
 * by line.
 */
package com.garnorio.installation;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

public class DumpEnv {

    public static void main(String[] args) {
        System.out.println("=== Arguments ===");
        if (args != null) {
            for (int narg = 0; narg < args.length; narg++) {
                System.out.println(narg + ": " + args[narg]);
            }
        } else {
            System.out.println("<null>");
        }
        System.out.println();

        System.out.println("=== Runtime ===");
        Runtime rt = Runtime.getRuntime();
        System.out.println("runtime.availableProcessors: " + rt.availableProcessors());
        System.out.println("runtime.freeMemory: " + rt.freeMemory());
        System.out.println("runtime.maxMemory: " + rt.maxMemory());
        System.out.println("runtime.totalMemory: " + rt.totalMemory());
        System.out.println();

        System.out.println("=== System properties ===");
        Properties props = System.getProperties();
        // sort keys
        TreeSet<String> sortedKeys = new TreeSet<>(props.stringPropertyNames());
        // stringPropertyNames takes only entries whose key and value are both strings, including
        // defaults, so getProperty returns a value for each key listed.
        for (String key : sortedKeys) {
            System.out.println(key + ": " + props.getProperty(key));
        }
        System.out.println();

        System.out.println("=== Environment variables ===");
        // sort the entries
        TreeMap<String, String> sortedMap = new TreeMap<>(System.getenv());
        for (Map.Entry<String, String> entry : sortedMap.entrySet()) {
            System.out.println(entry.getKey() + ": " + entry.getValue());
        }
    }
}
