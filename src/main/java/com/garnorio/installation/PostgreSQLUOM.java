package com.garnorio.installation;

public interface PostgreSQLUOM {
  /**
   * Category 0 is unitless, 1 is time with base milliseconds, and 2 is size with base kilobytes.
   * Conversion works only within one category.
   */
  enum ConfigFileUnit { // define Units of Measurement for the PostgresQL config file
    NONE(0, ""),
    DAYS(1, "d"),
    HOURS(1, "h"),
    MINUTES(1, "min"),
    SECONDS(1, "s"),
    MILLISECONDS(1, "ms"),
    KILOBYTES(2, "kB"),
    MEGABYTES(2, "MB"),
    GIGABYTES(2, "GB");

    private final String textValue;
    private int category;

    private ConfigFileUnit(int category, String textValue) {
      this.textValue = textValue;
      this.category = category;
    }

    public String textValue() {
      return textValue;
    }

    // Converts a String from the PostgresQL config file into a predefined integer value.
    public Integer convertToUnit(String value, ConfigFileUnit toUnit) { // convert between units
      // Plain int arithmetic. Division truncates, so 1500 ms to seconds gives 1. Large values
      // overflow silently: 25 days in milliseconds exceeds the int range. Text such as "128MB"
      // rethrows NumberFormatException. Null is returned across categories or for NONE.
      Integer baseVal = 0;
      Integer intVal = 0;
      Integer convertedVal = 0;
      try {
        intVal = Integer.valueOf(value);
      } catch (NumberFormatException e) {
        System.err.println("Cannot convert [" + value + "] to integer");
        throw e;
      }

      if (this == toUnit) {
        return intVal; // same unit, no conversion needed
      }
      if (category != toUnit.category) {
        System.err.println("Cannot convert unit from [" + textValue + " to [" + toUnit.textValue() + "]");
        return null; // cannot convert between different measuring categories. Must convert between units of the same
        // measuring category.
      }

      switch (this) { // convert to base value
      case KILOBYTES:
        baseVal = intVal;
        break;
      case MEGABYTES:
        baseVal = 1024 * intVal;
        break;
      case GIGABYTES:
        baseVal = 1024 * 1024 * intVal;
        break;
      case MILLISECONDS:
        baseVal = intVal;
        break;
      case SECONDS:
        baseVal = intVal * 1000;
        break;
      case MINUTES:
        baseVal = intVal * 60 * 1000;
        break;
      case HOURS:
        baseVal = intVal * 60 * 60 * 1000;
        break;
      case DAYS:
        baseVal = intVal * 24 * 60 * 60 * 1000;
        break;
      default:
        System.err.println("Unit [" + this + "] is not convertible!");
        return null;
      }
      switch (toUnit) { // convert from base value to toUnit
      case KILOBYTES:
        convertedVal = baseVal;
        break;
      case MEGABYTES:
        convertedVal = baseVal / 1024;
        break;
      case GIGABYTES:
        convertedVal = baseVal / (1024 * 1024);
        break;
      case MILLISECONDS:
        convertedVal = baseVal;
        break;
      case SECONDS:
        convertedVal = baseVal / 1000;
        break;
      case MINUTES:
        convertedVal = baseVal / (60 * 1000);
        break;
      case HOURS:
        convertedVal = baseVal / (60 * 60 * 1000);
        break;
      case DAYS:
        convertedVal = baseVal / (24 * 60 * 60 * 1000);
        break;
      default:
        System.err.println("Unit [" + toUnit + "] cannot be converted to!");
        return null;
      }
      return convertedVal;
    }

    // Returns a ConfigFileUnit defined by a string-representation of its name
    public static ConfigFileUnit convertStrToUOM(String unitStr) {
      // Matching is case-sensitive, so "mb" is unknown. Unknown strings, and the empty string,
      // yield NONE.
      for (ConfigFileUnit unit : ConfigFileUnit.values()) {
        if (unit.textValue().equals(unitStr)) {
          return unit;
        }
      }
      // unknown unit string
      return ConfigFileUnit.NONE;
    }
  }

}
