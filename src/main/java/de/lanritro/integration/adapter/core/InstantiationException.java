package de.lanritro.integration.adapter.core;

/**
 * The class is an exception which could occur during the instantiation of an adapter.
 */
public class InstantiationException
    extends AdapterFrameworkException
{
    /** Serial version UID */
    private static final long serialVersionUID = -2709755695041034103L;

    /**
     * Instantiates a new instantiation exception.
     * 
     * @param reasonCode the reason code
     * @param msg the msg
     */
    public InstantiationException(int reasonCode, String msg) {
        // This class shares its simple name with the java.lang exception; code in this package
        // refers to this one.
        super(reasonCode, msg);
    }

    /**
     * Instantiates a new instantiation exception.
     * 
     * @param reasonCode the reason code
     * @param msg the msg
     * @param ex the occurred exception, to be included
     */
    public InstantiationException(int reasonCode, String msg, Exception ex) {
        super(reasonCode, msg, ex);
    }

    /**
     * Instantiates a new instantiation exception.
     * 
     * @param msg the msg
     * @param ex the ex
     */
    public InstantiationException(String msg, Throwable ex) {
        super(msg, ex);
    }
}
