/*
 * Holds string properties with trimmed values and moves them between property files, key=value
 * strings, maps and the installer's variable store. Keys can carry a platform marker, _WIN_ or
 * _LINUX_, chosen once from the running OS. substituteVariables adds an unmarked copy of each
 * marked key. setVariables publishes a marked key together with an unmarked reference to it,
 * preferring the marked value over an unmarked one. Every value passes through put, which turns
 * null into an empty string and trims it.
 */
package com.garnorio.installation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

public class ConfigProperties {

	/**
	 * Receives variables; setVariableReference makes one name refer to another variable.
	 */
	public interface VariablePublisher {

		public void setVariable(String name, String value);
		public void setVariableReference(String name, String referencedName);
		boolean contains(String name);
	}

	public interface VariableResolver {
		public String substituteVariable(String name);
		public String substituteExpression(String expression);
		public String getVariable(String name);
	}

	/**
	 * Marked keys start with PROP followed by the platform marker, such as PROP_WIN_HOST, and
	 * setVariables relies on this prefix.
	 */
	private static final String PREFIX = "PROP";
	private final String WIN_PATTERN = "_WIN_";
	private final String LINUX_PATTERN = "_LINUX_";
	private String _pattern = null;
	protected Properties _properties = null;
	/**
	 * When true, setVariables also publishes an unmarked value under the marked name the publisher
	 * already holds, instead of skipping it.
	 */
	private boolean _forceOverride = false;

	public ConfigProperties() {
		_properties = new Properties();
		if (Misc.isWindows()) {
			_pattern = WIN_PATTERN;
		} else {
			_pattern = LINUX_PATTERN;
		}
	}

	public ConfigProperties(Properties properties) {
		this();
		putAll(properties);
	}

	public ConfigProperties(String configPropertiesTemplate) throws IOException {
		this();
		readPropertiesFile(configPropertiesTemplate);
	}

	public ConfigProperties(String configPropertiesTemplate, boolean templateRequired) throws IOException {
		this();
		readPropertiesFile(configPropertiesTemplate, templateRequired);
	}

	/**
	 * Resolves each given key through the resolver and stores the result; a StackOverflowError is
	 * reported with the key's stored value and rethrown. A null key set leaves the properties
	 * empty.
	 */
	public ConfigProperties(Set<String> keys, VariableResolver resolver) {
		this();
		if (keys != null) {
			for (String key : keys) {
				try {
					String value = resolver.substituteVariable(key);
					put(key, value);
				} catch (StackOverflowError ex) {
					System.out.println("StackOverflowError during variable resolution:");
					System.out.println("Could not resolve variable " + key);
					System.out.println("Stored value is: " + resolver.getVariable(key));
					throw ex;
				}
			}
		}
	}

	public void forceOverride(boolean override) {
		_forceOverride = override;
	}

	public Properties getProperties() {
		return _properties;
	}

	/**
	 * A missing file throws when required and is only reported otherwise; loaded entries merge
	 * into the existing ones, with the file's value winning on a repeated key, and all values are
	 * then trimmed.
	 */
	public void readPropertiesFile(String propertiesFileName, boolean required) throws IOException {
		File propertiesFile = new File(propertiesFileName);
		if (!propertiesFile.exists()) {
			if (required) {
				throw new IOException("Expected properties file " + propertiesFileName + " doesn't exist.");
			} else {
				System.out.println("Info: Optional properties file " + propertiesFileName + " doesn't exist");
				return;
			}
		}

		System.out.println("Loading properties from " + propertiesFileName);
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(propertiesFile);
			_properties.load(fis);
			trim();
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
	}

	public void readPropertiesFile(String propertiesFileName) throws IOException {
		readPropertiesFile(propertiesFileName, true);
	}

	/**
	 * Overwrites the file with every current property, with the comment as its header.
	 */
	public void writePropertiesFile(String propertiesFileName, String comment) throws IOException {
		FileOutputStream propsOut = null;
		try {
			System.out.println("Storing properties in " + propertiesFileName);
			propsOut = new FileOutputStream(propertiesFileName, false);
			_properties.store(propsOut, comment);
			propsOut.flush();
		} finally {
			if (propsOut != null) {
				propsOut.close();
			}
		}
	}

	/**
	 * Replaces each value with the resolver's value for its key. Keys are copied to an array first
	 * because new keys are added during the loop. A marked key also gets an unmarked copy resolved
	 * by name unless that key exists: PROP_WIN_HOST on Windows yields PROP_HOST.
	 */
	public void substituteVariables(VariableResolver resolver) {
		String[] keys = _properties.keySet().toArray(new String[_properties.size()]);
		for (String key : keys) {
			String newValue = resolver.substituteVariable(key);
			put(key, newValue);
			//If this is a patterned key i.e. it contains WIN or LINUX, make a version without that string in it so we can lookup the variable
			if (key.contains(_pattern)) {
				String newKey = key.replace(_pattern, "_");
				// At this point we are not interested in substituting variables in values, if there is a value. We dont really expect there to be a value in ${...} form
				if (! _properties.containsKey(newKey)) {
					newValue = resolver.substituteVariable(newKey);
					put(newKey, newValue);
				}
			}
		}
	}

	/**
	 * Resolves the expressions inside each value and stores the result under the same key, so the
	 * key set does not change while it is enumerated.
	 */
	public void resolveExpressionsInVariables(VariableResolver resolver) {
		Enumeration<Object> keys = _properties.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String expression = _properties.getProperty(key);
			String newValue = resolver.substituteExpression(expression);
			put(key, newValue);
		}
	}

	/**
	 * Every write goes through here: null becomes an empty string and the value is trimmed;
	 * returns the previous value, or null if there was none.
	 */
	public String put(String key, String value) {
		if (value == null) {
			value = "";
		}
		return (String) _properties.put(key, value.trim());
	}

	public void putAll(String commaSeparatedKeyValuePairs) {
		putAll(commaSeparatedKeyValuePairs, ",");
	}

	/**
	 * Splits into pairs at the separator, then each pair at '=' with both sides trimmed. A pair
	 * without '=' stores an empty value, so "a=1, b" gives a=1 and b="". From "x=y=z" only y is
	 * kept as the value.
	 */
	public void putAll(String keyValuePairs, String separator) {
		String[] pairs = Misc.toStringArray(keyValuePairs, separator, true);
		for (String pair : pairs) {
			String[] keyVal = pair.split("=");
			Misc.trimStringArrayMembers(keyVal);
			String key = keyVal[0];
			String value = "";
			if (keyVal.length > 1) {
				value = keyVal[1];
			}
			put(key, value);
		}
	}

	/**
	 * Copies each entry through put, so values get trimmed; null or empty input does nothing.
	 */
	public void putAll(Properties properties) {
		if (properties != null && properties.size() > 0) {
			Set<Entry<Object, Object>> entries = properties.entrySet();
			for (Entry<Object, Object> entry : entries) {
				String key = (String) entry.getKey();
				String value = (String) entry.getValue();
				put(key, value);
			}
		}
	}

	/**
	 * An unmarked key is skipped when the publisher holds its marked counterpart, unless
	 * forceOverride is on and these properties lack that marked key; the value then goes under
	 * both names. A marked key is published, and its unmarked name becomes a reference to it. On
	 * Linux, PROP_HOST is skipped if the publisher holds PROP_LINUX_HOST.
	 */
	public void setVariables(VariablePublisher publisher) {
		Set<Entry<Object, Object>> entries = _properties.entrySet();
		for (Entry<Object, Object> entry : entries) {
			String key = (String) entry.getKey();
			String value = (String) entry.getValue();
			if (! key.startsWith(PREFIX + _pattern)) {
				// Drops PREFIX and the one character after it, then prepends PROP and the marker,
				// so PROP_HOST becomes PROP_LINUX_HOST on Linux.
				String patternedKey = PREFIX + _pattern + key.substring(PREFIX.length() + 1);
				if (publisher.contains(patternedKey)) {
					if (! _forceOverride || _properties.containsKey(patternedKey)) {
						//The patterned key is in the properties or overriding is not forced, so do not put in the version without the pattern
						continue;
					} else {
						//Put the value under the patterned key now, and fall through to put it in without the pattern
						publisher.setVariable(patternedKey, value);
					}
				}
			}
			publisher.setVariable(key, value);
			if (key.startsWith(PREFIX + _pattern)) {
				String newKey = key.replace(_pattern, "_");
				publisher.setVariableReference(newKey, key);
			}
		}
	}

	/**
	 * Returns a new Hashtable, so later changes to either map do not affect the other.
	 */
	public Map<String, String> getMap() {
		Map<String, String> map = new Hashtable<String, String> (_properties.size());
		Set<Entry<Object, Object>> entries = _properties.entrySet();
		for (Entry<Object, Object> entry : entries) {
			String key = (String) entry.getKey();
			String value = (String) entry.getValue();
			map.put(key, value);
		}
		return map;
	}

	/**
	 * Re-puts every entry to trim its value; only values change, so the entry-set iteration is not
	 * disturbed.
	 */
	public void trim() {
		Set<Entry<Object, Object>> entries = _properties.entrySet();
		for (Entry<Object, Object> entry : entries) {
			String key = (String) entry.getKey();
			String value = (String) entry.getValue();
			put(key, value);
		}
	}

	/**
	 * A key is kept only when the resolver has no value or an empty one for it and this property's
	 * value is non-empty. Every other key is removed. With a resolver HOST=db, a property HOST=x
	 * is removed; with an empty resolver value it is kept, and if both are empty it is removed.
	 */
	public void removeResolvableNonEmptyProperties(VariableResolver resolver) throws IOException {
		HashSet<String> deletionCandidates = new HashSet<String>();
		Set<Entry<Object, Object>> entries = _properties.entrySet();
		for (Entry<Object, Object> entry : entries) {
			String key = (String) entry.getKey();
			String resolvedValue = resolver.getVariable(key);
			boolean nothingNew = true;
			if (resolvedValue == null || resolvedValue.equals("")) {
				String newValue = (String) entry.getValue();
				if (newValue == null || newValue.equals("")) {
					// do nothing
				} else {
					// there is new info, we need this one.
					put(key, newValue);
					nothingNew = false;
				}
			}
			if (nothingNew) {
				deletionCandidates.add(key);
			}
		}
		// Removal waits until after the loop, since removing entries during the entry-set
		// iteration would break it.
		if (deletionCandidates.size() > 0) {
			for (String key : deletionCandidates) {
				_properties.remove(key);
			}
		}
	}

}
