/*
 * Builds a Descriptor tree from an XML source by streaming it through a SAX handler, with a new
 * factory and handler for each call. startElement creates a default Descriptor, Record or Column
 * and overwrites its fields from the element's attributes. It then attaches the new entity to the
 * enclosing one and pushes that enclosing entity; endElement pops it back, so nesting in the XML
 * becomes nesting in the tree. Numeric attributes are read with Integer.parseInt, so a malformed
 * number ends the parse with a NumberFormatException.
 */
package de.lanritro.integration.adapter.util.meta.impl;

import de.lanritro.integration.adapter.util.meta.api.Container;
import de.lanritro.integration.adapter.util.meta.api.DefaultValues;
import de.lanritro.integration.adapter.util.meta.api.Descriptor;
import de.lanritro.integration.adapter.util.meta.api.Identifier;
import de.lanritro.integration.adapter.util.meta.api.Length;
import de.lanritro.integration.adapter.util.meta.api.Order;
import de.lanritro.integration.adapter.util.meta.api.Type;
import de.lanritro.integration.util.X4XMLReaderFactory;

import java.io.IOException;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class DescriptorFactory {

    public static Descriptor createDescriptor(InputSource source) throws SAXException, IOException {
        DescriptorFactory fact = new DescriptorFactory();
        return fact.createDescriptorPrivate(source);
    }
    
    
    private Descriptor createDescriptorPrivate(InputSource source) throws SAXException, IOException {
        
        DescriptorContentHandler handler = new DescriptorContentHandler();
        // External general and parameter entities are switched off before parsing; a reader that
        // rejects either feature is still used with its own settings.
        XMLReader reader = X4XMLReaderFactory.createXMLReader();
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXNotRecognizedException | SAXNotSupportedException e) {
            // parser does not allow disabling external entities
        }
        reader.setContentHandler(handler);
        reader.parse(source);
        // Returns null when the source contains no Descriptor element.
        return handler.getDescriptor();
    }
    
    private class DescriptorContentHandler extends DefaultHandler {

        /**
         * The single root, created on the first Descriptor element and reused if another one
         * appears.
         */
        private DescriptorImpl descr = null;
        
        /**
         * The entity whose element is currently open; it becomes the parent of the next recognised
         * element.
         */
        private EntityImpl lastEntity = null;
        
        /**
         * Holds the enclosing entity of each open recognised element; the push for the outermost
         * element stores null.
         */
        private final Vector<EntityImpl> stack = new Vector<EntityImpl>();
        
        public Descriptor getDescriptor() {
            return descr;
        }

        public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
            // Elements other than the three known names are ignored here just as in startElement,
            // which keeps pushes and pops paired; the match uses localName, not qName.
            if (!"Descriptor".equals(localName) && !"Record".equals(localName) && !"Column".equals(localName)) {
                return;
            }
            if (stack.size() > 0) {
                // Restores the entity that was current when the closing element was opened.
                lastEntity = stack.remove(stack.size()-1);
            } else {
                lastEntity = null;
            }
        }
        
        /**
         * Text content is ignored; all descriptor data comes from attributes.
         */
        public void characters(char[] ch, int start, int length) throws SAXException {
        }

        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
            
            EntityImpl newEntity = null;
            
            if ("Descriptor".equals(localName)) {
                if (descr == null) {
                    descr = (DescriptorImpl) DefaultValues.getDefaultDescriptor();
                }
                setContainer(descr, atts);
                newEntity = descr;
            }
            
            if ("Record".equals(localName)) {
                RecordImpl rec = (RecordImpl) DefaultValues.getDefaultRecord();
                setRecord(rec,atts);
                newEntity = rec;
            }
            
            if ("Column".equals(localName)) {
                ColumnImpl col = (ColumnImpl) DefaultValues.getDefaultColumn();
                setColumn(col,atts);
                newEntity = col;
            }
            
            // Only containers receive the new entity in their element list, in document order; the
            // parent link is set whenever an enclosing entity exists.
            if (newEntity != null) {
                if (lastEntity != null) {
                    if (lastEntity instanceof Container)
                    ((ContainerImpl)lastEntity).getElements().add(newEntity);
                    newEntity.setParent(lastEntity);
                }
                // Pushing the previous entity, even when it is null at the root, lets endElement
                // restore it. Example: Descriptor, then Record, then Column pushes null, then the
                // descriptor, then the record.
                stack.add(lastEntity);
                lastEntity = newEntity;
            }
        }
        
        /**
         * Regex is applied only when it is non-empty, so the value stays null otherwise; Default
         * is applied even when empty, and without it the empty default from DefaultValues remains.
         */
        private void setColumn(ColumnImpl ent, Attributes atts) {
            setEntityAttributes(ent, atts);
            String value = atts.getValue("Regex");
            if (value != null && !"".equals(value)) {
                ent.setRegexp(value);
            }
            value = atts.getValue("Default");
            if (value != null) {
                ent.setDefaultValue(value);
            }
            ent.setType(parseType(atts));
        }
        
        /**
         * Starts from the default type built from "String" and replaces the name only when the
         * Type attribute is non-empty.
         */
        private Type parseType(Attributes atts) {
            TypeImpl t = (TypeImpl) DefaultValues.getDefaultType();
            String value = atts.getValue("Type");
            if (value != null && !"".equals(value)) {
                t.setTypeName(value);
            }
            return t;
        }
        
        private void setRecord(RecordImpl ent, Attributes atts) {
            setContainer(ent, atts);
            // An absent or empty Occurs keeps the value the default record was built with.
            String value = atts.getValue("Occurs");
            if (value != null && !"".equals(value)) {
                if (!"".equals(value)) {
                    ent.setOccurs(Integer.parseInt(value));
                }
            }
        }
        
        /**
         * ColumnSeparator, Separator and RecordSeparator all write the same separator and are read
         * in that order, so the last one present wins. Example: ColumnSeparator=";" together with
         * RecordSeparator="\n" keeps the RecordSeparator value. Empty values are applied too.
         */
        private void setContainer(ContainerImpl ent, Attributes atts) {
            setEntityAttributes(ent, atts);
            String value = atts.getValue("ColumnSeparator");
                if (value != null) {
                    ent.setSeparator(value);
                }
            value = atts.getValue("Separator");
            if (value != null) {
                ent.setSeparator(value);
            }
            value = atts.getValue("RecordSeparator");
            if (value != null) {
                ent.setSeparator(value);
            }
            // Columns is parsed only when it is non-empty; otherwise the count stays -1.
            value = atts.getValue("Columns");
                if (value != null && !"".equals(value)) {
                    if (!"".equals(value)) {
                       ent.setColumnCount(Integer.parseInt(value));
                    }
                }
            ent.setOrder(parseOrder(atts));
        }

        /**
         * RecordOrder and ColumnOrder both set the same fixed flag, and ColumnOrder is read last,
         * so it takes precedence. Only "FIX", in any case, sets the flag to true; any other
         * non-empty value sets it to false, and absent values leave the default order.
         */
        private Order parseOrder(Attributes atts) {
            OrderImpl o = (OrderImpl) DefaultValues.getDefaultOrder();
            String value = atts.getValue("RecordOrder");
            if (value != null && !"".equals(value)) {
                if (!"".equals(value)) {
                    o.setFixed("FIX".equalsIgnoreCase(value));
                }
            }
            value = atts.getValue("ColumnOrder");
            if (value != null && !"".equals(value)) {
                if (!"".equals(value)) {
                    o.setFixed("FIX".equalsIgnoreCase(value));
                }
            }
            return o;
        }
        
        /**
         * Id, Name, Prefix and Suffix are copied only when non-empty, so the empty defaults
         * survive blank attributes.
         */
        private void setEntityAttributes(EntityImpl ent, Attributes atts) {
            String value = atts.getValue("Id");
            if (value != null && !"".equals(value)) {
                ent.setId(value);
            }
            value = atts.getValue("Name");
            if (value != null && !"".equals(value)) {
                ent.setName(value);
            }
            value = atts.getValue("Prefix");
            if (value != null && !"".equals(value)) {
                ent.setPrefix(value);
            }
            value = atts.getValue("Suffix");
            if (value != null && !"".equals(value)) {
                ent.setSuffix(value);
            }
            // Mandatory and Multiple take YES or TRUE, in any case, as true; any other non-empty
            // value gives false, and an absent value keeps the defaults of false and true.
            value = atts.getValue("Mandatory");
            if (value != null && !"".equals(value))  {
                ent.setMandatory("YES".equalsIgnoreCase(value) || "TRUE".equalsIgnoreCase(value));
            }
            value = atts.getValue("Multiple");
            if (value != null && !"".equals(value)) {
                ent.setMultiple("YES".equalsIgnoreCase(value) || "TRUE".equalsIgnoreCase(value));
            }
            ent.setLength(parseLength(atts));
            ent.setIdentifier(parseIdentifier(atts));
         }
        
        /**
         * A value with a dot fills the pre-dot and post-dot lengths and leaves the total at -1; a
         * value without a dot sets only the total. Example: "8.2" gives 8 and 2, and "10" gives a
         * total of 10. An absent or empty value keeps all three at -1, while ".2" makes parseInt
         * throw on the empty part.
         */
        private Length parseLength(Attributes atts) {
            LengthImpl l = (LengthImpl) DefaultValues.getDefaultLength();
            String value = atts.getValue("Length");
            if (value != null && !"".equals(value)) {
                int x = value.indexOf('.');
                if (x > -1) {
                    l.setPreDotLength(Integer.parseInt(value.substring(0,x)));
                    l.setPostDotLength(Integer.parseInt(value.substring(x+1, value.length())));
                } else {
                    l.setTotalLength(Integer.parseInt(value));
                }
            }
            return l;
        }
        
        /**
         * IdentifierPos and IdentifierLength are parsed only when non-empty, while Identifier is
         * copied even when empty.
         */
        private Identifier parseIdentifier(Attributes atts) {
            IdentifierImpl ident = (IdentifierImpl) DefaultValues.getDefaultIdentifier();
            String value = atts.getValue("IdentifierPos");
            if (value != null && !"".equals(value)) {
                ident.setPosition(Integer.parseInt(value));
            }
            value = atts.getValue("IdentifierLength");
            if (value != null && !"".equals(value)) {
                ident.setLength(Integer.parseInt(value));
            }
            value = atts.getValue("Identifier");
            if (value != null) {
                ident.setIdentifierString(value);
            }
            return ident;
        }
    }   
}
