/*
 * A checked exception that carries either a plain message or a numeric message id with an ordered
 * list of parameters, so that a caller can build a log entry from the id and its arguments.
 */
package de.lanritro.integration.util.exceptions;

import java.util.ArrayList;
import java.util.List;

public class iXconException extends Exception 
                            
{

	private static final long serialVersionUID = 2991078081390544393L;
	/**
	 * Stays -1 unless the id constructor was used.
	 */
	private int msgId = -1;
	private final List<Object> logParmas; 
	
	public iXconException()
	{
		super("No exception message defined.");
		logParmas = new ArrayList<>();
	}
	
	public iXconException(String message)
	{
		super(message);
		logParmas = new ArrayList<>();
	}
	
	public iXconException(String message, Throwable cause)
	{
		super(message,cause);
		logParmas = new ArrayList<>();
	}
	
	public iXconException(int msgId)
	{
		super("LOG_EXCEPTION");
		this.msgId = msgId;
		logParmas = new ArrayList<>();
	}
	
	public void addLogParam(Object param)
	{
		logParmas.add(param);
	}
	
	public int getMsgId()
	{
		return msgId;
	}
	public List<Object> getLogParams()
	{
		return logParmas;
	}
		

}
