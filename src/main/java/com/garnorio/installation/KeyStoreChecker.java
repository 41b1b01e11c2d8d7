package com.garnorio.installation;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;

public class KeyStoreChecker {

	/**
	 * @param keyStorePath
	 * @param password
	 * @return The number of entries in the key store if the password is correctly provided.
	 * @throws IOException if the key store can not be accessed with the password.
	 */
	public static int checkKeyStore(String keyStorePath, String password) throws IOException {
		FileInputStream fis = null;

		int numberOfEntries = 0;
		try {

			fis = new FileInputStream(keyStorePath);

			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(fis, password.toCharArray());
			numberOfEntries = keyStore.size();
		} catch (Throwable e) {
			throw new IOException("Could not access keystore with the provided password!");
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ex) {
					// ignore
				}
			}
		}

		return numberOfEntries;
	}
}
