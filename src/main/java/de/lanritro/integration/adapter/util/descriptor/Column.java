/*
 * Holds the attributes of one descriptor column. The constructor is private, so instances come
 * only from build (SAX attributes) or clone. Mandatory and RecordMultiplicator are true only for
 * "YES", and Binary only for "true"; each is compared case-insensitively after trimming. Numeric
 * attributes are parsed leniently: text that fails to parse is ignored. The lengthSet, occursSet
 * and recordMultiplicatedSet flags record whether a value was actually supplied, and clone carries
 * these flags over.
 */
package de.lanritro.integration.adapter.util.descriptor;

import org.xml.sax.Attributes;

/**
 * Column.
 */
public class Column
{

  private String id;

  private String name;

  private String type;

  private ColumnLength length;

  /**
   * These text fields default to an empty string, not null.
   */
  private String prefix = "";

  private String suffix = "";

  private String separator = "";

  private String regex = "";

  private boolean recordMultiplicator;

  /**
   * Meaningful only when recordMultiplicatedSet is true; otherwise it stays 0.
   */
  private int recordMultiplicated;

  private int occurs;

  private boolean recordMultiplicatedSet = false;

  private boolean mandatory = false;

  private String defaultValue;

  private boolean binaryColumn = false;
  
  /**
   * Starts as true. build clears it only when the Length attribute is absent.
   */
  private boolean lengthSet = true;
  
  private boolean occursSet = false;

  public boolean isBinaryColumn()
  {
    return binaryColumn;
  }

  public void setBinary(String value)
  {
    // " TRUE " gives true, while "yes" gives false, unlike the "YES" rule used for Mandatory.
    binaryColumn = value != null && value.trim().equalsIgnoreCase("true");
  }

  public void setBinary(boolean binary)
  {
    binaryColumn = binary;
  }

  /**
   * Only attributes that are present are applied; absent ones keep their field defaults. No
   * attribute sets separator.
   */
  public static Column build(Attributes atts)
  {
    Column col = new Column();
    if (atts.getValue("Id") != null) col.setId(atts.getValue("Id"));
    if (atts.getValue("Name") != null) col.setName(atts.getValue("Name"));
    if (atts.getValue("Type") != null) col.setType(atts.getValue("Type"));
    // A present Length is parsed by ColumnLength. For example, "10.2" gives getLength 10 and
    // getAfterDotLength 2.
    if (atts.getValue("Length") != null)
      col.setLength(atts.getValue("Length"));
    else
      col.setLengthSet(false);
    if (atts.getValue("Prefix") != null) col.setPrefix(atts.getValue("Prefix"));
    if (atts.getValue("Suffix") != null) col.setSuffix(atts.getValue("Suffix"));
    if (atts.getValue("Regex") != null) col.setRegex(atts.getValue("Regex"));
    if (atts.getValue("RecordMultiplicator") != null) col.setRecordMultiplicator(atts
        .getValue("RecordMultiplicator"));
    if (atts.getValue("RecordMultiplicated") != null) col.setRecordMultiplicated(atts
        .getValue("RecordMultiplicated"));
    if (atts.getValue("Mandatory") != null) col.setMandatory(atts.getValue("Mandatory"));
    if (atts.getValue("Default") != null) col.setDefaultValue(atts.getValue("Default"));
    if(atts.getValue("Binary") != null) col.setBinary(atts.getValue("Binary"));
    if(atts.getValue("Occurs") != null) col.setOccurs(atts.getValue("Occurs"));
    return col;
  }

  private Column()
  {
    // do nothing
  }

  public String getId()
  {
    return id;
  }

  public ColumnLength getLength()
  {
    return length;
  }

  public String getName()
  {
    return name;
  }

  public String getType()
  {
    return type;
  }

  public void setId(String id)
  {
    this.id = id;
  }

  public void setLength(String value)
  {
    try
    {
      // ColumnLength throws NumberFormatException for text such as "abc". It is swallowed here,
      // and length keeps its previous value.
      length = new ColumnLength(value);
    }
    catch (NumberFormatException e)
    {
      // do nothing
    }
    // Set even when parsing failed, so an unparsable Length leaves isLengthSet true while
    // getLength may still be null.
    lengthSet = true;
  }

  public void setLength(ColumnLength length)
  {
    this.length = length;
    lengthSet = true;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public void setType(String type)
  {
    this.type = type;
  }

  public String getPrefix()
  {
    return prefix;
  }

  public String getSuffix()
  {
    return suffix;
  }

  public void setPrefix(String prefix)
  {
    this.prefix = prefix;
  }

  public void setSuffix(String suffix)
  {
    this.suffix = suffix;
  }

  public String getSeparator()
  {
    return separator;
  }

  public void setSeparator(String separator)
  {
    this.separator = separator;
  }

  public String getRegex()
  {
    return regex;
  }

  public void setRegex(String regex)
  {
    this.regex = regex;
  }

  public boolean isRecordMultiplicator()
  {
    return recordMultiplicator;
  }

  public void setRecordMultiplicator(String value)
  {
    recordMultiplicator = value != null && value.trim().equalsIgnoreCase("YES");
  }

  public void setRecordMultiplicator(boolean multiplicator)
  {
    recordMultiplicator = multiplicator;
  }

  public int getRecordMultiplicated()
  {
    return recordMultiplicated;
  }

  public void setRecordMultiplicated(String value)
  {
    try
    {
      // "12" stores 12 and sets the flag. "x" leaves both the value and the flag unchanged.
      recordMultiplicated = Integer.parseInt(value);
      recordMultiplicatedSet = true;
    }
    catch (NumberFormatException e)
    {
      // do nothing
    }
  }

  public void setRecordMultiplicated(int multiplicated)
  {
    recordMultiplicated = multiplicated;
    recordMultiplicatedSet = true;
  }

  public boolean isRecordMultiplicatedSet()
  {
    return recordMultiplicatedSet;
  }

  public String getDefaultValue()
  {
    return defaultValue;
  }

  public boolean isMandatory()
  {
    return mandatory;
  }

  public void setDefaultValue(String defaultValue)
  {
    this.defaultValue = defaultValue;
  }

  public void setMandatory(String value)
  {
    mandatory = value != null && value.trim().equalsIgnoreCase("YES");
  }

  public void setMandatory(boolean mandatory)
  {
    this.mandatory = mandatory;
  }
  
  public boolean isLengthSet()
  {
    return lengthSet;
  }
  
  /**
   * Private, so only build and clone can mark a length as absent.
   */
  private void setLengthSet(boolean lengthSet)
  {
    this.lengthSet = lengthSet;
  }
  
  public void setOccurs(String value)
  {
    try
    {
      // Parsed the same way as RecordMultiplicated: a bad number leaves occurs and occursSet
      // untouched.
      occurs = Integer.parseInt(value);
      occursSet = true;
    }
    catch (NumberFormatException e)
    {
      // do nothing
    }
  }
  
  public void setOccurs(int occurs)
  {
    this.occurs = occurs;
    occursSet = true;
  }
  
  public boolean isOccursSet()
  {
    return occursSet;
  }
  
  public int getOccurs()
  {
    return occurs;
  }
  
  public String toString()
  {
    return name;
  }

  /**
   * Builds a new Column instead of calling super.clone. Length, occurs and recordMultiplicated are
   * copied only when their flags are set, so unset flags stay unset in the copy. The ColumnLength
   * object is shared with the copy, not duplicated.
   */
  public Object clone()
  {
    Column result = new Column();

    result.setBinary(isBinaryColumn());
    result.setDefaultValue(getDefaultValue());
    result.setId(getId());
    if(isLengthSet())
      result.setLength(getLength());
    else
      result.setLengthSet(false);
    result.setMandatory(isMandatory());
    result.setName(getName());
    if(isOccursSet())
      result.setOccurs(getOccurs());
    result.setPrefix(getPrefix());
    if(isRecordMultiplicatedSet())
      result.setRecordMultiplicated(getRecordMultiplicated());
    result.setRecordMultiplicator(isRecordMultiplicator());
    result.setRegex(getRegex());
    result.setSeparator(getSeparator());
    result.setSuffix(getSuffix());
    result.setType(getType());

    return result;
  }

}
