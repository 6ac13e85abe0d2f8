/*
 * Passes RFC function calls and IDocs to workflows run through the i_iXjava server. Each request
 * is wrapped in an X4SAP XML document and handed to executeWorkflow (sync, which waits for a
 * Result) or startWorkflow (async). init must run first, since every handler reads settings and
 * ixserv, and setTID should come before handling so that the transaction ID lands on the root
 * element. For synchronous function calls the result is kept in myX4result, and handleExport later
 * copies its output and table sections back into the function, so handleInputSync must come before
 * handleExport on the same instance.
 */
package de.lanritro.integration.sapjcoserver.requesthandlers;

import com.sap.mw.idoc.IDoc;
import com.sap.mw.jco.JCO;

import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.sapjcoserver.IDocUtils;
import de.lanritro.integration.sapjcoserver.IRequestHandler;
import de.lanritro.integration.server.api.Result;
import de.lanritro.integration.server.api.i_iXjava;
import de.lanritro.integration.util.config.X4ConfigFactory;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;

import java.util.Date;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowStarter implements IRequestHandler {

	private static final String WORKFLOWNAME = "workflowname";
	private static final String USER_ID = "userID";
	private static final String FUNCTION_HANDLER_PROCESS = "function.handler.process";
	private static final String FUNCTION_HANDLER_USER_ID = "function.handler.userId";
	private static final String IDOC_HANDLER_PROCESS = "idoc.handler.process";
	private static final String IDOC_HANDLER_USER_ID = "idoc.handler.userId";
	private static final Logger LOGGER = LoggerFactory.getLogger(WorkflowStarter.class);

	/**
	 * Set by init and null until then, so a handler called before init fails with a
	 * NullPointerException on first access.
	 */
	private i_iXjava ixserv;
	private Map<Object, Object> settings;
	/**
	 * Holds the result of the last successful handleInputSync and is read by handleExport. It is
	 * only ever assigned, so a later export on the same instance sees the previous result.
	 */
	private X4Document myX4result = null;

	/**
	 * Set by setTID. createDoc writes it as attribute tid, while the IDoc handlers write it as TID
	 * and only when it is non-null.
	 */
	private String TID;

	@Override
	public void setTID(String tid) {
		TID = tid;
	}

	@Override
	public void handleExport(JCO.Function func) throws Exception {
		try {
			LOGGER.debug("Handling export WorkflowStarter");

			// With no stored result there is nothing to copy back, for example when
			// handleInputSync was never called or failed before the assignment.
			if (myX4result == null) {
				return;
			}
			
			LOGGER.debug("Comes from X4:\n" + myX4result.getAsDocument().asXML());
			JCO.ParameterList exports = func.getExportParameterList();
			JCO.ParameterList tables = func.getTableParameterList();
			Document doc = myX4result.getAsDocument();
	
			if (exports != null) {
				// Only the OUTPUT element under bapicall/output is handed to fromXML, which fills
				// the export fields from that fragment.
				exports.fromXML(doc.selectSingleNode("/X4SAP/bapicall/output/OUTPUT").asXML());
			}
	
			if (tables != null) {
				// Each child of TABLES names a table in the function's table list. The table is
				// looked up by that element name and filled from the element's XML.
				for (Node node : DOM4jUtils.selectNodes(doc, "/X4SAP/bapicall/table/TABLES/*")) {
					LOGGER.debug("Fill Table: " + node.getName());
					JCO.Table table = tables.getTable(node.getName());
					table.fromXML(node.asXML());
				}
			}
		} catch (Exception e) {
			// The error is logged and then rethrown, so the caller still sees the failure.
			LogHelper.generalError(e);
			throw e;
		}
	}

	/**
	 * Builds the request by string concatenation: an X4SAP root carrying the TID, then a bapicall
	 * element named after the function, then input, output and table sections. Each section holds
	 * its list's own XML, or is an empty element when the list is null. A null TID appears as the
	 * text null. The output and table paths match the ones handleExport reads back.
	 */
	private String createDoc(JCO.Function func) throws Exception {
		LOGGER.debug(func.toString());

		JCO.ParameterList imports = func.getImportParameterList();
		JCO.ParameterList exports = func.getExportParameterList();
		JCO.ParameterList tables = func.getTableParameterList();

		String doc = "<X4SAP tid=\"" + this.TID + "\">\n\t<bapicall name=\"" + func.getName() + "\">";
		if (imports != null)
			doc += "<input>" + imports.toXML() + "</input>";
		else
			doc += "<input/>";

		if (exports != null)
			doc += "<output>" + exports.toXML() + "</output>";
		else
			doc += "<output/>";

		if (tables != null)
			doc += "<table>" + tables.toXML() + "</table>";
		else
			doc += "<table/>";

		doc += "</bapicall></X4SAP>";
		return doc;
	}

	@Override
	public void handleInputSync(JCO.Function func) throws Exception {
		LOGGER.debug("Starting handling inputSync WorkflowStarter: " + new Date() );
		String doc = createDoc(func);
		String userID = getConfigProp(FUNCTION_HANDLER_USER_ID);
		String workflowname = getConfigProp(FUNCTION_HANDLER_PROCESS);
		
		try {
			// A negative numeric status counts as failure. The result's text becomes the exception
			// message, so it reaches both the error log and the caller.
			Result res = ixserv.executeWorkflow(userID, workflowname, null, doc);
	
			if (res.getNumStatus() < 0)
				throw new Exception(res.getResultAsX4Document().getAsString());
	
			// Stored only after a non-negative status, for handleExport to copy back.
			this.myX4result = res.getResultAsX4Document();
		}catch (Exception e) {
			LOGGER.error("Error calling X4 sync: " + e.getMessage());
			throw e;
		}
	}

	@Override
	public void handleInputAsync(JCO.Function func) throws Exception {
		LOGGER.debug("Starting handling inputAsync WorkflowStarter: " + new Date() );
		String doc = createDoc(func);
		String userID = getConfigProp(FUNCTION_HANDLER_USER_ID);
		String workflowname = getConfigProp(FUNCTION_HANDLER_PROCESS);
		
		try{
			// Nothing is read back from the async start, so no result is stored for handleExport.
			ixserv.startWorkflow(userID, workflowname, null, doc);
		}catch (Exception e) {
			LOGGER.error("Error calling X4 sync: " + e.getMessage());
			throw e;
		}
	}

	@Override
	public void init(i_iXjava ixserv, Map<Object, Object> settings) {
		this.settings = settings;
		this.ixserv = ixserv;
	}

	@Override
	public void handleIDocSync(IDoc.Document idoc, boolean raw) throws Exception {
		if(LOGGER.isDebugEnabled())
			LOGGER.debug("Entering handleIDocSync");
		
		String userID = getConfigProp(IDOC_HANDLER_USER_ID);
		String workflowname = getConfigProp(IDOC_HANDLER_PROCESS);
		
		// getConfigProp returns an empty string rather than null when every lookup fails, so this
		// length check covers the unconfigured case. The IDoc is then dropped with only an error
		// log and no exception.
		if (userID.length() == 0 || workflowname.length() == 0) {
			LOGGER.error("Missing userID or process! Aborting.");
			return;
		}
		
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("X4SAP");

		if (TID != null)
			root.addAttribute("TID", TID);

		// The raw flag decides whether IDocUtils.rawIDoc or convertIDoc builds the single child
		// element placed under the root.
		if (raw)
			root.add(IDocUtils.rawIDoc(idoc));
		else
			root.add(IDocUtils.convertIDoc(idoc));

		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("Received IDoc:");
			LOGGER.debug(doc.asXML());
			LOGGER.debug("Executing process " + workflowname);
		}
		
		try{
			Result res = ixserv.executeWorkflow(userID, workflowname, null, doc.asXML());
			
			if (res.getNumStatus() < 0)
				throw new Exception(res.getResultAsX4Document().getAsString());
		}catch (Exception e) {
			LOGGER.error("Error calling X4 sync: " + e.getMessage());
			throw e;
		}
	}

	@Override
	public void handleIDocASync(IDoc.Document idoc, boolean raw) throws Exception {
		String userID = getConfigProp(IDOC_HANDLER_USER_ID);
		String workflowname = getConfigProp(IDOC_HANDLER_PROCESS);
		
		if (userID.length() == 0 || workflowname.length() == 0) {
			LOGGER.error("Missing userID or process! Aborting.");
			return;
		}
		
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("X4SAP");
		
		if (TID != null)
			root.addAttribute("TID", TID);

		if (raw)
			root.add(IDocUtils.rawIDoc(idoc));
		else
			root.add(IDocUtils.convertIDoc(idoc));

		try {
			ixserv.startWorkflow(userID, workflowname, null, doc.asXML());
		}catch (Exception e) {
			LOGGER.error("Error calling X4 async: " + e.getMessage());
			throw e;
		}
	}

	@Override
	public void handleIDocsSync(IDoc.DocumentList documentList, boolean raw) throws Exception {
		String userID = getConfigProp(IDOC_HANDLER_USER_ID);
		String workflowname = getConfigProp(IDOC_HANDLER_PROCESS);
		
		if (userID.length() == 0 || workflowname.length() == 0) {
			LOGGER.error("Missing userID or process! Aborting.");
			return;
		}
		
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("X4SAP");
		
		if (TID != null)
			root.addAttribute("TID", TID);

		// Every IDoc in the list is appended under the one root, so the workflow runs once for the
		// whole batch rather than once per IDoc.
		IDoc.DocumentIterator iterator = documentList.iterator();

		LOGGER.debug("handleRequest IDoc count: " + documentList.size());

		while (iterator.hasNext()) {
			IDoc.Document idoc = (IDoc.Document) iterator.next();

			if (raw)
				root.add(IDocUtils.rawIDoc(idoc));
			else
				root.add(IDocUtils.convertIDoc(idoc));
		}

		try{
			Result res = ixserv.executeWorkflow(userID, workflowname, null, doc.asXML());
	
			if (res.getNumStatus() < 0)
				throw new Exception(res.getResultAsX4Document().getAsString());
		}catch (Exception e) {
			LOGGER.error("Error calling X4 sync: " + e.getMessage());
			throw e;
		}
	}

	@Override
	public void handleIDocsASync(IDoc.DocumentList documentList, boolean raw) throws Exception {
		String userID = getConfigProp(IDOC_HANDLER_USER_ID);
		String workflowname = getConfigProp(IDOC_HANDLER_PROCESS);
		
		if (userID.length() == 0 || workflowname.length() == 0) {
			LOGGER.error("Missing userID or process! Aborting.");
			return;
		}
		
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("X4SAP");
		
		if (TID != null)
			root.addAttribute("TID", TID);

		IDoc.DocumentIterator iterator = documentList.iterator();

		LOGGER.debug("handleRequest IDoc count: " + documentList.size());

		while (iterator.hasNext()) {
			IDoc.Document idoc = (IDoc.Document) iterator.next();

			if (raw)
				root.add(IDocUtils.rawIDoc(idoc));
			else
				root.add(IDocUtils.convertIDoc(idoc));
		}
		try{
			ixserv.startWorkflow(userID, workflowname, null, doc.asXML());
		}catch (Exception e) {
			LOGGER.error("Error calling X4 async: " + e.getMessage());
			throw e;
		}
	}

	/**
	 * Returns the first non-empty value from three places: a short handler setting chosen from the
	 * key's name, then the per-instance setting jcoserver.<key>, then the global X4 config value
	 * x4.jcoServer.<key>. For example, idoc.handler.userId tries userID, then
	 * jcoserver.idoc.handler.userId, then x4.jcoServer.idoc.handler.userId.
	 */
	private String getConfigProp(String configKey) {
		String prop = null;
		//get props from handler settings
		if (configKey.toLowerCase().contains(USER_ID.toLowerCase())) {
			prop = (String) settings.get(USER_ID);
		} else if (configKey.toLowerCase().contains("process")) {
			prop = (String) settings.get(WORKFLOWNAME);
		}
		
		//if not found in settings take from per instance properties
		if (prop == null || "".equals(prop)) {
			prop = (String) settings.get("jcoserver." + configKey);
		}

		//if still not found fetch from global properties
		if (prop == null || "".equals(prop)) {
			if(LOGGER.isInfoEnabled()) {
				LOGGER.info("Could not find per instance property jcoserver." + configKey);
				LOGGER.info("Trying to fetch global value x4.jcoServer." + configKey + "  from X4 config");
			}
			
			prop = X4ConfigFactory.get().getValue("x4.jcoServer." + configKey);
		}
		// Null is turned into an empty string so that callers can call length() without a null
		// check.
		return prop == null ? "" : prop;
	}
	
}
