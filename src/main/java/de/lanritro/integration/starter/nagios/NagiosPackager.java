/*
 * Splits a text stream into packages at empty lines, turns each line into a NameValue and hands
 * each finished package to a PackageHandler. Lines are parsed in three modes: "name: value" until
 * the dump start line, "name=value" for the body, and "name: value" again from the end-time line
 * to the goodbye line. The mode flags live in the instance, so each connection needs its own
 * packager.
 */
package de.lanritro.integration.starter.nagios;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NagiosPackager implements Paketierer {
	
	final static Logger LOGGER = LoggerFactory.getLogger(NagiosPackager.class);
	
	private PackageHandler handler;

	public NagiosPackager(PackageHandler handler) {
		this.handler = handler;
	}


	/**
	 * Here happens the magic!
	 * 
	 * The handleStream() method packs the parsed data from nagios into packages.
	 * These packages are identifyable via the basis unit of nagios protocol 
	 * format: an empty line.
	 * Everything between two empty lines is one package. When a package is full,
	 * then it is forwarded to the PackageHandler to handle the package contents.
	 */
	@Override
	public void handleStream(InputStream stream) throws IOException, Exception {
		
		BufferedReader in = new BufferedReader(new InputStreamReader(stream));
		List<NameValue> list = new ArrayList<>();
		boolean run = true;
		
		while (run) {
			String line = in.readLine();
			
			if (line != null) { // A line was read
				
				// there is a line. add pairs to list. if empty line, handle all and clean list for next turn
				list = handleLine(list, line); 
				
			} else {	// End of stream
			
				// A package still open when the stream ends is not passed on.
				run = false;
				
				LOGGER.info("Connection closed by sender.");
				LOGGER.info("Waiting for reconnection...");
			}
		}
	}
	
	private List<NameValue> handleLine(List<NameValue> list, String line){
		
		if ("".equals(line)) {
			handler.handle(list);
			// A fresh list is returned so that the next package starts empty and the handed-over
			// list is not refilled.
			return new ArrayList<NameValue>();
		} else {
			list.add(createNameValue(line));
			return list;
		}
	}
	
	boolean firstPackage = true;
	boolean lastPackage = false;
	
	public NameValue createNameValue(String line) {
		if (line.startsWith("ENDTIME")) {
			lastPackage = true;
		}
		
		
		// The first-package mode is checked before the last-package mode, so an ENDTIME line seen
		// during it only takes effect after the dump start.
		if (firstPackage) {		// save first nagios startup line into value (only datadump pf nagios)
				
			// The limit of 2 keeps later separators in the value: "A: b: c" gives name "A" and
			// value "b: c".
			String[] array = line.split(": ",2);
			
			if (array.length > 1) {
				return new NameValue(array[0], array[1]);
			} else if (array[0].startsWith("STARTDATADUMP")) {
				firstPackage = false;
				return new NameValue(array[0], null);
			} else {
				return new NameValue(array[0], null);
			}
		
		} else if (lastPackage) {
		
			String[] array = line.split(": ",2);
		
			if (array.length > 1) {
				return new NameValue(array[0], array[1]);
			} else if (array[0].startsWith("GOODBYE")) {
				lastPackage = false;
				return new NameValue(array[0], null);
			} else {
				return new NameValue(array[0], null);
			}
		
		} else {
			// The same limit applies here: "a=b=c" gives name "a" and value "b=c", and a line
			// without "=" gets a null value.
			String[] array = line.split("=",2);
		
			if (array.length > 1) {
				return new NameValue(array[0], array[1]);
			} else {
				return new NameValue(array[0], null);
			}
		}
	}


}
