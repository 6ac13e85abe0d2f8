/*
 * Reads workflow process XML files from a repository to find the other processes they call, builds
 * the resulting call tree and renders it as HTML, with helpers for multi-line SVG text and file
 * URLs. ProcessWorkflow streams one file: the Transitions section fills the reachable set by
 * walking from action "0", then the Actions section yields the workflow parameter of each
 * reachable action whose module is iXworkflow. ProcessCallStack repeats ProcessWorkflow level by
 * level over Process nodes. The reachable field is shared between these steps, so calls on one
 * instance overwrite each other's set.
 */
package de.lanritro.integration.util.processdocumentation;

import de.lanritro.integration.util.X4XMLReaderFactory;
import de.lanritro.integration.util.XML10Support;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessDocumentationUtils {
	private static final XMLInputFactory FACTORY = X4XMLReaderFactory.createXMLInputFactory();
	private static final Logger LOGGER = LoggerFactory.getLogger(ProcessDocumentationUtils.class);
	/**
	 * Entries are regular expressions for replaceAll, which is why $ and + are escaped; each maps
	 * by index to the percent code in REPL_CHARS, so both arrays must keep the same length and
	 * order.
	 */
	private static final String[] CHARS = {"\\$", "&", "\\+", ",", ";", "=", "@", " "};
	private static final String[] REPL_CHARS = {"%24", "%26", "%2B", "%2C", "%3B", "%3D", "%40", "%20"};
	private Set<String> reachable;
	
	public String ConvertTextToBlock(String text, int x, int y, int fontSize, String fontFamily, String fill, String writingMode) {
		String result = "";
		String texts[] = text.split("\n"); 
		String staticParams = " x=\"" + x + "\" font-size=\"" + fontSize + "pt\" font-family=\"" + XML10Support.escapeForXmlText(fontFamily) + "\" fill=\"" + XML10Support.escapeForXmlText(fill) + "\" writing-mode=\"" + XML10Support.escapeForXmlText(writingMode) + "\"";
		// Line height is 1.4 times the font size, truncated; with fontSize 10 and y 100 the lines
		// are placed at y 100, 114 and 128.
		int realFontSize = (int)(fontSize*1.4);
		int relativeY = y;
		for (int i = 0 ; i<texts.length; i++) {
			result = result.concat("<svg:text y=\"" + relativeY + "\"" + staticParams + ">" + XML10Support.escapeForXmlText(texts[i]) + "</svg:text>");
			relativeY = y + realFontSize*(i+1);
		}
		return result;
	}

	public List<String> ProcessWorkflow(String repositoryPath, String process) {
		List<String> result = null;
		FileInputStream stream = null;
		// Cleared first so that a file without a Transitions section yields no reachable actions
		// and so an empty list.
		reachable = new TreeSet<>();
		try {
			stream = new FileInputStream(repositoryPath+"/"+process);
			XMLEventReader read = FACTORY.createXMLEventReader(stream);
			boolean readProcess = true;
			while(readProcess) {
				XMLEvent event = read.nextEvent();
				if(event.isStartElement()) {
					String elName = event.asStartElement().getName().toString();
					// Reading stops at the end of Actions, so Transitions must come before Actions
					// in the file; otherwise reachable is still empty and every action is skipped.
					if(elName.equals("Actions")) {
						result = actionsElement(read);
						readProcess = false;
					}
					if(elName.equals("Transitions")) {
						transitionsElement(read);
					}
				}
				// Without an Actions element result stays null, which ProcessCallStack treats as a
				// process with no calls.
				if(event.isEndDocument()) {
					readProcess = false;
					break;
				}
			}
			read.close();
			stream.close();
		} catch(FileNotFoundException f) { //processes that point to non existing files

		} catch(XMLStreamException e) {
			LOGGER.error(e.getMessage(), e);
		} catch(IOException e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			// Closes the stream again here because an exception skips the close inside the try
			// block.
			if(stream!=null) {
				try {
					stream.close();
				} catch (IOException e) {
					LOGGER.warn("Problems while closing inputstream", e);
				}
			}
		}
		return result;
	}
	
	private void transitionsElement(XMLEventReader read) throws XMLStreamException {
		Map<String, List<String>> tmap = new HashMap<>();
		boolean run = true;
		while(run) {
			XMLEvent event = read.nextEvent();
			if(event.isStartElement() && event.asStartElement().getName().toString().equals("Transition")) {
				transitionElement(read, tmap);
			}
			if(event.isEndElement() && event.asEndElement().getName().toString().equals("Transitions")) {
				run = false;
			}
		}
		Stack<String> reached = new Stack<>(); 
		reachable = new TreeSet<>();
		// Same depth-first walk from "0" as the reachability class: "999" is never added and each
		// action is expanded at most once, e.g. 0 to 1 and 2, 2 to 3 gives {1, 2, 3}.
		reached.push("0");
		while(!reached.empty()) {
			String action = reached.pop();
			List<String> to = tmap.get(action);
			if(to == null) {
				continue;
			}
			for(String a : to) {
				if(!a.equals("999") && !reachable.contains(a)) {
					reachable.add(a);
					reached.push(a);
				}
			}
		}
		LOGGER.debug("Reachable: "+reachable);
	}

	private void transitionElement(XMLEventReader read, Map<String, List<String>> tmap) throws XMLStreamException {
		List<String> from = new ArrayList<>();
		List<String> to = new ArrayList<>();
		boolean run = true;
		while(run) {
			XMLEvent event = read.nextEvent();
			if(event.isStartElement()) {
				String name = event.asStartElement().getName().toString();
				if(name.equals("From")) {
					String action = event.asStartElement().getAttributeByName(new QName("action")).getValue();
					from.add(action);
				}
				if(name.equals("To")) {
					String action = event.asStartElement().getAttributeByName(new QName("action")).getValue();
					to.add(action);
				}
			}
			if(event.isEndElement() && event.asEndElement().getName().toString().equals("Transition")) {
				run = false;
			}
		}
		// All From actions share one To list; a later Transition with the same From replaces the
		// earlier mapping.
		for(String f : from) {
			tmap.put(f, to);
		}
	}

	private List<String> actionsElement(XMLEventReader read) throws XMLStreamException {
		List<String> result = new ArrayList<>();
		boolean run = true;
		while(run) {
			XMLEvent event = read.nextEvent();
			if(event.isStartElement() && event.asStartElement().getName().toString().equals("Action")) {
				String processName = actionElement(read, event);
				if(processName != null) {
					result.add(processName);
				}
			}

			if(event.isEndElement() && event.asEndElement().getName().toString().equals("Actions")) {
				run = false;
			}
		}
		return result;
	}

	private String actionElement(XMLEventReader read, XMLEvent action) throws XMLStreamException {
		XMLEvent event = null;
		boolean isProcess = false;
		String value = "";
		boolean run = true;
		String actionId = action.asStartElement().getAttributeByName(new QName("id")).getValue();
		// An unreachable action returns at once; its remaining events are then consumed by the
		// loop in actionsElement, which only ends at the closing Actions tag.
		if(!reachable.contains(actionId)) return null;
		while(run) {
			event = read.nextEvent();
			if(event.isStartElement()) {
				// Reset at each start tag, so value holds only the text read since the most recent
				// opening tag when an end tag arrives.
				value = "";
				if(isProcess && event.asStartElement().getName().toString().equals("Parameter")) {
					String processName = ParameterElement(read);
					if(processName != null) {
						return processName;
					}
				}
			} else if(event.isCharacters()) {
				value = value.concat(event.asCharacters().getData());
			} else if(event.isEndElement()) {
				String name = event.asEndElement().getName().toString();
				// Only Parameters that come after a Module element whose text is exactly
				// iXworkflow are examined; the first one naming a workflow is returned.
				if(name.equals("Module") && value.equals("iXworkflow")) {
					isProcess = true;
				}
				if(name.equals("Action")) {
					run = false;
				}
			}
		}
		return null;
	}

	private String ParameterElement(XMLEventReader read) throws XMLStreamException {
		XMLEvent event = null;
		boolean isName = false;
		boolean isValue = false;
		String name = "";
		String value = "";
		boolean run = true;
		while(run) {
			event = read.nextEvent();
			if(event.isStartElement()) {
				String elName = event.asStartElement().getName().toString();
				if(elName.equals("name")) {
					isName = true;
				} else if(elName.equals("value")) {
					isValue = true;
				}
			} else if(event.isEndElement()) {
				String elName = event.asEndElement().getName().toString();
				if(elName.equals("name")) {
					isName = false;
				} else if(elName.equals("value")) {
					isValue = false;
				} else if(elName.equals("Parameter")) {
					run = false;
				}
			} else if((event.isCharacters())) {
				if(isName) {
					name = name.concat(event.asCharacters().getData());
				}
				if(isValue) {
					value = value.concat(event.asCharacters().getData());
				}
			}
		}
		// The value is returned untrimmed; only its trimmed length decides whether it counts.
		if(name.equals("workflow") && value.trim().length() > 0) {
			return value;
		}
		return null;
	}

	public String ProcessCallStack(String repositoryPath, String processName) {
		if(processName != null && processName.trim().length() > 0) {
			List<Process> processesToParse = new ArrayList<>();
			Process process = new Process(processName, null);
			processesToParse.add(process);
			List<Process> newProcesses;
			// Breadth-first over call levels: each pass parses every process found in the previous
			// pass and collects the next level in newProcesses, stopping when a level finds no new
			// calls.
			while(processesToParse.size() > 0) {

				newProcesses = new ArrayList<>();
				for(int i=0; i<processesToParse.size(); i++) {
					Process processToParse = processesToParse.get(i);
					List<String> result = ProcessWorkflow(repositoryPath, processToParse.getProcessName());
					if(result == null) {
						continue;
					}
					for(String r : result) {
						Process subProcess = new Process(r, processToParse);
						// A called name equal to the caller or any of its ancestors is marked
						// recursive, e.g. A calls B and B calls A: the inner A gets "[R]" and is
						// not parsed again, which is what ends the loop on call cycles.
						if(processToParse.isRecursiveProcess(subProcess)) {
							subProcess.setRecursive(true);
						}
						// Repeated calls to one name from the same caller are counted on the
						// existing child instead of adding a second node.
						if(processToParse.contains(subProcess)) {
							processToParse.getSubProcess(subProcess).incCount();;
						} else {
							processToParse.addSubProcess(subProcess);
						}
						if(!subProcess.isRecursive()) {
							newProcesses.add(subProcess);
						}
					}
				}
				processesToParse = newProcesses;
			}
			// A blank or null name yields an empty list element instead.
			return "<ul class=\"f\">"+process.printTree()+"</ul>";
		}
		return "<ul class=\"f\"/>";
	}
	
	public String GetFileURL(String repositoryPath, String processName) {
		String result = "";
		File file = new File(repositoryPath+"/"+processName);
		// A missing path or a directory leaves result empty, so the replacement loop then returns
		// an empty string.
		if(file.exists() && file.isFile()) {
			try {
				result = file.toURL().toExternalForm();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		for(int i=0; i<CHARS.length; i++) {
			// Percent-encodes the listed characters in the file URL; the replacement strings
			// contain neither $ nor backslash, so replaceAll inserts them literally.
			result = result.replaceAll(CHARS[i], REPL_CHARS[i]);
		}
		LOGGER.debug("File path: "+result);
		return result;
	}	
}
