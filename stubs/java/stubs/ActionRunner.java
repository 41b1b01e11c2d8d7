// Stand-in for the installer host: runs custom actions the way the installer does and no more.
// Arguments are NAME=VALUE words in groups separated by "--"; each group is one action, run in
// turn in this JVM with one set of variables. At the end the variables are printed.
package stubs;

import com.garnorio.installation.CustomActionEntry;
import com.zerog.ia.api.pub.FatalInstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.util.Map;
import java.util.TreeMap;

public class ActionRunner {
	public static void main(String[] args) throws Exception {
		Map<String, Object> variables = new TreeMap<String, Object>();
		InstallerProxy installer = new InstallerProxy(variables);
		UninstallerProxy uninstaller = new UninstallerProxy(variables);
		CustomActionEntry entry = new CustomActionEntry();
		int start = 0;
		for (int i = 0; i <= args.length; i++) {
			if (i < args.length && !args[i].equals("--")) {
				continue;
			}
			for (int j = start; j < i; j++) {
				int eq = args[j].indexOf('=');
				if (eq < 0) {
					throw new IllegalArgumentException("Not NAME=VALUE: " + args[j]);
				}
				installer.setVariable(args[j].substring(0, eq), args[j].substring(eq + 1));
			}
			start = i + 1;
			try {
				if (installer.substitute("$BDS-ACTION$").startsWith("-")) {
					entry.uninstall(uninstaller);
				} else {
					entry.install(installer);
				}
			} catch (FatalInstallException e) {
				System.err.println("FatalInstallException: " + e.getMessage());
				System.exit(1);
			}
		}
		for (Map.Entry<String, Object> variable : variables.entrySet()) {
			System.out.println(variable.getKey() + "=" + variable.getValue());
		}
	}
}
