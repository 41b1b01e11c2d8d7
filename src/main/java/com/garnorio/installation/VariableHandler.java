/*
 * Holds variables in a Properties object and expands $name$ references in strings.
 * substituteExpression replaces one reference at a time and rescans from the start, so values that
 * themselves hold references, such as those set by setVariableReference, are expanded in turn.
 * substituteVariable applies the same expansion to a single wrapped name.
 */
package com.garnorio.installation;

import java.io.File;
import java.util.Properties;

public class VariableHandler implements ConfigProperties.VariablePublisher, ConfigProperties.VariableResolver {

    Properties _properties = new Properties();

    public VariableHandler() {
    }

    public VariableHandler(Properties properties) {
        _properties = properties;
    }

    public Properties getProperties() {
        return _properties;
    }

    public void clear() {
        _properties.clear();
    }

    @Override
    public void setVariable(String key, String value) {
        _properties.setProperty(key, value);
    }

    @Override
    public String getVariable(String variableName) {

        return _properties.getProperty(variableName);

    }

    @Override
    public String substituteExpression(String expression) {
        int firstDollarIndex;
        int secondDollarIndex;
        boolean notDone = expression.contains("$");
        while (notDone) {
            if (Misc.isWindows()) {
                // Each pass turns $/$ into the file separator (one backslash on Windows, escaped
                // for the replacement string) and $;$ into the path separator. It also turns
                // $DOLLAR$ into a placeholder that becomes a literal $ only at the end, so it is
                // never read as a reference.
                expression = expression.replaceAll("\\$/\\$", "\\\\");
            } else {
                expression = expression.replaceAll("\\$/\\$", File.separator);
            }
            expression = expression.replaceAll("\\$;\\$", File.pathSeparator);
            expression = expression.replaceAll("\\$DOLLAR\\$", "#D#O#L#L#A#R#");
            int start = 0;
            while (true) {
                firstDollarIndex = expression.indexOf('$', start);
                if (firstDollarIndex >= 0) {
                    secondDollarIndex = expression.indexOf('$', firstDollarIndex + 1);
                    if (secondDollarIndex >= 0) {
                        // An adjacent $$ has no name between its signs and is skipped, so "a$$b"
                        // comes back unchanged.
                        if (secondDollarIndex == (firstDollarIndex + 1)) {
                            start = secondDollarIndex + 1;
                            continue;
                        }
                        String key = expression.substring(firstDollarIndex + 1, secondDollarIndex);
                        String value = getVariable(key);
                        // An undefined name expands to nothing, e.g. "pre$X$post" with X unset
                        // gives "prepost".
                        if (value == null) {
                            value = "";
                        }
                        expression = expression.substring(0, firstDollarIndex) + value
                            + expression.substring(secondDollarIndex + 1);
                    } else {
                        notDone = false;
                    }
                } else {
                    notDone = false;
                }
                // After one substitution the scan restarts from index 0, so with A stored as "$B$"
                // and B as "/opt", "$A$" becomes "$B$" and then "/opt".
                break;
            }
        }
        expression = expression.replaceAll("#D#O#L#L#A#R#", "\\$");
        return expression;
    }

    @Override
    public void setVariableReference(String lhVariable, String rhVariable) {
        _properties.put(lhVariable, "$" + rhVariable + "$");
    }

    @Override
    public String substituteVariable(String variableName) {
        final String result = substituteExpression("$" + variableName + "$");
        return result;
    }

    @Override
    public boolean contains(String variableName) {
        return _properties.containsKey(variableName);
    }

}
