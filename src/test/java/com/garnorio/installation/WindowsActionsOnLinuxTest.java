/*
 * Runs the Windows-only custom actions through Host on Linux and expects the removal actions to
 * complete and the pending-rename queries to report "false", while the password check ends in
 * FatalInstallException. Host's variables carry over from one run to the next. The test also
 * checks that the default scan sources directory appears under /home and that KeyStoreChecker
 * opens a PKCS12 store with the right password and fails with the wrong one.
 */
package com.garnorio.installation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zerog.ia.api.pub.FatalInstallException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Windows jobs of JOBS.md parts 4 and 5 on Linux, and KeyStoreChecker. */
class WindowsActionsOnLinuxTest {
	@TempDir
	Path tmp;

	@Test
	void windowsActionsOnLinux() throws Exception {
		Host host = new Host().run("BDS-ACTION=removewindowsregistrykey", "ARG1=HKLM\\Software\\X");
		host.run("BDS-ACTION=haspendingfilerenameoperations", "OUT1=PENDING");
		assertEquals("false", host.get("PENDING"));
		// PENDING is reset first so the second query must write "false" itself and cannot pass on
		// the earlier value.
		host.vars.put("PENDING", "unset");
		host.run("BDS-ACTION=haspendingfilerenameoperationsforus", "ARG1=" + tmp);
		assertEquals("false", host.get("PENDING"));
		host.run("BDS-ACTION=removependingfilerenameoperations", "ARG1=" + tmp);
		host.run("BDS-ACTION=removependingfilerenameoperationsforced");
		// The password policy check calls Windows' "net user", which Linux lacks.
		assertThrows(FatalInstallException.class, () -> host.run("BDS-ACTION=checkwindowspassword",
				"ARG1=secret", "ARG2=" + tmp.resolve("check.vbs"), "OUT1=PW", "OUT2=PWMSG"));
		// After the failure, PW is expected to hold an empty string.
		assertEquals("", host.get("PW"));

		// On Linux the default scan sources directory is /home/ plus one of the code's path words.
		Field f = Misc.class.getDeclaredField("_requiredPathMembers");
		f.setAccessible(true);
		List<File> created = new ArrayList<File>();
		for (String word : (String[]) f.get(null)) {
			// Only directories missing before the run are recorded, so the cleanup never touches
			// one that already existed.
			if (!new File("/home", word).exists()) {
				created.add(new File("/home", word));
			}
		}
		try {
			host.run("BDS-ACTION=createdefaultscansourcesdirectory");
			int found = 0;
			for (String word : (String[]) f.get(null)) {
				found += new File("/home", word).isDirectory() ? 1 : 0;
			}
			// At least one of the candidate directories must exist after the action.
			assertTrue(found > 0);
		} finally {
			for (File dir : created) {
				// File.delete removes only an empty directory, so any files inside it are left in
				// place.
				dir.delete();
			}
		}

		Path store = tmp.resolve("store.p12");
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		// Loading with a null stream creates an empty store.
		keyStore.load(null, null);
		keyStore.setEntry("k", new KeyStore.SecretKeyEntry(new SecretKeySpec(new byte[16], "AES")),
				new KeyStore.PasswordProtection("right".toCharArray()));
		try (OutputStream out = new FileOutputStream(store.toFile())) {
			keyStore.store(out, "right".toCharArray());
		}
		// With the correct password the checker returns 1 for this store holding a single entry.
		assertEquals(1, KeyStoreChecker.checkKeyStore(store.toString(), "right"));
		// A wrong password makes loading the PKCS12 store fail with IOException, which the checker
		// lets through.
		assertThrows(IOException.class, () -> KeyStoreChecker.checkKeyStore(store.toString(), "wrong"));
	}
}
