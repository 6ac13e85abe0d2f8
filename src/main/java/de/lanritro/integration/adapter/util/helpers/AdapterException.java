package de.lanritro.integration.adapter.util.helpers;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Diese Klasse kapselt eine Exception.
 * Sie ist eine allgemeine und generische Exception für alle Fälle.
 */
public class AdapterException extends Exception {
	private static final long serialVersionUID = 7799306657265722381L;
	/**
	 * Not passed to Exception as the cause, so getCause() does not return it; only the
	 * printStackTrace overrides show it.
	 */
	private Exception rootException;

    /**
     * Erzeugt eine Exception mit der übergebenen Meldung und der zu kapselnden
     * Exception.
     * 
     * @param msg die Meldung der Exception 
     * @param e die Exception, die gekapselt werden soll.
     */
    public AdapterException(String msg, Exception e) {
        super(msg);
        this.rootException = e;
    }
    
    /**
     * Erzeugt eine Exception mit der übergebenen Meldung.
     * 
     * @param reasonCode der Fehlercode der Exception 
     * @param msg die Meldung der Exception 
     */
    public AdapterException(int reasonCode, String msg) {
        // The code is folded into the message: code 42 with "timeout" gives "(42) timeout". No
        // root exception is kept.
        super("(" + reasonCode + ") " + msg);
    }
    
    /**
     * Erzeugt eine Exception mit der übergebenen Meldung und der zu kapselnden
     * Exception.
     * 
     * @param reasonCode der Fehlercode der Exception 
     * @param msg die Meldung der Exception 
     * @param e die Exception, die gekapselt werden soll.
     */
    public AdapterException(int reasonCode, String msg, Exception e) {
        super("(" + reasonCode + ") " + msg);
        this.rootException = e;
    }
    
    /**
     * Gibt die Exception mit den Informationen der ursprünglichen Exceptions
     * auf die Standardausgabe aus.
     */
    public void printStackTrace() {
        // Writes to standard output rather than standard error. The writer is flushed but not
        // closed, so System.out stays usable.
        PrintWriter pw = new PrintWriter(System.out);
        printStackTrace(pw);
        pw.flush();
    }
    
    /**
     * Gibt die Exception mit den Informationen der ursprünglichen Exceptions
     * auf den übergebenen Stream aus.
     */
    public void printStackTrace(PrintStream ps) {
        // Flushed, not closed, so the caller's stream stays open.
        PrintWriter pw = new PrintWriter(ps);
        printStackTrace(pw);
        pw.flush();
    }
    
    /**
     * Gibt die Exception mit den Informationen der ursprünglichen Exceptions
     * aus.
     */
    public void printStackTrace(PrintWriter pw) {
        super.printStackTrace(pw);
        // The root trace follows this exception's own trace, after a "Root Exception:" line.
        if (this.rootException != null) {
            pw.println("Root Exception:");
            this.rootException.printStackTrace(pw);
        }
    }
}
