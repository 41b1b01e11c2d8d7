/*
 * Raises the Linux kernel.shmmax limit so that it covers the shared memory PostgreSQL needs for a
 * granted memory size. adjustConfiguration computes a required size and takes the larger of that
 * and any persistent value in /etc/sysctl.conf. It writes the result to /proc only if the running
 * kernel value is lower, then adds or updates the sysctl.conf entry so the value survives a
 * reboot. Nothing is done on Windows.
 */
package com.garnorio.installation;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PostgreSQLServiceConfiguration {
  private final static String PROC_SYS_KERNEL_SHMMAX = "/proc/sys/kernel/shmmax";
  /**
   * Bytes of shared memory required per 4096 MB granted; the requirement scales linearly with the
   * granted size.
   */
  private final static long SHMEM_MAX_4GB_IN_BYTES = 431000000;
  /**
   * Fixed number of bytes added on top of the scaled amount.
   */
  private final static long SHMEM_MAX_OFFSET_IN_BYTES = 50000000;
  private final static String SHARED_MEM_MAX_NAME = "kernel.shmmax";

  private final static String SYSCTL_CONF = "/etc/sysctl.conf";

  private int _grantedMemoryMB;
  private long _shmemMaxOffset = SHMEM_MAX_OFFSET_IN_BYTES;
  private long _shmemMax4GB = SHMEM_MAX_4GB_IN_BYTES;

  public static void main(String[] args) {
    if (args.length == 0) {
      // Reads the setting from a test file
      String service = "mytest";
      int grantedMemory = 8000;
      PostgreSQLServiceConfiguration config = new PostgreSQLServiceConfiguration(service, grantedMemory);
      try {
        BigInteger val = config.getConfiguredMaxSharedMemory("/Users/testuser/tmp/myconf.txt");
        System.out.println("Found: " + val);

      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  public PostgreSQLServiceConfiguration(String pgService, int grantedMemoryMB) {
    // Values of 1024 or below are raised to 1024 MB, so the computed requirement never falls below
    // the figure for 1024 MB.
    if (grantedMemoryMB > 1024) {
      _grantedMemoryMB = grantedMemoryMB;
    } else {
      System.out.println("Granted memory for PostgreSQL " + grantedMemoryMB + " less than minimum.");
      System.out.println("Using minimum setting 1024 as base for adjustments.");
      _grantedMemoryMB = 1024;
    }
  }

  public void setShmemMaxOffsetBytes(int bytes) {
    _shmemMaxOffset = bytes;
  }

  public void setShmemMax4GBBytes(int bytes) {
    _shmemMax4GB = bytes;
  }

  public void adjustConfiguration() throws IOException {
    if (Misc.isWindows()) {
      // No need to configure anything here for Windows
      return;
    }

    // Retrieve currently active settings
    boolean pokeToKernel = true;
    BigInteger requiredSharedMemory = getRequiredSharedMemory();
    BigInteger configuredSharedMemory = getConfiguredMaxSharedMemory(SYSCTL_CONF);
    BigInteger currentSharedMemory = getKernelMaxSharedMemory();
    // A larger persistent value wins, so a higher setting already in sysctl.conf is never lowered.
    if (configuredSharedMemory != null && configuredSharedMemory.compareTo(requiredSharedMemory) > 0) {
      requiredSharedMemory = configuredSharedMemory;
    }
    // If the kernel already allows at least this much, its live value is kept and /proc is not
    // written. That live value is then also the one compared against, and written to, sysctl.conf
    // below.
    if (currentSharedMemory.compareTo(requiredSharedMemory) >= 0) {
      requiredSharedMemory = currentSharedMemory;
      pokeToKernel = false;
    }
    if (pokeToKernel) {
      System.out.println("Writing value " + requiredSharedMemory + " into " + PROC_SYS_KERNEL_SHMMAX);
      Misc.writeStringToFile(new File(PROC_SYS_KERNEL_SHMMAX), String.valueOf(requiredSharedMemory));
    }

    String sysctlEntry = SHARED_MEM_MAX_NAME + "=" + requiredSharedMemory;
    // With no entry, a line kernel.shmmax=N is appended. With an entry lower than N, that line is
    // rewritten. An equal or higher entry is left unchanged.
    if (configuredSharedMemory == null) {
      System.out.println("Appending '" + sysctlEntry + "' to " + SYSCTL_CONF);
      Misc.appendStringToFile(new File(SYSCTL_CONF), sysctlEntry);
    } else if (requiredSharedMemory.compareTo(configuredSharedMemory) > 0) {
      System.out.println("Updating settings in " + SYSCTL_CONF + " ...");
      SimpleSingleFileStreamEditor sed = new SimpleSingleFileStreamEditor(SYSCTL_CONF, false);
      // Matches a line such as "  kernel.shmmax = 1234 # note" and replaces the whole line,
      // including any trailing text.
      String regex = "^[\\t ]*" + SHARED_MEM_MAX_NAME + "[\\t ]*=[ \\t]*[0-9]*.*";
      sed.replaceFirst(regex, sysctlEntry);
    } else if ( !pokeToKernel) {
      System.out.println("All shared memory settings were already configured appropriately.");
    }
  }

  private BigInteger getRequiredSharedMemory() {
    // With the defaults and 8000 MB granted: 431000000/4096 = 105224.609375, times 8000 plus
    // 50000000, gives about 891.8 million bytes. The product is computed in float, so the result
    // is approximate to float precision.
    long requiredSharedMemory = (long) (_grantedMemoryMB * (_shmemMax4GB / 4096.0f) + _shmemMaxOffset);
    return BigInteger.valueOf(requiredSharedMemory);
  }

  private BigInteger getKernelMaxSharedMemory() throws IOException {
    System.out.println("Retrieving current max shared memory setting from " + PROC_SYS_KERNEL_SHMMAX);
    // BigInteger can hold values above Long.MAX_VALUE, which the kernel's unsigned shmmax can
    // reach.
    String appliedSharedMemory = Misc.readLinuxProcFileAsString(new File(PROC_SYS_KERNEL_SHMMAX)).trim();
    System.out.println("Current max shared memory is " + appliedSharedMemory);
    return new BigInteger(appliedSharedMemory);
  }

  private BigInteger getConfiguredMaxSharedMemory(String fileName) throws IOException {
    System.out.println("Checking " + fileName + " for persistent max shared memory setting...");
    String fileContent = Misc.readFileAsString(new File(fileName));
    BigInteger value = null;
    // Group 1 takes the digits right after '=', and the first matching line wins. Lines that start
    // with '#' never match. A bare "kernel.shmmax=" gives an empty group, which the BigInteger
    // constructor rejects.
    String regex = "^[\\t ]*" + SHARED_MEM_MAX_NAME + "[\\t ]*=[ \\t]*([0-9]*).*";
    Pattern pattern = Pattern.compile(regex);
    String[] lines = fileContent.split("\\n");
    for (String line : lines) {
      Matcher m = pattern.matcher(line);
      if (m.matches()) {
        String matchedValue = m.group(1);
        System.out.println("Detected configured setting for " + SHARED_MEM_MAX_NAME + " as " + matchedValue);
        value = new BigInteger(matchedValue);
        break;
      }
    }
    if (value == null) {
      System.out.println(SHARED_MEM_MAX_NAME + " is not yet configured in " + SYSCTL_CONF);
    }
    return value;
  }
}
