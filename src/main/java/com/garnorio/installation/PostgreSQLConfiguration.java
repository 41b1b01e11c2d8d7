/*
 * Tunes the postgresql.conf of a PostgreSQL data directory for the memory granted to the server
 * and optionally sets its port. Built-in memory settings sized for 4GB are scaled by the granted
 * memory, capped on Windows, and written in kilobytes through PostgreSQLConfig. When a backed-up
 * configuration is found through the PROP_CUST_DUMP_DIR variable, some of its settings are merged
 * back, either when they are larger or, for listen_addresses, whenever they differ. The original
 * file is copied aside first and compared with the result after saving.
 */
package com.garnorio.installation;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PostgreSQLConfiguration implements PostgreSQLUOM
{
	private static final String POSTGRESQL_CONF = "postgresql.conf";
    
    private static final String EFFECTIVE_CACHE_SIZE = "effective_cache_size";
    private static final String MAINTENANCE_WORK_MEM = "maintenance_work_mem";
    private static final String WORK_MEM = "work_mem";
    private static final String TEMP_BUFFERS = "temp_buffers";
    private static final String SHARED_BUFFERS = "shared_buffers";
    private static final String PG_PORT_NAME = "port";
    
    // Defaults for a machine with 4GB of memory.
    private static final int EFFECTIVE_CACHE_SIZE_4GB = 2097152;
    private static final int MAINTENANCE_WORK_MEM_4GB = 262144;
    private static final int WORK_MEM_4GB = 131077;
    private static final int TEMP_BUFFERS_4GB = 5000;
    private static final int SHARED_BUFFERS_4GB = 200000;
    private static final int PG_PORT = 55432;

    private static final String POSTGRESQL_CONF_BACKUP = "postgresql.conf.backup"; 
    
    private static final Integer SHARED_BUFFERS_WIN_LIMIT = 262144;
    private static final Integer TEMP_BUFFERS_WIN_LIMIT = 8192;                    
    private static final Integer WORK_MEM_WIN_LIMIT = 262144;                    
    private static final Integer MAINTENANCE_WORK_MEM_WIN_LIMIT = 262144;

    /**
     * Maps parameter names to their 4GB values; every entry except port is scaled and written in
     * kilobytes. It is static and replaceable through setDefaults4GB, so a change affects every
     * instance.
     */
    private static Map<String, Integer> _defaults = new Hashtable<String, Integer>();
    
    /**
     * Filled only on Windows; elsewhere it stays empty and no cap applies.
     */
    private static Map<String, Integer> _limits;
    
    /**
     * Parameters whose backed-up value is kept only when it is larger than the newly computed one.
     */
    private static Set<String> _allowedOverridesIfBigger;
    /**
     * Parameters whose backed-up value replaces the new one whenever it differs.
     */
    private static Set<String> _allowedOverridesIfDifferent;

    static  {
        _defaults.put(SHARED_BUFFERS, SHARED_BUFFERS_4GB);
        _defaults.put(TEMP_BUFFERS, TEMP_BUFFERS_4GB);
        _defaults.put(WORK_MEM, WORK_MEM_4GB);
        _defaults.put(MAINTENANCE_WORK_MEM, MAINTENANCE_WORK_MEM_4GB);
        _defaults.put(EFFECTIVE_CACHE_SIZE, EFFECTIVE_CACHE_SIZE_4GB);
        _defaults.put(PG_PORT_NAME, PG_PORT);
        
        _limits = new Hashtable<String, Integer>();
        if (Misc.isWindows())
        {
            _limits.put(SHARED_BUFFERS, SHARED_BUFFERS_WIN_LIMIT);
            _limits.put(TEMP_BUFFERS, TEMP_BUFFERS_WIN_LIMIT);
            _limits.put(WORK_MEM, WORK_MEM_WIN_LIMIT);
            _limits.put(MAINTENANCE_WORK_MEM, MAINTENANCE_WORK_MEM_WIN_LIMIT);        
        }
        
        _allowedOverridesIfBigger = new HashSet<String>();
        
        _allowedOverridesIfBigger.add("max_connections");
        _allowedOverridesIfBigger.add(SHARED_BUFFERS);
        _allowedOverridesIfBigger.add(TEMP_BUFFERS);
        _allowedOverridesIfBigger.add(WORK_MEM);
        _allowedOverridesIfBigger.add(MAINTENANCE_WORK_MEM);
        _allowedOverridesIfBigger.add("checkpoint_segments");
        _allowedOverridesIfBigger.add(EFFECTIVE_CACHE_SIZE);
        _allowedOverridesIfBigger.add("max_locks_per_transaction");

        _allowedOverridesIfDifferent = new HashSet<String>();
        _allowedOverridesIfDifferent.add("listen_addresses");
    }
    
    private String _fileName;
    private int _grantedMemoryMB;
    private String _pgServiceUser;
    private String _pgServiceGroup;
    /**
     * -1 means no port was given, and the port line is then left alone.
     */
    private int _pgPort;
    /**
     * Stays null unless a backup file exists, and null skips the merge step.
     */
    private String _backedUpConfigFile;
    
    public static void main(String[] args) throws IOException
    {
        int memory = 0;
         
        // usage exits, so the code below runs only with four or five arguments.
        if (args.length < 4 || args.length > 5)
        {
            usage();
        }
        
        // With four arguments the physical memory is measured; a fifth argument gives it in MB
        // directly.
        if (args.length == 4) 
        {
            Memory m = new Memory();
            try
            {
                memory = m.getPhysicalMemoryMB();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                System.exit(1);
            }
        }
        else 
        {
            memory = Integer.parseInt(args[4]);
        }
        
        String pgDataDir = args[0];
        String pgServiceUser = args[1];
        String pgServiceGroup = args[2];
        String pgPort = args[3];
        
        File f = new File(pgDataDir + File.separator+ POSTGRESQL_CONF);
        // Checking here gives a usage message instead of a read failure later.
        if (!f.exists())
        {
            System.out.println(f.getPath() + " doesn't exist");
            usage();
        }
        
        PostgreSQLConfiguration me = new PostgreSQLConfiguration(pgDataDir, pgServiceUser, pgServiceGroup, memory, pgPort);
        try
        {
            me.adjustConfiguration();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            System.exit(1);
        }
    }
    
    private static void usage()
    {
    	System.out.println(PostgreSQLConfiguration.class.getName() + ": pg-data-dir pg-service-user pg-service-group pg-port [memory-in-MB]");
    	System.exit(1);
    }
    
    public PostgreSQLConfiguration(String pgDataDir, String pgServiceUser, String pgServiceGroup, int grantedMemoryMB, String pgPort) throws IOException
    {
        _fileName = pgDataDir + File.separator + POSTGRESQL_CONF;
        
		// The backup location comes from a resolved variable; with no resolver the merge step is
		// skipped.
		ConfigProperties.VariableResolver resolver = CommandExecutor.getVariableResolver();
        if (resolver != null) {
            String backedUpConfigFileDir = resolver.substituteVariable("PROP_CUST_DUMP_DIR"); 
            File f = new File(backedUpConfigFileDir, POSTGRESQL_CONF_BACKUP);
            if (f.exists()) {
                _backedUpConfigFile = f.getCanonicalPath(); 
            }
        }
        
        _pgServiceUser = pgServiceUser;
        _pgServiceGroup = pgServiceGroup;
        
        // An empty port leaves the file's port untouched; a non-numeric one is printed and
        // rethrown as IOException.
        if (pgPort == null || pgPort.length() == 0)
        {
            _pgPort = -1;
        }
        else
        {
	        try
	        {
	        	_pgPort = Integer.parseInt(pgPort);
	        }
	        catch (Exception ex)
	        {
	        	String message = "Illegal value for pgPort: " + pgPort;
	        	System.out.println(message);
	        	throw new IOException(message);
	        }
        }
        
        // A value equal to the minimum also takes the else path, which keeps it but prints the
        // notice.
        if (grantedMemoryMB > Memory.MIN_GRANTED_MEMORY_MB)
        {
            _grantedMemoryMB = grantedMemoryMB;
        }
        else
        {
            // Use 1024 MB as the minimum base for the adjustments.
            System.out.println("Granted memory for PostgreSQL " + grantedMemoryMB + " less than minimum.");
            System.out.println("Using minimum setting 1024 as base for adjustments.");
            _grantedMemoryMB = Memory.MIN_GRANTED_MEMORY_MB;
        }
    }
    
    public void adjustConfiguration() throws IOException
    {
        System.out.println("Adjusting settings in " + _fileName + " ...");
        
        // The backup copy is taken before any change, and outside Windows its owner is set to the
        // service user and group.
        String copiedFileName = Misc.copyFileAsBackup(this._fileName);
        if (!Misc.isWindows() && copiedFileName != null)
        {
            CommandExecutor ce = new CommandExecutor();
            ce.execute("chown", _pgServiceUser + ":" + _pgServiceGroup, copiedFileName);
        }
          
        PostgreSQLConfig config = new PostgreSQLConfig(_fileName);
        
        // uses _grantedMemory in calculations
        Iterator<Map.Entry<String, Integer>> entryIter = _defaults.entrySet().iterator();
        // Hashtable iteration order is unspecified, but each parameter is updated on its own, so
        // the order does not change the result.
        while (entryIter.hasNext())
        {
            Map.Entry<String, Integer> entry = entryIter.next();
            String parameter = entry.getKey();
            
            int value = 0;
            
            if (parameter.equals(PG_PORT_NAME))
            {
                // The port is not scaled; it is written without a unit and only when one was
                // given.
                if (_pgPort == -1)
                {
                    continue;
                }
                
	            config.updateConfigValue(PG_PORT_NAME, _pgPort);
            }
            else 
            {
                // Example: with granted memory half of Memory.FOUR_GB_IN_MB, shared_buffers
                // becomes 200000 * 0.5 = 100000; the float division keeps the fraction and the int
                // cast drops it afterwards.
                Integer valueFor4GB = entry.getValue();
	                
                // The default settings are for 4GB, so scale the value by the granted memory.
	            value = (int)(valueFor4GB * (_grantedMemoryMB / (float) Memory.FOUR_GB_IN_MB));
	            
				// On Windows, cap the value at the configured limit.
                if (Misc.isWindows())
                {
                	// E.g. with twice the 4GB memory on Windows, shared_buffers would be 400000
                	// and is cut to 262144; parameters without a limit entry are never capped.
                	Integer limit = _limits.get(parameter);
                    if (limit != null && value > limit) 
                    {
                    	System.out.println("Windows: Limiting value for " + parameter + " to " + limit + " instead of " + value + ".");
                        value = limit;
                    }
                }
	            
	            // Throws IOException if the file has no line, active or commented, for the
	            // parameter.
	            config.updateConfigValue(parameter, value, ConfigFileUnit.KILOBYTES);
            }
        }
        
        // If there is a backed up postgresql.conf, then we need to merge some of those settings.
        if (_backedUpConfigFile != null) {
        	System.out.println("Consolidating settings with customer backed up configuration..");
        	
	        PostgreSQLConfig backedUpConfig = new PostgreSQLConfig(_backedUpConfigFile);
	
	        // Merge values from the previous config file with the new settings.
	        for (String parameter : _allowedOverridesIfBigger)
	        {
	            PostgreSQLConfigItem backedUpItem = backedUpConfig.getConfigItem(parameter);
	            // Commented-out backup entries are skipped, so only settings active in the backup
	            // are merged.
	            if (backedUpItem != null && !backedUpItem.isComment)
	            {
	            	PostgreSQLConfigItem newItem = config.getConfigItem(parameter);
	            	if (newItem == null)
	            	{
	            		System.out.println("Warning: Could not find parameter " + parameter + " in configuration file " + _fileName);
	            		continue;
	            	}
	                // Compares against the values already scaled above, so a backed-up
	                // shared_buffers of 300000 kB wins over a scaled 200000, while a smaller
	                // backed-up value is dropped.
	                newItem.updateIfBigger(backedUpItem);
	            }
	        }
	        
	        for (String parameter : _allowedOverridesIfDifferent)
	        {
	            PostgreSQLConfigItem backedUpItem = backedUpConfig.getConfigItem(parameter);
	            if (backedUpItem != null && !backedUpItem.isComment)
	            {
	            	PostgreSQLConfigItem newItem = config.getConfigItem(parameter);
	            	if (newItem == null)
	            	{
	            		System.out.println("Warning: Could not find parameter " + parameter + " in configuration file " + _fileName);
	            		continue;
	            	}
	            	// update records a change only when the value or unit actually differs.
	            	newItem.updateToValuesFrom(backedUpItem);
	            }
	        }        	
        } // _backedUpConfigFile != null
        
        // Overwrites the original file; the backup copy keeps the previous content.
        config.saveConfigFile(_fileName);
        
        TextFileComparer comparer = new TextFileComparer();
        // Compares the backup copy taken at the start with the file just saved.
        comparer.compareFiles(copiedFileName, _fileName);
    }
    
    /**
     * Replaces the static map for all instances; entries other than port are scaled and written in
     * kilobytes by adjustConfiguration.
     */
    public void setDefaults4GB(Map<String, Integer> defaults)
    {
        _defaults = defaults;
    }
    
    public Map<String, Integer> getDefaults4GB()
    {
    	return _defaults;
    }

}
