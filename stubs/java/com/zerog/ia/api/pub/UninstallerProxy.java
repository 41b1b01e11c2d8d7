// Stand-in for the installer host's API: the proxy handed to uninstall; it works like
// InstallerProxy.
package com.zerog.ia.api.pub;

import java.util.Map;

public class UninstallerProxy extends InstallerProxy {
	public UninstallerProxy(Map<String, Object> variables) {
		super(variables);
		CustomCodeAction.uninstallerProxy = this;
	}
}
