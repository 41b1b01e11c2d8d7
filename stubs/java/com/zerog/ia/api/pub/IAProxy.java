// Stand-in for the installer host's API (no registry serves it): the variable access that the
// custom code calls, nothing more.
package com.zerog.ia.api.pub;

public interface IAProxy {
	String substitute(String expression);

	Object getVariable(String name);

	void setVariable(String name, Object value);

	Object getService(Class<?> serviceClass);
}
