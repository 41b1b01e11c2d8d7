/*
 * Holds one parsed configuration line: its original text, its kind flags, the name, value and unit
 * read from it, and a pending new value and unit. The current value and unit are the new ones once
 * isUpdated is set and the parsed ones before; update, updateIfBigger and the save step all go
 * through that rule. The flags and parsed fields are filled in by the parser after construction.
 */
package com.garnorio.installation;

public class PostgreSQLConfigItem implements PostgreSQLUOM
{
	/**
	 * Set by the parser; the save step reads isComment and isUpdated to decide whether to comment
	 * out the old line and whether to append a new one.
	 */
	public boolean isComment = false;
	public boolean isBlank = false;
	public boolean isUpdated = false;
	
	private String configStr; // configStr holds the original line in the config file as-is.
	
	private String name;      // name of the config file name = value.
	
	private String value;     // value of the config file name = value not including units and excluding comments.
	
    private ConfigFileUnit unit; 
	
	public PostgreSQLConfigItem(String configStr)
	{
		this.configStr = configStr;
		// Starting both units at NONE lets toString and the update message call textValue without
		// null checks.
		this.unit = ConfigFileUnit.NONE;
		this.newValueUnit = ConfigFileUnit.NONE;
	}

	public String getConfigStr() {
		return configStr;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setUnit(ConfigFileUnit unit) {
		this.unit = unit;
	}

	public ConfigFileUnit getUnit() {
		return unit;
	}
	
    public void updateToValuesFrom(PostgreSQLConfigItem item) {
    	update(item.getCurrentValue(), item.getCurrentUnit());
    }

	public void update(String value, ConfigFileUnit valueUnit) {
		String currentValue = getCurrentValue();
		ConfigFileUnit currentUnit = getCurrentUnit();
		
		// Compares against the current value, so setting the value an item already has leaves
		// isUpdated unchanged and adds no line on save.
		if (!currentValue.equals(value) || currentUnit != valueUnit) {
			System.out.println("Setting value for parameter " + name + " from " + currentValue + currentUnit.textValue() + " to value " + value + valueUnit.textValue());
			setNewValue(value);
			setNewValueUnit(valueUnit);
			isUpdated = true;
		}
	}

	private String newValue; // newValue specifies the value that should replace the original value in the config file.
	private ConfigFileUnit newValueUnit;
	
	private void setNewValue(String newValue) {
		this.newValue = newValue;
	}

	public String getNewValue() {
		return newValue;
	}
	
	private void setNewValueUnit(ConfigFileUnit newValueUnit) {
		this.newValueUnit = newValueUnit;
	}

	public ConfigFileUnit getNewValueUnit() {
		return newValueUnit;
	}

	@Override
	public String toString()
	{
		if (isBlank)
		{
			return "Blank Line";
		}
		else if (isComment)
		{
			if (name != null && !name.isEmpty())
			{
				return "Comment Line: name = " + name + ", value = " + value + ", unit = " + unit.textValue();
			}
			else
			{
				return "Comment Line";
			}
		}
		else
		{
			return "name = " + name + ", value = " + value + ", unit = " + unit.textValue();
		}
	}
	
    /**
     * Converts the current value text from the parsed unit into toUnit via the unit's
     * convertToUnit; a null result makes updateIfBigger skip the comparison.
     */
    public Integer getConfigValue(ConfigFileUnit toUnit)
    {
    	Integer convertedValue = unit.convertToUnit(getCurrentValue(), toUnit);
    	return convertedValue;
    }

	public String getCurrentValue() {
		String currentValue = value;
		if (isUpdated) {
			currentValue = newValue;
		}
		
		return currentValue;
	}

	public ConfigFileUnit getCurrentUnit() {
		ConfigFileUnit currentUnit = unit;
		if (isUpdated) {
			currentUnit = newValueUnit;
		}
		
		return currentUnit;
	}
	
    /**
     * Takes the other item's value only when it is larger once converted to this item's current
     * unit, e.g. a converted 8192 against a current 5000 updates this item; an unchanged
     * commented-out item on this side simply takes the other value.
     */
    public void updateIfBigger(final PostgreSQLConfigItem item)
    {
    	if (item.isComment && !item.isUpdated)
    	{
    		return; // Nothing to compare, so bail out.
    	}
    	
    	if (isComment && !isUpdated)
    	{
    		updateToValuesFrom(item);
    	}
    	else
    	{
    		String newValueString = getCurrentValue();          
    		ConfigFileUnit newUOM = getCurrentUnit();       
    		// The current value must be an integer string here, since parseInt throws on text such
    		// as "0.9".
    		Integer newValue = Integer.parseInt(newValueString);
    		Integer itemValue = item.getConfigValue(newUOM);

    		if (itemValue != null && itemValue > newValue)
    		{
    			updateToValuesFrom(item);
    		}
    	}
    }
}
