/*
 * Root node of a parsed descriptor. It holds top-level records, keyed by name for lookup and kept
 * in insertion order for iteration. It also holds a record separator, and an identifier position
 * and length that are -1 unless the attributes supply them. Only records can be added; adding a
 * column throws.
 */
package de.lanritro.integration.adapter.util.descriptor;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * Descriptor.
 */
public class Descriptor implements Item
{
  private String name;
  private String recordSeparator;
  /**
   * -1 marks an IdentifierLength or IdentifierPos attribute that was absent or empty.
   */
  private int identifierLength = -1;
  private long identifierPos = -1;
  
  /**
   * A Hashtable rejects null keys, so adding a record with a null name throws
   * NullPointerException. For a duplicate name, the later record replaces the earlier one here,
   * but both stay in the ordered list.
   */
  private final Map<String,Record> records = new Hashtable<String,Record>();
  private final List<Object> recordOrderedList = new Vector<Object>();

  public static Descriptor build(Attributes atts)
  {
    Descriptor descr = new Descriptor();
    if (atts.getValue("Name") != null) descr.setName(atts.getValue("Name"));
    if (atts.getValue("RecordSeparator") != null)
      descr.setRecordSeparator(atts.getValue("RecordSeparator"));
    // Empty strings are skipped and keep -1. Non-numeric text throws NumberFormatException out of
    // build.
    if (atts.getValue("IdentifierPos") != null && !atts.getValue("IdentifierPos").isEmpty())
      descr.setIdentifierPos(atts.getValue("IdentifierPos"));
    if (atts.getValue("IdentifierLength") != null && !atts.getValue("IdentifierLength").isEmpty())
      descr.setIdentifierLength(atts.getValue("IdentifierLength"));
    return descr;
  }

  public void addItem(Record record)
  {
    // The record receives the separator current at add time. Changing the descriptor's separator
    // later does not update records already added.
    record.setRecordOnFirstLevel(true);
    records.put(record.getName(), record);
    recordOrderedList.add(record);
    record.setRecordSeparator(recordSeparator);
  }

  public void addItem(Column column)
  {
    throw new RuntimeException("Descriptors can contain only records.");
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String toString()
  {
    return name + ":" + recordOrderedList.toString();
  }

  public String getRecordSeparator()
  {
    return recordSeparator;
  }

  public void setRecordSeparator(String recordSeparator)
  {
    this.recordSeparator = recordSeparator;
  }

  public long getIdentifierPos()
  {
    return identifierPos;
  }

  public void setIdentifierPos(String value)
  {
    identifierPos = Long.parseLong(value);
  }

  public void setIdentifierPos(long identifierPos)
  {
    this.identifierPos = identifierPos;
  }

  public int getIdentifierLength()
  {
    return identifierLength;
  }

  public void setIdentifierLength(String value)
  {
    identifierLength = Integer.parseInt(value);
  }

  public void setIdentifierLength(int identifierLength)
  {
    this.identifierLength = identifierLength;
  }

  public Iterator<Object> iterator()
  {
    return recordOrderedList.iterator();
  }

  /**
   * Always null, since a descriptor holds no columns directly.
   */
  public Column getColumn(String name)
  {
    return null;
  }

  public Record getRecord(String name)
  {
    return records.get(name);
  }
  
  public static boolean isRecord(Object obj)
  {
    return obj instanceof Record;
  }
  
  public static boolean isColumn(Object obj)
  {
    return obj instanceof Column;
  }

  public Object clone()
  {
    Descriptor result = new Descriptor();
    // Set before the loop so that addItem hands the separator to each cloned record.
    result.setRecordSeparator(getRecordSeparator());

    for(int i=0; i<recordOrderedList.size(); i++)
    {
      Record old = (Record)recordOrderedList.get(i);
      result.addItem((Record)old.clone());
    }
  
    result.setIdentifierLength(getIdentifierLength());
    result.setIdentifierPos(getIdentifierPos());
    result.setName(getName());
    result.setRecordSeparator(getRecordSeparator());

    return result;
  }  
}
