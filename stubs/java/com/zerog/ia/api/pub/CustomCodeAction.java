// Stand-in for the installer host's API: the base class of a custom code action. The host hands
// the running proxies over through the two fields; here each proxy sets its field when it is made.
package com.zerog.ia.api.pub;

public abstract class CustomCodeAction {
	protected static InstallerProxy installerProxy;

	protected static UninstallerProxy uninstallerProxy;

	public abstract void install(InstallerProxy ip) throws InstallException;

	public abstract void uninstall(UninstallerProxy up) throws InstallException;

	public abstract String getInstallStatusMessage();

	public abstract String getUninstallStatusMessage();
}
