/*
 * STAND-IN for com.sap.mw.jco.JCO of SAP JCo 2 (SAP's Java Connector, not served by a package
 * registry). Only the members this project calls, plus a local entry point
 * (Server.dispatchRequest) to hand a call to a started server, since no SAP system can be
 * reached here. Servers do not connect to an SAP gateway; clients, pools and repositories
 * connect to nothing. Parameter lists hold their values as XML-shaped records:
 * <NAME><FIELD>value</FIELD><STRUCT>..</STRUCT><TABLE><item>..</item></TABLE></NAME>.
 */
package com.sap.mw.jco;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class JCO {

	// server state bits
	static final int STATE_STOPPED = 1;
	static final int STATE_STARTED = 2;
	static final int STATE_LISTENING = 8;

	private static final List<ServerErrorListener> ERROR_LISTENERS = new CopyOnWriteArrayList<>();
	private static final List<ServerExceptionListener> EXCEPTION_LISTENERS = new CopyOnWriteArrayList<>();
	private static final List<ServerStateChangedListener> STATE_LISTENERS = new CopyOnWriteArrayList<>();
	private static final Set<String> POOLS = ConcurrentHashMap.newKeySet();

	public static void addServerErrorListener(ServerErrorListener listener) {
		ERROR_LISTENERS.add(listener);
	}

	public static void addServerExceptionListener(ServerExceptionListener listener) {
		EXCEPTION_LISTENERS.add(listener);
	}

	public static void addServerStateChangedListener(ServerStateChangedListener listener) {
		STATE_LISTENERS.add(listener);
	}

	/**
	 * @throws JCO.Exception if a pool of that name exists already
	 */
	public static void addClientPool(String name, int maxConnections, Properties properties) {
		// maxConnections and properties are ignored and only the name is recorded, so a repeated
		// name is the only failure; in JCo 2 the pool keeps them to open up to maxConnections
		// connections to SAP.
		if (!POOLS.add(name)) {
			throw new JCO.Exception("Pool " + name + " already exists");
		}
	}

	public static Client createClient(Properties properties) {
		return new Client();
	}

	/**
	 * The pool is never used, so no function metadata is looked up, whereas JCo 2's repository
	 * fetches it from SAP over that pool.
	 */
	public static IRepository createRepository(String name, String poolName) {
		return new BasicRepository(name);
	}

	public static IRepository createRepository(String name, Client client) {
		return new BasicRepository(name);
	}

	public static class Exception extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public Exception(String message) {
			super(message);
		}
	}

	public interface ServerErrorListener {
		void serverErrorOccurred(Server server, Error error);
	}

	public interface ServerExceptionListener {
		void serverExceptionOccurred(Server server, java.lang.Exception exception);
	}

	public interface ServerStateChangedListener {
		void serverStateChangeOccurred(Server server, int oldState, int newState);
	}

	/** A connection to an SAP system; the stand-in is never connected. */
	public static class Client {
		Client() {
		}
	}

	public static class BasicRepository implements IRepository {
		private final String name;

		public BasicRepository(String name) {
			this.name = name;
		}

		@Override
		public String getName() {
			return name;
		}
	}

	/** Field descriptions of a function or structure. */
	public static class MetaData {
		private final String name;
		private final List<String> fields = new ArrayList<>();

		public MetaData(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void addInfo(String name, int type, int length, int offset, int decimals) {
			addInfo(name, type, length, offset, decimals, 0, null);
		}

		public void addInfo(String name, int type, int length, int offset, int decimals, int flags, String tabMeta) {
			fields.add(name + "(type=" + type + ", length=" + length + ", offset=" + offset + ", decimals=" + decimals
					+ ", flags=" + flags + (tabMeta == null ? "" : ", tab_meta=" + tabMeta) + ")");
		}

		@Override
		public String toString() {
			return "MetaData " + name + " " + fields;
		}
	}

	/**
	 * Named values: a String, a nested Record (structure) or a Table per field, kept in order.
	 */
	public static class Record {
		private final String name;
		private final Map<String, Object> values = new LinkedHashMap<>();

		public Record(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		Object get(String field) {
			return values.get(field);
		}

		public String toXML() {
			StringBuilder sb = new StringBuilder();
			sb.append('<').append(name).append('>');
			for (Map.Entry<String, Object> entry : values.entrySet()) {
				Object value = entry.getValue();
				if (value instanceof Record) {
					sb.append(((Record) value).toXML());
				} else if (value instanceof Table) {
					sb.append(((Table) value).toXML());
				} else {
					sb.append('<').append(entry.getKey()).append('>').append(escape((String) value)).append("</").append(entry.getKey()).append('>');
				}
			}
			sb.append("</").append(name).append('>');
			return sb.toString();
		}

		/**
		 * Sets the fields named by the children of the root element; other fields keep their
		 * values. A child holding item elements (or any child of a TABLES list) is a table, a child
		 * holding other elements a structure, any other child a plain value.
		 */
		public void fromXML(String xml) {
			fill(parse(xml));
		}

		void fill(Element element) {
			for (Element child : element.elements()) {
				String field = child.getName();
				Object old = values.get(field);
				if (old instanceof Table) {
					((Table) old).fill(child);
				} else if (old instanceof Record) {
					((Record) old).fill(child);
				} else if ("TABLES".equals(name) || child.element("item") != null) {
					Table table = new Table(field);
					table.fill(child);
					values.put(field, table);
				} else if (!child.elements().isEmpty()) {
					Record structure = new Record(field);
					structure.fill(child);
					values.put(field, structure);
				} else {
					values.put(field, child.getText());
				}
			}
		}
	}

	public static class ParameterList extends Record {
		public ParameterList(String name) {
			super(name);
		}

		/**
		 * @throws JCO.Exception if the list has no table of that name
		 */
		public Table getTable(String name) {
			Object value = get(name);
			if (!(value instanceof Table)) {
				throw new JCO.Exception("Field " + name + " of " + getName() + " is not a table");
			}
			return (Table) value;
		}
	}

	/** Rows of records, written as item elements. */
	public static class Table {
		private final String name;
		private final List<Record> rows = new ArrayList<>();

		public Table(String name) {
			this.name = name;
		}

		public String toXML() {
			StringBuilder sb = new StringBuilder();
			sb.append('<').append(name).append('>');
			for (Record row : rows) {
				sb.append(row.toXML());
			}
			sb.append("</").append(name).append('>');
			return sb.toString();
		}

		/** Replaces all rows with the item elements of the root element. */
		public void fromXML(String xml) {
			fill(parse(xml));
		}

		void fill(Element element) {
			rows.clear();
			for (Element item : element.elements("item")) {
				Record row = new Record("item");
				row.fill(item);
				rows.add(row);
			}
		}
	}

	public static class Request extends ParameterList {
		public Request(String name) {
			super(name);
		}
	}

	public static class Response extends ParameterList {
		public Response(String name) {
			super(name);
		}
	}

	/** A function call with its import, export and table parameter lists (each may be null). */
	public static class Function {
		private final String name;
		private final ParameterList importParameterList;
		private final ParameterList exportParameterList;
		private final ParameterList tableParameterList;

		public Function(String name, ParameterList importParameterList, ParameterList exportParameterList, ParameterList tableParameterList) {
			this.name = name;
			this.importParameterList = importParameterList;
			this.exportParameterList = exportParameterList;
			this.tableParameterList = tableParameterList;
		}

		public String getName() {
			return name;
		}

		public ParameterList getImportParameterList() {
			return importParameterList;
		}

		public ParameterList getExportParameterList() {
			return exportParameterList;
		}

		public ParameterList getTableParameterList() {
			return tableParameterList;
		}

		@Override
		public String toString() {
			return "Function " + name;
		}
	}

	/**
	 * An RFC server. start() and stop() only change the state (listening or stopped); calls are
	 * handed to it locally with dispatchRequest.
	 */
	public static class Server {
		protected Properties properties;
		private volatile int state = STATE_STOPPED;

		/**
		 * The repository is ignored here, while a JCo 2 server looks up the metadata of incoming
		 * functions in it.
		 */
		public Server(Properties properties, IRepository repository) {
			this.properties = new Properties();
			this.properties.putAll(properties);
		}

		public String getProgID() {
			return properties.getProperty("jco.server.progid");
		}

		public String getProperty(String key) {
			return properties.getProperty(key);
		}

		public void start() {
			changeState(STATE_STARTED | STATE_LISTENING);
		}

		public void stop() {
			changeState(STATE_STOPPED);
		}

		private void changeState(int newState) {
			int oldState = state;
			state = newState;
			if (oldState != newState) {
				for (ServerStateChangedListener listener : STATE_LISTENERS) {
					listener.serverStateChangeOccurred(this, oldState, newState);
				}
			}
		}

		protected void handleRequest(Function function) throws java.lang.Exception {
		}

		protected void handleRequest(Request request, Response response) throws java.lang.Exception {
		}

		protected boolean onCheckTID(String tid) {
			return true;
		}

		protected void onConfirmTID(String tid) {
		}

		protected void onCommit(String tid) {
		}

		protected void onRollback(String tid) {
		}

		/** Hands a synchronous RFC call to the server. */
		public void dispatchRequest(Function function) throws java.lang.Exception {
			dispatch(() -> handleRequest(function), null);
		}

		/** Hands a transactional RFC call (tRFC) with the transaction id to the server. */
		public void dispatchRequest(Function function, String tid) throws java.lang.Exception {
			dispatch(() -> handleRequest(function), tid);
		}

		protected interface Call {
			void run() throws java.lang.Exception;
		}

		/**
		 * Runs a call the way the SAP gateway drives it: with a tid, the tid is checked first (a
		 * refused tid was executed already and is skipped), then committed and confirmed, or
		 * rolled back when the call fails. Failures are reported to the listeners and rethrown.
		 */
		protected void dispatch(Call call, String tid) throws java.lang.Exception {
			if ((state & STATE_LISTENING) == 0) {
				throw new JCO.Exception("Server " + getProgID() + " is not started");
			}
			if (tid != null && !onCheckTID(tid)) {
				return;
			}
			try {
				call.run();
			} catch (java.lang.Exception e) {
				if (tid != null) {
					onRollback(tid);
				}
				for (ServerExceptionListener listener : EXCEPTION_LISTENERS) {
					listener.serverExceptionOccurred(this, e);
				}
				throw e;
			} catch (Error e) {
				for (ServerErrorListener listener : ERROR_LISTENERS) {
					listener.serverErrorOccurred(this, e);
				}
				throw e;
			}
			if (tid != null) {
				onCommit(tid);
				onConfirmTID(tid);
			}
		}
	}

	static Element parse(String xml) {
		try {
			return DocumentHelper.parseText(xml).getRootElement();
		} catch (DocumentException e) {
			throw new JCO.Exception("Invalid XML: " + e.getMessage());
		}
	}

	static String escape(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
