package com.garnorio.installation;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Command-line tool that merges a newly supplied vars file into the installed properties file and
 * writes the result back over the installed file.
 */
public class MergeInstallerProperties
{
    private static File   installedFilePath;
    private static File   newVarsFilePath;
    /**
     * Stays empty unless --override-props is given, so by default nothing is overridden.
     */
    private static String[] overridePropertyNames = {};

    
    public static void main(final String[] args) {
        parseArgs(args);
        
        try {
            System.out.println("Loading currently installed properties...");
            ConfigProperties installedConfigProperties = new ConfigProperties(installedFilePath.getAbsolutePath(), true);

            // the .properties file does not contain USER_INSTALL_DIR, so we need to add it, as it's used in the .vars file.
            // it is removed again before writing the final property file.
            installedConfigProperties.put("USER_INSTALL_DIR", "$PROP_INSTALL_DIR$");
            
            System.out.println("Loading newly supplied properties...");
            ConfigProperties newConfigProperties = new ConfigProperties(newVarsFilePath.getAbsolutePath(), true);

            // Built after USER_INSTALL_DIR is added, so expressions that refer to it can resolve.
            VariableHandler handler = new VariableHandler(installedConfigProperties.getProperties());
            
            // Runs before removeResolvableNonEmptyProperties, so overridden values are taken from
            // the new file as supplied, before any of them are removed.
            overrideSpecificProperties(installedConfigProperties, newConfigProperties);
            
            // remove all property values from newConfigProperties if they are expressions AND those expressions can be resolved
            // by the previous installation.
            newConfigProperties.removeResolvableNonEmptyProperties(handler);
            
            System.out.println("Adding " + newConfigProperties.getProperties().size() + " new properties...");
            newConfigProperties.setVariables(handler); // Note: a more simple merge: all new properties in the original using Properties.putAll(...)

            System.out.println("Resolving all properties...");
            installedConfigProperties.resolveExpressionsInVariables(handler);

            // Runs after resolution, so the final resolved values are the ones protected.
            // USER_INSTALL_DIR is dropped afterwards because it was only needed for resolution.
            ensureProtection(installedConfigProperties);
            installedConfigProperties.getProperties().remove("USER_INSTALL_DIR");
            installedConfigProperties.writePropertiesFile(installedFilePath.getAbsolutePath(), "Updated by " + MergeInstallerProperties.class.getSimpleName() + " " + new Date(System.currentTimeMillis()));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void overrideSpecificProperties(ConfigProperties installedConfigProperties, ConfigProperties newConfigProperties) {
        for (String propertyName : overridePropertyNames) {
            System.out.println("Overriding " + propertyName + " with new value");
            String newValue = newConfigProperties.getProperties().getProperty(propertyName);
            // getProperty returns null for a name absent from the new file, and that null is
            // passed on to put.
            installedConfigProperties.put(propertyName, newValue);
        }
    }
    
    /**
     * Ensure that any non-empty property containing "PASSWORD" or ending with "_ENC" is protected via Misc.setText,
     * unless Misc.getText already yields a non-empty value for it.
     * @param configProperties
     */
    private static void ensureProtection(ConfigProperties configProperties) {
        Properties installedProperties = configProperties.getProperties();
        Enumeration<Object> keys = installedProperties.keys();
        Properties cache = new Properties(); // use a cache here, as we cannot modify installedProperties while iterating over it.
        while (keys.hasMoreElements()) {
            String propertyName = (String) keys.nextElement();
            if (propertyName.contains("PASSWORD") || propertyName.endsWith("_ENC")) {
                // Assumes every value is a String; a non-String value fails the cast.
                String value = (String) installedProperties.get(propertyName); 
                if (!value.isEmpty()) {
                    String text = Misc.getText(value);
                    // Only values for which getText yields nothing are rewritten with setText.
                    if (text.isEmpty()) {
                        value = Misc.setText(value);
                        cache.put(propertyName, value);
                    }
                }
            }
        }
        if (!cache.isEmpty()) {
            installedProperties.putAll(cache);
        }
    }

    private static void parseArgs(final String[] args) {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--installed-props-file")) {
                // Each flag consumes the following argument, so a flag given last throws
                // ArrayIndexOutOfBoundsException. A repeated flag keeps its last value.
                installedFilePath = new File(args[++i]);
            } else if (args[i].equals("--new-props-file")) {
                newVarsFilePath = new File(args[++i]);
            } else if (args[i].equals("--override-props")) {
                overridePropertyNames = Misc.toStringArray(args[++i]);
            } else {
                // Any unrecognised argument aborts the run.
                throw new IllegalArgumentException(args[i]);
            }
        }
        if (installedFilePath == null) {
            throw new IllegalArgumentException("--installed-props-file argument missing: Existing variable file required!");
        }
        if (!installedFilePath.canRead() || !installedFilePath.isFile()) {
            throw new IllegalArgumentException("Existing variable file is not readable: " + installedFilePath.getAbsolutePath());
        }
        if (newVarsFilePath == null) {
            throw new IllegalArgumentException("--new-props-file argument missing: Existing variable file required!");
        }
        if (!newVarsFilePath.canRead() || !newVarsFilePath.isFile()) {
            throw new IllegalArgumentException("New variable file is not readable: " + newVarsFilePath.getAbsolutePath());
        }
    }
}
