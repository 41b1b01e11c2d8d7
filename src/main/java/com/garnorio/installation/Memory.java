package com.garnorio.installation;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

/**
 * Helper class for detecting available operating system memory and provide Tomcat memory parameters.
 * <p/>
 * Use this class on the command line to detect main memory of this machine and get Tomcat memory recommendations for this installation.
 */
public class Memory
{
	/**
	 * Fallback fraction of physical memory, used when the caller's factor is not strictly between
	 * 0 and 1. For example, 8192 MB gives 2048 MB before the min/max clamping.
	 */
	private static final float TOMCAT_MX_FACTOR = 0.25f;
	
	private static final String[] MEM_CMD_LINUX = { "free", "-k" };
	private static final String[] MEM_CMD_WIN = { "physmem.exe" };

    protected static final int MIN_GRANTED_MEMORY_MB = 1 * 1024;
    protected static final int FOUR_GB_IN_MB = 4 * 1024;

    /** Minimal amount of memory in MB which is assigned to tomcat.
     */
    protected static final int MIN_TOMCAT_MEMORY_MB = (int) (1.5 * 1024);

    /**
     * Maximum amount of memory in MB which is assigned to tomcat
     */
    protected static final int MAX_TOMCAT_MEMORY_MB = (int) (1.5 * 1024);

    
	private int _exitVal = 0;
	/**
	 * Static, so the detected value is shared by all instances and detection runs once per JVM. A
	 * detected value of 0 makes the next call detect again.
	 */
	private static int _physicalMemoryMB = 0;

	private Map<String, String> _envMap = new Hashtable<>();

	
	public static void main(final String[] args) {
		// args[0] is required even on Linux; it is only stored in the environment map as the
		// physmem.exe directory.
		Memory memory = new Memory(args[0]);
		try {
			memory.getPhysicalMemoryMB();
		} catch (final Throwable e) {
			e.printStackTrace();
		}
	}

	
    /** Default constructor of class */
	public Memory() {
		// don't put anything here
	}

	
	/** Constructor for second argument usable on Windows-based systems
	 * @param envPath the path to the physmem.exe tool
	 */
	public Memory(final String envPath) {
		// Puts envPath ahead of the current Path value in the environment handed to
		// CommandExecutor.
		_envMap.put("Path", envPath + File.pathSeparator + System.getenv("Path"));
		// Full path of the fallback tool, used only when wmic.exe is not found.
		_envMap.put("PHYSMEM_FULL", envPath + File.separator + MEM_CMD_WIN[0]);
	}

	
	/**
	 * Returns the amount of physical (main) memory of the operating system.
	 * 
	 * @return physical main memory in MB
	 * @throws IOException
	 */
	public int getPhysicalMemoryMB() throws IOException {
	    if (_physicalMemoryMB == 0) {
			if (Misc.isWindows()) {
				_physicalMemoryMB = getPhysicalMemoryMBWin();
			} else {
				// assuming Linux
				_physicalMemoryMB = getPhysicalMemoryMBLinux();
			}
		}
        System.out.println("Detected " + _physicalMemoryMB + " MB main memory.");

        return _physicalMemoryMB;
    }

	private int getPhysicalMemoryMBWin() throws IOException {
        if (Misc.commandExists("wmic.exe")) {
            // use the built-in tool if available
            String result = execute("cmd", "/c", "wmic os get totalvisiblememorysize /value < NUL:");
            // result should be:
            // "TotalVisibleMemorySize=16234032<blank><blank>"
            result = result.trim();
            // Trimming first drops the trailing blanks, so only digits reach parseLong. For
            // example, "TotalVisibleMemorySize=16234032" gives 16234032 KB, which is 15853 MB.
            result = result.split("=")[1];

            long memoryKB = Long.parseLong(result);
            int memoryMB = (int) (memoryKB / 1024);
            return memoryMB;
        }
        else {
            // otherwise fall back to physmem.exe, which prints the memory in bytes
            String[] command = new String[] { _envMap.get("PHYSMEM_FULL") };
            String result = execute(command);
            long memoryB = Long.parseLong(result.trim());
            // physmem.exe reports bytes, and integer division truncates: 17179869184 / 1048576 =
            // 16384 MB.
            int memoryMB = (int) (memoryB / (1024*1024));
            return memoryMB;
        }
	}

	
    private String execute(final String... command) throws IOException {
        CommandExecutor ce = new CommandExecutor(_envMap);
        ce.execute(command);
        ce.setProvideResult(true);
        _exitVal = ce.execute(command);
        // A non-zero status becomes an IOException, and stdout is then never read.
        if (_exitVal != 0) {
            throw new IOException("Couldn't successfully execute " + command[0] + ". Exit status was " + _exitVal);
        }
        CommandExecutor.Result result = ce.getResult();
        return result.getStdout();
    }

    private int getPhysicalMemoryMBLinux() throws IOException {
		String allLines = execute(MEM_CMD_LINUX);
		String[] allLinesArray = Misc.toStringArray(allLines, "\n");
		// In `free -k` output the first line is the column header, and the second is the "Mem:"
		// row.
		String secondLine = allLinesArray[1];
		String memString = secondLine.replaceAll("^[a-zA-Z: ]*", ""); // remove "Mem:" header and spaces
		// What remains is the first number, the total column in KB. For example, "Mem:  16303452
		// ..." yields 16303452 KB, which is 15921 MB.
		memString = memString.replaceAll(" .*", ""); // remove all other columns
		long memoryKB = Long.parseLong(memString);
		int memoryMB = (int) (memoryKB / 1024);
		return memoryMB;
	}

	/**
	 * Returns the amount of memory a tomcat process should get, based on available system memory, and min/max constraints
	 * 
	 * @param minimalValueForMXinMB
	 *            minimal value which should be assigned to tomcat
	 * @param maximalValueForMXinMB
	 *            maximal value which should be assigned to tomcat
	 * @param tomcatMxFactor
	 *            Factor to apply to system memory <b>before</b> looking at min/max constraints
	 * @return the amount of memory a tomcat process should get in MB
	 * @throws IOException
	 */
    public int getTomcatMXinMB(final int minimalValueForMXinMB, final int maximalValueForMXinMB, final float tomcatMxFactor) throws IOException {
		int memoryMB = getPhysicalMemoryMB();
		return getTomcatMXinMB(memoryMB, minimalValueForMXinMB, maximalValueForMXinMB, tomcatMxFactor);
	}

	/**
	 * Returns the amount of memory a tomcat process should get, based on available system memory, and min/max constraints
	 * 
	 * @param memoryMB
	 *            available system memory in MB, for overriding system detection
	 * @param minimalValueForMXinMB
	 *            minimal value which should be assigned to tomcat
	 * @param maximalValueForMXinMB
	 *            maximal value which should be assigned to tomcat
	 * @param tomcatMxFactor
	 *            Factor to apply to system memory <b>before</b> looking at min/max constraints
	 * 
	 * @return the amount of memory a tomcat process should get in MB
	 * @throws IOException
	 */
	protected int getTomcatMXinMB(final int memoryMB, final int minimalValueForMXinMB, final int maximalValueForMXinMB, final float tomcatMxFactor) throws IOException {
	    // Factors of 0, 1 or beyond, including negative ones, fall back to TOMCAT_MX_FACTOR.
	    float factor = ((tomcatMxFactor > 0.0f) && (tomcatMxFactor < 1.0f)) ? tomcatMxFactor : TOMCAT_MX_FACTOR;

		// calculate a typical tomcat memory size
	    int tomcatMemoryMB = (int) (memoryMB * factor);

		// apply min/max
		if (tomcatMemoryMB < minimalValueForMXinMB) {
			tomcatMemoryMB = minimalValueForMXinMB;
		} else if (maximalValueForMXinMB >= minimalValueForMXinMB) {
			// only check max if it is a valid value, i.e. above min
			if (tomcatMemoryMB > maximalValueForMXinMB) {
				tomcatMemoryMB = maximalValueForMXinMB;
			}
		}
        System.out.println("Assigning " + tomcatMemoryMB + " MB to tomcat process.");

		return tomcatMemoryMB;
	}
}
