/*
 * Common contract for descriptor nodes: children are added by type, iterated as plain Objects, and
 * looked up by name.
 */
package de.lanritro.integration.adapter.util.descriptor;

import java.util.Iterator;

public interface Item extends Cloneable
{
  public void addItem(Record record);

  public void addItem(Column column);

  public Column getColumn(String name);

  public Record getRecord(String name);
  
  public Iterator<Object> iterator();
  
  public String getName();
}
