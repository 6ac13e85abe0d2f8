/*
 * Turns SAX events for a descriptor file into a Descriptor tree, keeping a stack whose top is the
 * element that receives the next Record or Column. Descriptor and Record are pushed at their start
 * tag and popped at their end tag, while a Column is only added and never pushed.
 */
package de.lanritro.integration.adapter.util.descriptor;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds a Descriptor from Descriptor, Record and Column elements and hands it to the parser.
 * Records and columns are added to the enclosing Descriptor or Record at their start tag, so
 * separators are set before; \n and \r\n are resolved by SeparatorParser. Other elements are
 * ignored.
 */
public class DescriptorParserHandler extends DefaultHandler
{
  private final DescriptorParser parser;

  /**
   * Holds the open Descriptor and Records, with the Descriptor always at the bottom.
   */
  private final Stack<Item> items = new Stack<Item>();

  public DescriptorParserHandler(DescriptorParser parser)
  {
    this.parser = parser;
  }

  public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
  {
    if ("Descriptor".equals(localName))
    {
      Descriptor descr = Descriptor.build(atts);
      // Only a record separator that was given is parsed, whereas the column separator of a Record
      // is parsed in any case.
      if (descr.getRecordSeparator() != null)
        descr.setRecordSeparator(SeparatorParser.parse(descr.getRecordSeparator()));
      parser.setDescriptor(descr);
      items.push(descr);
    }
    else if ("Record".equals(localName))
    {
      // A Record or Column outside a Descriptor throws EmptyStackException.
      Record rec = Record.build(atts);
      rec.setColumnSeparator(SeparatorParser.parse(rec.getColumnSeparator()));
      items.peek().addItem(rec);
      items.push(rec);
    }
    else if ("Column".equals(localName))
    {
      // Columns are not pushed, so endElement leaves the stack alone for them.
      items.peek().addItem(Column.build(atts));
    }
  }

  public void endElement(String namespaceURI, String localName, String qName)
  {
    if ("Descriptor".equals(localName) || "Record".equals(localName))
    {
      items.pop();
    }
  }
}
