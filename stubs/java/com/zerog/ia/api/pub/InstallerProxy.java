// Stand-in for the installer host's API: the proxy handed to install. Variables live in memory;
// "$NAME$" and "NAME" are the same variable, substitute replaces each $NAME$ by its value and
// resolves the references that values hold, and an unknown name gives "".
package com.zerog.ia.api.pub;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstallerProxy implements IAProxy, ProgressAccess {
	private static final Pattern REFERENCE = Pattern.compile("\\$([^$\\s]+)\\$");

	private final Map<String, Object> _variables;

	/** Works on the given variables, so that several proxies of one run share them. */
	public InstallerProxy(Map<String, Object> variables) {
		_variables = variables;
		if (!(this instanceof UninstallerProxy)) {
			CustomCodeAction.installerProxy = this;
		}
	}

	private static String plainName(String name) {
		return name.length() > 1 && name.startsWith("$") && name.endsWith("$")
				? name.substring(1, name.length() - 1) : name;
	}

	@Override
	public String substitute(String expression) {
		return resolve(expression, new HashSet<String>());
	}

	private String resolve(String expression, Set<String> open) {
		if (expression == null) {
			return "";
		}
		Matcher m = REFERENCE.matcher(expression);
		StringBuffer result = new StringBuffer();
		while (m.find()) {
			String name = m.group(1);
			Object value = _variables.get(name);
			String text = "";
			if (value != null && open.add(name)) {
				text = resolve(value.toString(), open);
				open.remove(name);
			}
			m.appendReplacement(result, Matcher.quoteReplacement(text));
		}
		m.appendTail(result);
		return result.toString();
	}

	@Override
	public Object getVariable(String name) {
		return _variables.get(plainName(name));
	}

	@Override
	public void setVariable(String name, Object value) {
		_variables.put(plainName(name), value);
	}

	@Override
	public Object getService(Class<?> serviceClass) {
		return serviceClass == CustomError.class ? new CustomError() : null;
	}

	@Override
	public void setProgressDescription(String description) {
		System.out.println("Progress: " + description);
	}

	@Override
	public void setProgressPercentage(float percentage) {
		System.out.println("Progress: " + percentage + "%");
	}

	@Override
	public void setProgressStatusText(String statusText) {
		System.out.println("Progress: " + statusText);
	}

	@Override
	public void setProgressTitle(String title) {
		System.out.println("Progress: " + title);
	}
}
