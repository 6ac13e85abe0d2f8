/*
 * Reads the XML output of an XSLT mapping with StAX and turns it into an
 * XmapProcessingInstructions object. Two output forms are recognized: processing instructions
 * (ConditionState, DynamicParameter, Loginfo, NoResult), handled by parsePI and processPI, or an
 * iXmap root whose Data and Return elements are handled by parseSS and its helpers. All helpers
 * pull events from the one reader, so each consumes events up to its own closing element and then
 * hands control back to its caller. When the output matches neither form, null is returned.
 */
package de.lanritro.integration.adapter.map;

import de.lanritro.integration.util.X4XMLReaderFactory;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.ProcessingInstruction;
import javax.xml.stream.events.StartDocument;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

@SuppressWarnings("unchecked")
public class TransformerOutputParser {

    /**
     * Shared by every call; parseTransformerOutput sets validation and DTD support off on it
     * before each reader is created.
     */
    private static final XMLInputFactory FACTORY = X4XMLReaderFactory.createXMLInputFactory();

    private static final XMLOutputFactory OUTPUT_FACTORY = XMLOutputFactory.newInstance();

    /**
     * These names serve both as processing-instruction targets and as element names inside the
     * Return element.
     */
    private static final String PI_STATUS = "ConditionState";

    private static final String PI_PARAM = "DynamicParameter";

    private static final String PI_LOG = "Loginfo";

    private static final String PI_NO_RESULT = "NoResult";

    /**
     * Marks where a DynamicParameter value starts, as in name="value".
     */
    private static final String PARAM_SEPARATOR = "=\"";

    private static final String NUMBER_IDENTIFICATOR = "number=\"";

    private static final String TEXT_IDENTIFICATOR = "text=\"";

    /**
     * The first event is cast to StartDocument, so the stream must produce one before anything
     * else. The first recognized processing instruction or an iXmap root decides the form, and the
     * rest of the stream goes to the matching parser.
     */
    public final static XmapProcessingInstructions parseTransformerOutput(InputStream in) throws XMLStreamException {
        FACTORY.setProperty("javax.xml.stream.isValidating", Boolean.FALSE);
        FACTORY.setProperty("javax.xml.stream.supportDTD", Boolean.FALSE);
        XMLEventReader read = FACTORY.createXMLEventReader(in);
        try {
            final StartDocument xmlStartDocument = (StartDocument) read.nextEvent();
            boolean wasRootElement = false;
            while (read.hasNext()) {
                XMLEvent event = read.nextEvent();
                if (event.isProcessingInstruction()) {
                    final String target = ((ProcessingInstruction) event).getTarget();
                    if (target.equals(PI_STATUS) || target.equals(PI_PARAM) || target.equals(PI_LOG) || target.equals(PI_NO_RESULT)) {
                        return parsePI(read, (ProcessingInstruction) event);
                    }
                }
                // Only the first element is checked for iXmap. Under any other root the loop keeps
                // scanning for processing instructions until the end of the stream.
                if (event.isStartElement() && !wasRootElement) {
                    wasRootElement = true;
                    final String name = ((StartElement) event).getName().getLocalPart();
                    if (name.equals("iXmap")) {
                        return parseSS(read, xmlStartDocument, getNamespaces((StartElement) event));
                    }
                }
            }
            return null;
        } finally {
            // Close errors are ignored so they cannot hide the result or an exception from the
            // parsing.
            try {
                read.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * The namespaces declared on the element are copied into a set that the caller can extend; a
     * null iterator yields an empty set.
     */
    private static Set<Namespace> getNamespaces(StartElement element) {
        final Set<Namespace> result = new HashSet<Namespace>();
        final Iterator<Namespace> namespaces = element.getNamespaces();
        if (namespaces != null) {
            while (namespaces.hasNext()) {
                result.add(namespaces.next());
            }
        }
        return result;
    }

    /**
     * Starts with noResult true, and only parseDataEl clears it when a Data element has content.
     * The loop runs to the end of the stream, so every Data and Return element, at any depth, is
     * handed to its parser.
     */
    private static XmapProcessingInstructions parseSS(XMLEventReader reader, StartDocument document, Set<Namespace> set) throws XMLStreamException {
        final XmapProcessingInstructions result = new XmapProcessingInstructions();
        result.setNoResult(true);
        while (reader.hasNext()) {
            final XMLEvent event = reader.nextEvent();
            if (event.isStartElement()) {
                final String name = ((StartElement) event).getName().getLocalPart();
                if (name.equals("Data")) {
                    // Namespaces declared on Data are added to those from iXmap so that the
                    // extracted document can redeclare them all.
                    set.addAll(getNamespaces((StartElement) event));
                    parseDataEl(reader, document, result, set);
                } else if (name.equals("Return")) {
                    parseReturnEl(reader, result);
                }
            }
        }
        return result;
    }

    /**
     * Dispatches each known child of Return to its parser and stops at the matching Return end
     * tag. Any other elements are skipped.
     */
    private static void parseReturnEl(XMLEventReader reader, XmapProcessingInstructions result) throws XMLStreamException {
        while (reader.hasNext()) {
            final XMLEvent event = reader.nextEvent();
            if (event.isStartElement()) {
                final String name = ((StartElement) event).getName().getLocalPart();
                if (name.equals(PI_STATUS)) {
                    parseConditionState(reader, result);
                } else if (name.equals("Parameter")) {
                    parseParameter(reader, result);
                } else if (name.equals(PI_LOG)) {
                    parseLog(reader, result);
                }
            } else if (event.isEndElement() && event.asEndElement().getName().getLocalPart().equals("Return")) {
                return;
            }
        }
    }

    /**
     * Text is gathered only while inside Number or Text, across as many character events as the
     * parser delivers. A LogInfo is added only if both values have non-blank text, and the values
     * keep their untrimmed form.
     */
    private static void parseLog(final XMLEventReader reader, final XmapProcessingInstructions result) throws XMLStreamException {
        boolean isNumber = false;
        boolean isText = false;
        String number = "";
        String text = "";
        while (reader.hasNext()) {
            final XMLEvent event = reader.nextEvent();
            if (event.isStartElement()) {
                final String elName = event.asStartElement().getName().getLocalPart();
                if (elName.equals("Number")) {
                    number = "";
                    isNumber = true;
                } 
                if (elName.equals("Text")) {
                    text = "";
                    isText = true;
                }
            } else if (event.isEndElement()) {
                final String elName = event.asEndElement().getName().getLocalPart();
                if (elName.equals(PI_LOG)) {
                    if (number.trim().length() > 0 && text.trim().length() > 0) {
                        result.addLog(result.new LogInfo(number, text));
                    }
                    return;
                } else if (elName.equals("Number")) {
                    isNumber = false;
                } 
                if (elName.equals("Text")) {
                    isText = false;
                }
            } else if (event.isCharacters()) {
                if (isNumber) {
                    number = number.concat(event.asCharacters().getData());
                } else if (isText) {
                    text = text.concat(event.asCharacters().getData());
                }
            }
        }
        
    }

    /**
     * Works like parseLog for Name and Value. For example, <Parameter><Name>a</Name><Value> x
     * </Value></Parameter> calls addParam("a", " x "), while an empty Value adds nothing.
     */
    private static void parseParameter(XMLEventReader reader, XmapProcessingInstructions result) throws XMLStreamException {
        boolean isName = false;
        boolean isValue = false;
        String name = "";
        String value = "";
        while (reader.hasNext()) {
            final XMLEvent event = reader.nextEvent();
            if (event.isStartElement()) {
                final String elName = event.asStartElement().getName().getLocalPart();
                if (elName.equals("Name")) {
                    name = "";
                    isName = true;
                }
                if (elName.equals("Value")) {
                    value = "";
                    isValue = true;
                }
            } else if (event.isEndElement()) {
                final String elName = event.asEndElement().getName().getLocalPart();
                if (elName.equals("Parameter")) {
                    if (name.trim().length() > 0 && value.trim().length() > 0) {
                        result.addParam(name, value);
                    }
                    return;
                } else if (elName.equals("Name")) {
                    isName = false;
                }
                if (elName.equals("Value")) {
                    isValue = false;
                }
            } else if (event.isCharacters()) {
                if (isName) {
                    name = name.concat(event.asCharacters().getData());
                } else if (isValue) {
                    value = value.concat(event.asCharacters().getData());
                }
            }
        }
    }

    /**
     * Each character event is trimmed and parsed as an int, so " 3 " gives state 3 and non-numeric
     * text throws NumberFormatException. The first end tag, normally ConditionState's own, ends
     * the method.
     */
    private static void parseConditionState(XMLEventReader reader, XmapProcessingInstructions result) throws XMLStreamException {
        while (reader.hasNext()) {
            final XMLEvent event = reader.nextEvent();
            if (event.isCharacters()) {
                final String data = event.asCharacters().getData();
                result.setState(Integer.valueOf(data.trim()));
            } else if (event.isEndElement()) {
                return;
            }
        }
    }

    /**
     * Copies the content of a Data element into a new document. dataElCount tracks nested Data
     * elements so that only the end tag matching the outer one stops the copy. For example,
     * <Data><Data/></Data> increments the counter to 1 at the inner start and decrements it back
     * to 0 at the inner end, and the outer end then finishes.
     */
    private static void parseDataEl(XMLEventReader reader, StartDocument document, XmapProcessingInstructions result, Set<Namespace> set) throws XMLStreamException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The output keeps the character encoding that the transformer output declared, and
        // writing the StartDocument event first reproduces its XML declaration.
        XMLEventWriter writer = OUTPUT_FACTORY.createXMLEventWriter(stream, document.getCharacterEncodingScheme());
        writer.add(document);
        String str_result = "";
        int dataElCount = 0;
        boolean wasAnotherEvent = false;
        boolean wasAnotherElement = false;
        // Holds comments and processing instructions seen before the first element, in order, so
        // that they can be written ahead of that element.
        final Set<XMLEvent> eventsBeforeNewRoot = new LinkedHashSet<>();
        while (reader.hasNext()) {
            final XMLEvent event = reader.nextEvent();
            if (event.isStartElement()) {
                if (event.asStartElement().getName().getLocalPart().equals("Data")) {
                    dataElCount++;
                } 
                if (!eventsBeforeNewRoot.isEmpty()) {
                    for (XMLEvent eventBeforeNewRoot: eventsBeforeNewRoot) {
                        writer.add(eventBeforeNewRoot);
                    }
                    eventsBeforeNewRoot.clear();
                }
                writer.add(event);
                // Namespace events added right after a start element belong to it, so all the
                // collected namespaces are declared on the first copied element only.
                if (!wasAnotherElement) {
                    for (Namespace namespace: set) {
                        writer.add(namespace);
                    }
                    wasAnotherElement = true;
                }
            } 
            if (event.isEndElement()) {
                if (event.asEndElement().getName().getLocalPart().equals("Data")) {
                    if (dataElCount == 0) {
                        // wasAnotherEvent is set by any event, including whitespace. So <Data>
                        // </Data> yields a text/plain result of one space, and only <Data></Data>
                        // leaves noResult true.
                        if (wasAnotherEvent) {
                            if (wasAnotherElement) {
                                writer.flush();
                                writer.close();
                                // With at least one element copied, the serialized bytes become an
                                // XML document. Any text that came before the first element is not
                                // included.
                                result.setResult(X4DocumentFactory.createX4Document(stream.toByteArray(), document.getCharacterEncodingScheme(), "text/xml"));
                                try {
                                    stream.close();
                                } catch (IOException e) {
                                    // ByteArrayOutputStream.close never throws, so reaching this
                                    // would break a Java guarantee.
                                    throw new AssertionError("ByteArrayOutputStreams do not throw IOExceptions", e);
                                }
                            } else {
                                // Without any element, the result is the concatenated text of the
                                // Data element as plain text.
                                result.setResult(X4DocumentFactory.createX4Document(str_result, document.getCharacterEncodingScheme(), "text/plain"));
                            }
                            result.setNoResult(false);
                        } else {
                            result.setNoResult(true);
                        }
                        return;
                    }
                    dataElCount--;
                } 
                // End tags are copied only once an element has been written, keeping the output
                // balanced with the copied start tags.
                if (wasAnotherElement) {
                    writer.add(event);
                }
            }
            if (event.isCharacters() || event.getEventType() == XMLStreamConstants.PROCESSING_INSTRUCTION || event.getEventType() == XMLStreamConstants.COMMENT 
                    || event.getEventType() == XMLStreamConstants.CDATA) {
                if (wasAnotherElement) {
                    writer.add(event);
                } else if (event.isCharacters()) {
                    str_result = str_result.concat(event.asCharacters().getData());
                } else {
                    eventsBeforeNewRoot.add(event);
                }
            }
            wasAnotherEvent = true;
        }
    }

    /**
     * Handles the processing-instruction form. The instruction that triggered it is applied first,
     * and all later processing instructions up to the end of the stream are applied in order,
     * while every other event is skipped.
     */
    private final static XmapProcessingInstructions parsePI(XMLEventReader reader, ProcessingInstruction instruction) throws XMLStreamException {
        final XmapProcessingInstructions result = new XmapProcessingInstructions();
        processPI(result, instruction);
        while (reader.hasNext()) {
            final XMLEvent event = reader.nextEvent();
            if (event.isProcessingInstruction()) {
                final ProcessingInstruction pi = (ProcessingInstruction) event;
                processPI(result, pi);
            }
        }
        return result;
    }

    private static void processPI(XmapProcessingInstructions result, ProcessingInstruction pi) {
        if (pi.getTarget().equals(PI_STATUS)) {
            // The data is trimmed and parsed as an int, so ConditionState " 2" sets state 2.
            result.setState(Integer.valueOf(pi.getData().trim()));
        } else if (pi.getTarget().equals(PI_NO_RESULT)) {
            result.setNoResult(true);
        } else if (pi.getTarget().equals(PI_PARAM)) {
            final String data = pi.getData();
            // For data  count="5" , the name is the trimmed text before =", "count", and the value
            // runs from after =" up to the last quote, "5". Quotes inside the value are kept
            // because lastIndexOf is used.
            final String paramName = data.substring(0, data.indexOf(PARAM_SEPARATOR)).trim();
            String temp = data.substring(data.indexOf(PARAM_SEPARATOR) + PARAM_SEPARATOR.length());
            final String paramValue = temp.substring(0, temp.lastIndexOf('"'));
            result.addParam(paramName, paramValue);
        } else if (pi.getTarget().equals(PI_LOG)) {
            final String data = pi.getData();
            // Each value runs from after its number=" or text=" up to the next quote. For
            // number="12" text="ok" this gives "12" and "ok", in either order of the two keys.
            String temp = data.substring(data.indexOf(NUMBER_IDENTIFICATOR) + NUMBER_IDENTIFICATOR.length());
            final String number = temp.substring(0, temp.indexOf('"'));
            temp = data.substring(data.indexOf(TEXT_IDENTIFICATOR) + TEXT_IDENTIFICATOR.length());
            final String text = temp.substring(0, temp.indexOf('"'));
            result.addLog(result.new LogInfo(number, text));
        }
    }

}
