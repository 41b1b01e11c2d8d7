/*
 * Loads a "name = value" configuration file into an ordered list of items, one per line, lets
 * callers change values by name, and writes the list back out. The constructor reads and parses
 * the whole file at once, so every lookup and update works on that in-memory list. Nothing reaches
 * disk until saveConfigFile runs. A changed setting keeps its old line, commented out unless it
 * already was a comment, followed by a new line with the new value, so the rest of the file is
 * reproduced line for line.
 */
package com.garnorio.installation;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class PostgreSQLConfig implements PostgreSQLUOM
{	
	/**
	 * Read once by the constructor; saving can target any other path.
	 */
	private String postgreSQLFilename;
	/**
	 * Both markers are used for parsing and for writing, so changing one changes the output format
	 * as well.
	 */
	private String comment = "#";
	private String equals = "=";
	/**
	 * Holds one item per input line, blank and comment lines included, in file order;
	 * saveConfigFile relies on this order to rebuild the file.
	 */
	private List<PostgreSQLConfigItem> itemList;
	
	public PostgreSQLConfig(String filename) throws IOException 
	{
		itemList = new LinkedList<PostgreSQLConfigItem>();
		this.postgreSQLFilename = filename;
		loadConfig();
	}
	
	public void saveConfigFile(String filename) throws IOException    
    {
    	BufferedWriter out = null;
    	try 
    	{
    		out = Misc.openFileForWrite(filename, false);
    		ListIterator<PostgreSQLConfigItem> li = itemList.listIterator();
    		while (li.hasNext())
    		{
    			PostgreSQLConfigItem ci = li.next();
    			String outputItem = ci.getConfigStr();
    			// For an updated active line, e.g. "port = 5432" set to 55432, this writes "#port
    			// = 5432" and then "port = 55432"; an updated line that was already a comment is
    			// written unchanged before the new entry.
    			if (ci.isUpdated && !ci.isComment)
    			{
    				outputItem = comment + ci.getConfigStr(); // Comment-out old item.
    			}
    			out.write(outputItem);
    			out.newLine();
    			if (ci.isUpdated)
    			{
    				// The new entry is rebuilt from the name, the value and the unit's text, so
    				// the old line's trailing comment and spacing are not carried over.
    				String newEntry = ci.getName() + " " + equals + " " + ci.getNewValue() + ci.getNewValueUnit().textValue();
    				out.write(newEntry);
    				out.newLine();
    			}
    		}
    	} 
    	catch (IOException e)
    	{
    		System.out.println("Could not open new config file " + filename + "\n" + e.getMessage());
    		// The message is printed and the exception rethrown, so callers still see the failure;
    		// the finally block closes the writer either way.
    		throw e;
    	}
    	finally
    	{
    		if (out != null)
    			out.close();
    	} 	
    }

	// Return the first uncommented item named configName. If all items named configName are commented, return the last commented item.
	public PostgreSQLConfigItem getConfigItem(String configName)
	{
		PostgreSQLConfigItem item = null;
		PostgreSQLConfigItem commentItem = null;
		ListIterator<PostgreSQLConfigItem> li = itemList.listIterator();
		while (li.hasNext())
		{
			PostgreSQLConfigItem ci = li.next();
			String name = ci.getName();
			// Items from blank, indented-comment or skipped lines have a null name and never
			// match.
			if (name != null && name.equals(configName))
			{
				if (!ci.isComment)
				{
					item = ci;
					break;
				}
				else
				{
					commentItem = ci;
				}
			}
		}
		return (item != null) ? item : commentItem;
	}
	
	public void updateConfigValue(String configName, float newValue) throws IOException
	{
		updateConfigValue(configName, Float.toString(newValue), ConfigFileUnit.NONE);
	}
	
	public void updateConfigValue(String configName, int newValue) throws IOException
	{
		updateConfigValue(configName, Integer.toString(newValue), ConfigFileUnit.NONE);
	}
	
	public void updateConfigValue(String configName, String newValue) throws IOException
	{
		updateConfigValue(configName, newValue, ConfigFileUnit.NONE);
	}
	
	public void updateConfigValue(String configName, float newValue, ConfigFileUnit unit) throws IOException
	{
		updateConfigValue(configName, Float.toString(newValue), unit);
	}
	
	public void updateConfigValue(String configName, int newValue, ConfigFileUnit unit) throws IOException
	{
		updateConfigValue(configName, Integer.toString(newValue), unit);
	}
	
	/**
	 * All public overloads funnel here after turning numbers into text, e.g. Float.toString(0.25f)
	 * gives "0.25" and Integer.toString(22) gives "22".
	 */
	private void updateConfigValue(String configName, String newValue, ConfigFileUnit newValueUnit) throws IOException
	{
		PostgreSQLConfigItem ci = getConfigItem(configName);
		// Because getConfigItem falls back to a commented line, a setting that appears only
		// commented out can still be updated; a name absent from the file throws.
		if (ci == null)
		{
			throw new IOException("Item " + configName + " does not exist.");
		}
		// Only marks the item in memory; the file changes when saveConfigFile runs.
		ci.update(newValue, newValueUnit);
	}
	
	/**
	 * Finds a unit suffix after a leading run of digits: for "128MB" the loop stops at index 3 and
	 * passes "MB" on. A value that does not start with a digit, or is digits only like "5432",
	 * yields NONE.
	 */
	private ConfigFileUnit extractUnit(String valueStr) 
	{
		String unitsStr = null;
		ConfigFileUnit unit = ConfigFileUnit.NONE;
		
		if (valueStr != null && valueStr.length() > 0)
		{
			// Move past the digits.
			if (Character.isDigit(valueStr.charAt(0)))
			{
				for (int i = 1; i < valueStr.length(); i++)
				{
					if (!Character.isDigit(valueStr.charAt(i)))
					{
						unitsStr = valueStr.substring(i);
						break;
					}
				}
			}
			
			if (unitsStr != null && unitsStr.length() > 0)
			{
				unit = ConfigFileUnit.convertStrToUOM(unitsStr);
			}
		}
		
		return unit;
	}
	
	private void loadConfig() throws IOException    
    {
    	BufferedReader in = null;        
        try 
        {
        	in = Misc.openFileForRead(postgreSQLFilename);
        	String line;
            while ((line = in.readLine()) != null)
            {
            	// Every line, blank ones included, becomes an item so that saving reproduces the
            	// file.
            	PostgreSQLConfigItem item = processConfigData(line);
            	itemList.add(item);
            }
        }
        catch (IOException e) 
        {
        	System.err.println("Unable to read file " + postgreSQLFilename + " " + e.getMessage());
        	throw e;
        }
        finally 
        {
            if (in != null) 
            {
            	try
            	{
            		// A failure while closing is ignored so it does not replace an exception
            		// already thrown by the read.
            		in.close();
            	}
            	catch (IOException eatIt)
            	{}
            }
        }
    }
	
	/**
	 * Builds one item per raw line; the item keeps the untrimmed text so it can be written back
	 * exactly. Only lines containing '=' that pass the name checks get a name, value and unit.
	 */
	private PostgreSQLConfigItem processConfigData(String origConfigLine)
	{
		String configLine = origConfigLine.trim();
		PostgreSQLConfigItem item = new PostgreSQLConfigItem(origConfigLine); 
		
		if (configLine.isEmpty())
		{
			item.isBlank = true;
		}
		else if (configLine.startsWith(comment))
		{
			item.isComment = true;
		}
		
		boolean ignoreLine = false;
		
		// Ignore comment lines that don't start with the comment character.  For example, "     # foo = bar  # Comment"
	    if (item.isComment && !origConfigLine.startsWith(comment))
	    {
	        ignoreLine = true;
	    }			
		
		if (!ignoreLine)
		{
	        if (configLine.contains(equals))
	        {
        		if (item.isComment)
        		{
        			// Drops the leading '#', so a commented default such as "#work_mem = 1MB"
        			// parses to the name work_mem just like an active line.
        			configLine = configLine.substring(1);
        		}

        		// Process a param. entry.
        		int idx = configLine.indexOf(equals);
        		String name = configLine.substring(0, idx).trim();
	            if (name.contains("\"")   || // Skip entries with quotes.
	               	name.contains("%")    || // Skip entries in a wildcard format, e.g., '%h.%u'
	               	name.contains(" ")    || // Skip entries whose name part contains spaces.
	               	name.contains("\t")   || // Same as above, but with tabs
	                name.matches("name|kB|MB|GB|ms|s|min|h|d") // Skip entries without names or others that are invalidly formatted. E.g., "# name = value <optional comment>"
	               )
	            {
	               	// Returns with no name set, so lookups never find this line, though it is
	               	// still written back unchanged on save.
	               	return item;
	           	}
        		
        		// Steps past the first '=', so the value is everything after it.
        		idx++;
        		
        		String valueLine = configLine.substring(idx).trim();
        		int valueLineLen = valueLine.length();
        		// Stops at the first '#', leaving idx at the comment start or at the end; "5432
        		// # restart needed" gives the value "5432".
        		for (idx = 0; idx < valueLineLen; idx++)
        		{
        			char c = valueLine.charAt(idx);
        			if (c == '#')
        			{
        				break;
        			}
        		}
        		String value = valueLine.substring(0, idx).trim();
        		
        		ConfigFileUnit unit = extractUnit(value);
        		if (unit != ConfigFileUnit.NONE)
        		{
        			// Strips the unit's text from the value so that the number and the unit are
        			// stored apart.
        			value = value.replace(unit.textValue(), "");
        		}

        		item.setName(name);
        		item.setValue(value);
        		item.setUnit(unit);
	        }
		}
		
		return item;
	}
	
    /**
     * Manual exercise: reads /tmp/postgresql.conf, applies a set of updates, checks that an
     * unknown name throws, and writes the result to a ".new" file so the input itself is left
     * unchanged.
     */
    public static void main(String[] args)
    {
    	String filename = "/tmp/postgresql.conf";
    	try
		{
    		PostgreSQLConfig config = new PostgreSQLConfig(filename);
    		
    		config.updateConfigValue("port", 22);         // Set to 22 port.
    		config.updateConfigValue("constraint_exclusion", "off");   // Set to off.
    		config.updateConfigValue("log_rotation_age", "2", ConfigFileUnit.DAYS); // 2 days.
    		config.updateConfigValue("vacuum_cost_delay", 1, ConfigFileUnit.MILLISECONDS);   // 1 millisecond.
    		config.updateConfigValue("autovacuum_vacuum_scale_factor", 0.25f, ConfigFileUnit.MINUTES);
    		config.updateConfigValue("bgwriter_lru_multiplier", 3.0f);
    		config.updateConfigValue("checkpoint_completion_target", "0.6"); // No units.
    		config.updateConfigValue("regex_flavor", "extended");            // Set with a simple string value. 

    		config.updateConfigValue("effective_cache_size", 2097152, ConfigFileUnit.MEGABYTES);   
    		config.updateConfigValue("maintenance_work_mem", 262144, ConfigFileUnit.KILOBYTES);  
    		config.updateConfigValue("work_mem", 131077, ConfigFileUnit.KILOBYTES);               
    		config.updateConfigValue("temp_buffers", 5000, ConfigFileUnit.KILOBYTES);                  
    		config.updateConfigValue("shared_buffers", 200000, ConfigFileUnit.KILOBYTES);   
    		// A second update of port replaces the value set above, since update compares against
    		// the pending new value.
    		config.updateConfigValue("port", 55432);
    		
    		boolean gotException = false;
    		try
    		{
    			config.updateConfigValue("bogus_entry", "abc123");  // Bogus entry
    		}
    		catch (IOException ex)
    		{
    			System.out.println("Got expected exception for bogus_entry");
    			gotException = true;
    		}
    		
    		if (!gotException)
    		{
    			throw new IOException("Didn't get expected exception for bogus_entry!");
    		}
    		
    		config.saveConfigFile(filename + ".new");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	          
    }
}
