/*
 * Works out which actions of one workflow file can be reached, at construction time. The
 * constructor parses the file with StAX until the first Transitions element, builds a map from
 * each source action to its target actions, and walks that map from action "0", filling the
 * reachable set. isActionReachable then only looks the answer up in that set.
 */
package de.lanritro.integration.util.processdocumentation;

import de.lanritro.integration.util.X4XMLReaderFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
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

public class ProcessActionReachability {
	private static final XMLInputFactory FACTORY = X4XMLReaderFactory.createXMLInputFactory();
	private static final Logger LOGGER = LoggerFactory.getLogger(ProcessActionReachability.class);

	private final Set<String> reachable = new TreeSet<>();

	/**
	 * The file is read from repositoryPath/baseDir/processName; all work happens here, so a
	 * missing or unreadable file leaves the set empty and every lookup returns 0.
	 */
	public ProcessActionReachability(String repositoryPath, String baseDir, String processName) {
		ProcessWorkflow(repositoryPath, baseDir + "/" + processName);
	}

	private void ProcessWorkflow(String repositoryPath, String process) {
		try {
			FileInputStream stream = new FileInputStream(repositoryPath+"/"+process);
			XMLEventReader read = FACTORY.createXMLEventReader(stream);
			boolean readProcess = true;
			while(readProcess) {
				XMLEvent event = read.nextEvent();
				if(event.isStartElement()) {
					String elName = event.asStartElement().getName().toString();
					// Parsing stops once the first Transitions section has been handled; the rest
					// of the file is never read.
					if(elName.equals("Transitions")) {
						transitionsElement(read);
						readProcess = false;
					}
				}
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
		}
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
		// Depth-first walk from "0": each target not seen yet is added and pushed, so each action
		// is expanded at most once even if transitions form cycles. "999" is never added, and "0"
		// is only added if some transition leads back to it. Example: 0 to 1 and 2, 1 to 999, 2 to
		// 3 gives {1, 2, 3}.
		Stack<String> reached = new Stack<>();
		reached.push("0");
		while(!reached.empty()) {
			String action = reached.pop();
			List<String> to = tmap.get(action);
			if(to != null) {
				for(String a : to) {
					if(!a.equals("999") && !reachable.contains(a)) {
						reachable.add(a);
						reached.push(a);
					}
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
		// Every From of one Transition shares the same To list; a later Transition with the same
		// From replaces the earlier entry instead of adding to it.
		for(int i=0; i<from.size(); i++) {
			tmap.put(from.get(i), to);
		}
	}

	/**
	 * Returns 1 or 0 rather than a boolean.
	 */
	public int isActionReachable(String actionId) {
		if(reachable.contains(actionId)) return 1;
		return 0;
	}
}
