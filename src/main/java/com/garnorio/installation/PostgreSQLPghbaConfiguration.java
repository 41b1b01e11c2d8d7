/*
 * Edits the PostgreSQL client-authentication file inside a given data directory, on Windows only.
 * It comments out each line beginning with "local" and, when the host has IPv6, uncomments the
 * host entry for ::1/128. The patterns and their replacements are built as index-paired arrays and
 * handed to one stream-editor call.
 */
package com.garnorio.installation;

import java.io.File;
import java.io.IOException;

public class PostgreSQLPghbaConfiguration {
  final private static String PG_HBA_FILE = "pg_hba.conf";
  private String _fileName;

  public static void main(String[] args) {
    String text = "#host    all         all         ::1/128               md5";
    String regex = "^#([\\t ]*host.*::1/128.*)";
    String replacement = "$1";
    // Shows the IPv6 rule at work: the leading # lies outside group 1, so "#host ... md5" prints
    // as "host ... md5".
    String result = text.replaceFirst(regex, replacement);
    System.out.println(result);
  }

  public PostgreSQLPghbaConfiguration(String pgDataDir) {
    _fileName = pgDataDir + File.separator + PG_HBA_FILE;
  }

  public void adjustConfiguration() throws IOException {
    if (Misc.isWindows()) {
      SimpleSingleFileStreamEditor sed = new SimpleSingleFileStreamEditor(_fileName, false);
      String[] regex = null;
      String[] replacement = null;
      if (Misc.hasIPv6()) {
        System.out.println("Adjusting IPv6 settings in " + _fileName + " ...");
        sed = new SimpleSingleFileStreamEditor(_fileName, false);
        // Slot 1 holds the IPv6 rule. Slot 0 is filled below in both branches, so this branch
        // needs one extra slot.
        regex = new String[2];
        regex[1] = "^#([\\t ]*host.*::1/128.*)";
        replacement = new String[2];
        replacement[1] = "$1";
      } else {
        regex = new String[1];
        replacement = new String[1];
      }
      System.out.println("Ensuring local definitions are removed from pg_hba.conf");
      // Comment out every line that starts with "local".
      regex[0] = "^(local.*)";
      replacement[0] = "# $1";
      sed.replaceFirst(regex, replacement);
    } else {
      System.out.println("No need to adjust pg_hba.conf");
    }
  }
}
