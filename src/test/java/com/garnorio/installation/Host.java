package com.garnorio.installation;

import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.util.HashMap;
import java.util.Map;

/**
 * Test helper: runs actions the way the installer does, through CustomActionEntry with the stubs'
 * proxies, over one set of variables.
 */
class Host {
	final Map<String, Object> vars = new HashMap<String, Object>();

	final InstallerProxy installer = new InstallerProxy(vars);

	final UninstallerProxy uninstaller = new UninstallerProxy(vars);

	final CustomActionEntry entry = new CustomActionEntry();

	/** Sets the NAME=VALUE words, then runs BDS-ACTION (uninstall for a name with '-'). */
	Host run(String... nameValues) throws InstallException {
		for (String nameValue : nameValues) {
			int eq = nameValue.indexOf('=');
			vars.put(nameValue.substring(0, eq), nameValue.substring(eq + 1));
		}
		if (installer.substitute("$BDS-ACTION$").startsWith("-")) {
			entry.uninstall(uninstaller);
		} else {
			entry.install(installer);
		}
		return this;
	}

	/** The variable's value as text, or null when it is not set. */
	String get(String name) {
		Object value = vars.get(name);
		return value == null ? null : value.toString();
	}
}
