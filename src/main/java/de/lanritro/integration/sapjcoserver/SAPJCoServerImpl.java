package de.lanritro.integration.sapjcoserver;

import com.sap.mw.idoc.IDoc;
import com.sap.mw.idoc.jco.JCoIDoc;
import com.sap.mw.jco.IRepository;
import com.sap.mw.jco.JCO;

import de.lanritro.integration.server.api.i_iXjava;
import de.lanritro.integration.util.config.X4ConfigFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@code JCoIDoc.Server} that dispatches incoming function
 * calls and IDocs to the handlers of a {@code RequestHandlerRepository} and
 * keeps track of the transaction ids.
 */
public class SAPJCoServerImpl extends JCoIDoc.Server
{
	private static final String COMMIT_PROCESS = ".commit.process";

	private static final String COMMIT_USER_ID = ".commit.userId";

	private static final String ROLLBACK_PROCESS = ".rollback.process";

	private static final String ROLLBACK_USER_ID = ".rollback.userId";

	private static final Logger LOGGER = LoggerFactory.getLogger(SAPJCoServerImpl.class);
	
	private RequestHandlerRepository handlers;
	
	private final i_iXjava ixserv;


	/**
	 * Transaction states by tid: 0 checked but not yet used, 1 taken by a function call, 2 taken
	 * by an IDoc list, 3 committed, -1 rolled back. A confirmed tid is removed. The map is static,
	 * so every server instance in the JVM shares it.
	 */
	private static final Map<String, Integer> TID_MAP = Collections.synchronizedMap(new HashMap<String, Integer>());

	/**
	 * The tid that onCheckTID accepted on this server for the call it runs next; empty when no
	 * transaction is open, as for a synchronous call.
	 */
	private String checkedTid = "";

	/**
	 * Constructor with parameters.
	 * 
	 * @param prop
	 *            The server properties, also searched for per instance
	 *            settings.
	 * @param handlers
	 *            The {@code RequestHandlerRepository} instance with the
	 *            mapping of function names to IDoc and Function request
	 *            handlers.
	 * @param repository
	 *            The {@code IRepository} instance used by the server.
	 * @param idocRepository
	 *            The {@code IDoc.Repository} instance used to create and access
	 *            IDoc metadata.
	 * @param id
	 *            Not used.
	 * @param ixserv
	 *            The server used to run the commit and rollback processes.
	 */
	public SAPJCoServerImpl(Properties prop, RequestHandlerRepository handlers, IRepository repository, IDoc.Repository idocRepository, String id, i_iXjava ixserv)
	{
		super(prop, repository, idocRepository);
		this.handlers = handlers;
		this.ixserv = ixserv;
	}


	/**
	 * Does handle incoming remote function calls from external
	 * applications.
	 * <p>
	 * Simply delegates the request to the request handler repository
	 * 
	 * @throws Exception
	 *             if an error occurs while processing the incoming request.
	 */
	@Override
	protected void handleRequest(JCO.Function func) throws Exception
	{
		long starttime = System.currentTimeMillis();
		super.handleRequest(func);

		// The lookup is by function name, and it runs after the superclass has already seen the
		// call. A name with no record ends the call with an exception.
		HandlerRepositoryRecord record = handlers.getHandlerRecord(func.getName());
		

		if (record == null)
		{
			LOGGER.error("Called with undeclared function: " + func.getName());
			throw new Exception("Called with undeclared function: " + func.getName());
		}

		LOGGER.info("Incoming function: [" + func.getName() + "]");

		LOGGER.debug("<" + func.getName() + ">");
		LOGGER.debug("<wait_for_result>" + record.isWait_for_result() + "</wait_for_result>");
		LOGGER.debug("<in>");
		if (func.getImportParameterList() != null)
		{
			LOGGER.debug(func.getImportParameterList().toXML());
		}
		if (func.getExportParameterList() != null)
		{
			LOGGER.debug(func.getExportParameterList().toXML());
		}
		if (func.getTableParameterList() != null)
		{
			LOGGER.debug(func.getTableParameterList().toXML());
		}
		LOGGER.debug("</in>");
		// Claims the tid that onCheckTID accepted for this call and moves it to 1. That marks it as
		// a function call for the later commit or rollback.
		String tid = getTID();

		TID_MAP.put(tid, 1);
		record.getHandler().setTID(tid);
		// The asynchronous path never calls handleExport, so export parameters are filled only
		// when the record waits for the result.
		if (!record.isWait_for_result())
		{
			LOGGER.debug("Handling without waiting");
			record.getHandler().handleInputAsync(func);
		}
		else
		{
			LOGGER.debug("Handling with response waiting");
			record.getHandler().handleInputSync(func);
			record.getHandler().handleExport(func);
		}

		LOGGER.debug("<out>");
		if (func.getImportParameterList() != null)
		{
			LOGGER.debug("<Return_Imports>" + func.getImportParameterList().toXML() + "</Return_Imports>");
		}
		if (func.getExportParameterList() != null)
		{
			LOGGER.debug("<Return Exports>" + func.getExportParameterList().toXML() + "</Return Exports>");
		}
		if (func.getTableParameterList() != null)
		{
			LOGGER.debug("<Return_Tables>" + func.getTableParameterList().toXML() + "</Return_Tables>");
		}
		LOGGER.debug("</out>");

		LOGGER.debug("</" + func.getName() + ">");

		// MEASURE TIME and LOG:

		long endtime = System.currentTimeMillis();
		LOGGER.info("Function finished: " + func.getName() + " in " + (endtime - starttime) + " ms");

	}


	/**
	 * Returns the tid of the call this server runs, or an empty string for a call
	 * without one.
	 */
	private String getTID()
	{
		return checkedTid;
	}
	

	/**
	 * Does handle incoming requests from external applications.
	 * <p>
	 * Simply delegates the request to the super class.
	 * 
	 * @throws Exception
	 *             if an error occurs while processing the incoming request.
	 */
	@Override
	protected void handleRequest(JCO.Request req, JCO.Response resp) throws Exception
	{
		LOGGER.debug("handleRequest Request Response");
		super.handleRequest(req, resp);

	}


	/**
	 * Does handle incoming IDocs from external applications.
	 * <p>
	 * Delegates the IDocs to the handler registered for the IDoc type, either
	 * as a whole list or one by one.
	 * 
	 * @throws Exception
	 *             if an error occurs while processing the incoming request.
	 */
	@Override
	protected void handleRequest(IDoc.DocumentList documentList) throws Exception
	{
		super.handleRequest(documentList);
		// Only the first document's type selects the handler. Every document in the list then goes
		// to that same handler.
		IDoc.Document idoc = documentList.first();

		LOGGER.info("Incoming IDoc: " + idoc.getIDocType());
		HandlerRepositoryRecord record = handlers.getHandlerRecord(idoc.getIDocType());

		if (record == null)
		{
			LOGGER.error("Called with undeclared IDoc nr. " + idoc.getIDocNumber() + " type: " + idoc.getIDocType());
			throw new Exception("Called with undeclared IDoc nr. " + idoc.getIDocNumber() + " type: " + idoc.getIDocType());
		}

		String tid = getTID();
		// State 2 marks the tid as an IDoc transaction for the commit and rollback lookup.
		TID_MAP.put(tid, 2);
		
		record.getHandler().setTID(tid);
		// A missing setting parses as false. IDocs are then handed over one by one and not raw
		// unless configured otherwise.
		boolean multi  = Boolean.parseBoolean(record.getSettings().get("multi"));
		boolean raw    = Boolean.parseBoolean(record.getSettings().get("raw"));
		
		if (multi)
		{
     		LOGGER.debug("Incoming IDoc:\n" + idoc.toXML());
			record.getHandler().handleIDocsSync(documentList, raw);
		}
		else
		{
			IDoc.DocumentIterator iterator = documentList.iterator();
			LOGGER.debug("handleRequest IDoc count: " + documentList.size());

			while (((Iterator) iterator).hasNext())
			{
				idoc = (IDoc.Document) ((Iterator) iterator).next();
				
				record.getHandler().handleIDocSync(idoc, raw);
			}
		}

	}


	/**
	 * Accepts a tid that is unknown, only checked, or rolled back, so a rolled-back transaction
	 * can be delivered again. A tid that is in progress or committed is refused.
	 */
	protected boolean onCheckTID(String tid)
	{
		LOGGER.debug("##### Entered [SAPJCoServerImpl.onCheckTID] with tid [" + tid + "] #####");

		boolean ret = false;
		Integer tidState = TID_MAP.get(tid);

		if (tidState == null)
		{
			// if no tid -> add and return true
			TID_MAP.put(tid, 0);
			ret = true;
			LOGGER.debug("### tid [" + tid + "] not present, adding to tidMap, returning [" + ret + "]");

		}
		else if (tidState == 0 || tidState == -1)
		{
			// if rolledback/created -> return true
			ret = true;
			LOGGER.debug("### tid [" + tid + "] created or rolled back, returning [" + ret + "]");
		}
		checkedTid = ret ? tid : "";
		return ret;
	}


	/**
	 * After removal, a later onCheckTID for the same tid finds no entry and accepts it as new.
	 */
	protected void onConfirmTID(String tid)
	{
		LOGGER.debug("##### Entered [SAPJCoServerImpl.onConfirmTID] with tid [" + tid + "] #####");
		// if confirmed no need to handle further -> remove tid from tidMap
		releaseTid(tid);
	}


	/**
	 * Runs the configured commit workflow with the tid wrapped in a TID element. The tid is marked
	 * committed (3) even when no workflow is configured or the workflow reports a negative status.
	 * Only an exception from the call leaves its state unchanged.
	 */
	protected void onCommit(String tid)
	{
		LOGGER.debug("##### Entered [SAPJCoServerImpl.onCommit] with tid [" + tid + "] #####");
		checkedTid = "";

		// 1. Get type of transaction
		String typ;
		switch (TID_MAP.get(tid))
		{
		case 1:
		{
			typ = "function";
			break;
		}
		case 2:
		{
			typ = "idoc";
			break;
		}
		default:
			typ = "";
			LOGGER.warn("TransactionId for unknown calltype detected. Check SAP JCo trace for problems.");
		}
		if (!"".equals(typ))
		{
			// 2. Get userid from config
			String userID = getConfigProp(typ + COMMIT_USER_ID);

			// 3. Commit workflow
			String workflowname = getConfigProp(typ + COMMIT_PROCESS);
			try
			{
				if (userID != null && !"".equals(userID) && workflowname != null && !"".equals(workflowname) && !"".equals(typ))
				{

					if (ixserv.executeWorkflow(userID, workflowname, null, "<TID>" + tid + "</TID>").getNumStatus() < 0)
					{
						LOGGER.error("Commit for :" + tid + " not possible.");
					}
				}
				else
				{
					if (LOGGER.isInfoEnabled())
					{
						if (workflowname != null && !"".equals(workflowname))
						{
							LOGGER.info("UserId for commit process not defined");
						}
						else
						{
							LOGGER.info("Commit process not defined.");
						}
						LOGGER.info("Ignoring commit request");
					}
				}
				// mark tid as committed
				TID_MAP.put(tid, 3);
			}
			catch (Exception e)
			{
				LOGGER.error("Commit for :" + tid + " not possible.", e);
			}
		}
		else
		{
			LOGGER.error("Rollback for :" + tid + " not possible for unknown transaction type.");
		}
	}


	/**
	 * Mirrors onCommit with the rollback settings. State -1 lets onCheckTID accept the tid again.
	 */
	protected void onRollback(String tid)
	{
		LOGGER.debug("##### Entered [SAPJCoServerImpl.onRollback] with tid [" + tid + "] #####");
		checkedTid = "";

		// 1. Get type of transaction
		String typ;
		switch (TID_MAP.get(tid))
		{
		case 1:
		{
			typ = "function";
			break;
		}
		case 2:
		{
			typ = "idoc";
			break;
		}
		default:
			typ = "";
			LOGGER.warn("TransactionId for unknown calltype detected. Check SAP JCo trace for problems.");
		}
		if (!"".equals(typ))
		{
			// 2. Get userid from config
			String userID = getConfigProp(typ + ROLLBACK_USER_ID);

			// 3. Rollback workflow
			String workflowname = getConfigProp(typ + ROLLBACK_PROCESS);
			try
			{
				if (userID != null && !"".equals(userID) && workflowname != null && !"".equals(workflowname) && !"".equals(typ))
				{

					if (!"".equals(userID) && !"".equals(workflowname) && !"".equals(typ))
					{
						if (ixserv.executeWorkflow(userID, workflowname, null, "<TID>" + tid + "</TID>").getNumStatus() < 0)
						{
							LOGGER.error("Rollback for :" + tid + " not possible.");
						}
					}
				}
				else
				{
					if (LOGGER.isInfoEnabled())
					{
						if (workflowname != null && !"".equals(workflowname))
						{
							LOGGER.info("UserId for rollback process not defined");
						}
						else
						{
							LOGGER.info("Rollback process not defined.");
						}
						LOGGER.info("Ignoring rollback request");
					}
				}
				// mark tid as rolled back
				TID_MAP.put(tid, -1);
			}
			catch (Exception e)
			{
				LOGGER.error("Rollback for :" + tid + " not possible.", e);
			}
		}
		else
		{
			LOGGER.error("Rollback for :" + tid + " not possible for unknown transaction type.");
		}
	}


	private void releaseTid(String tid)
	{
		LOGGER.debug("### Removing tid [" + tid + "] from tidMap");
		TID_MAP.remove(tid);
	}


	public RequestHandlerRepository getRequestHandlerRepository()
	{
		return handlers;
	}


	public void setRequestHandlerRepository(RequestHandlerRepository handlers)
	{
		this.handlers = handlers;
	}

	
	/**
	 * Reads a per instance property from the server properties and falls back
	 * to the global value from the X4 config.
	 */
	private String getConfigProp(String configKey)
	{
		// For example, function.commit.process is read as jcoserver.function.commit.process here
		// and as x4.jcoServer.function.commit.process in the global config. An empty per-instance
		// value also falls back.
		String prop = (String)properties.get("jcoserver." + configKey);
		if (prop == null || "".equals(prop))
		{
			if (LOGGER.isInfoEnabled())
			{
				LOGGER.info("Could not find per instance property jcoserver." + configKey);
				LOGGER.info("Trying to fetch global value x4.jcoServer." + configKey + "  from X4 config");
			}
			prop = X4ConfigFactory.get().getValue("x4.jcoServer." + configKey);
		}
		return prop;
	}
	
}
