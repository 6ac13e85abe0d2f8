/*
 * Builds SAP JCo server objects whose incoming function calls are dispatched through a handler
 * table read from an XML method-definitions document. The first call to
 * createRequestHandlerRepository parses that document with the inner SAX handler and creates the
 * shared function and IDoc repositories, using either a named client pool or direct clients built
 * from the factory's properties. Later calls reuse the parsed table and repositories.
 * setProperties must therefore run before the first server is created, as main does. main loads a
 * properties file, creates the configured number of servers and starts each one.
 */
package de.lanritro.integration.sapjcoserver;

import com.sap.mw.idoc.IDoc;
import com.sap.mw.idoc.jco.JCoIDoc;
import com.sap.mw.jco.IRepository;
import com.sap.mw.jco.JCO;

import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.server.api.i_iXjava;
import de.lanritro.integration.server.iXserv;
import de.lanritro.integration.util.X4XMLReaderFactory;
import de.lanritro.integration.util.config.X4ConfigFactory;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.EmptyStackException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <p><b>X4JCoServerFactory ist eine Fabrikklasse fuer SAPJCoServerImpl Objekte.</b></p>
 */
public class X4JCoServerFactory {

    static final Logger LOGGER = LoggerFactory.getLogger(X4JCoServerFactory.class);

    /**
     * When true, exceptions swallowed while reading a start tag in the definitions handler are
     * printed to standard error; parsing continues either way.
     */
    public static boolean DEBUG = true;

    public static String MODULE_NAME = "X4JCoServer";

    /**
     * Handed unchanged to every server and every RequestHandlerRepository this factory creates.
     */
    private final i_iXjava ixserv;

    /**
     * Connection and pool settings, read by JCO.createClient, JCO.addClientPool and each server.
     * The repositories are built from whatever these hold at the first
     * createRequestHandlerRepository call.
     */
    private final Properties properties;

    //Repository ist globales Objekt!
    private IRepository repository = null;

    //idoc repository is also global
    private IDoc.Repository idocRep = null;

    //Handler Repository ist lokales Objekt!
    private Hashtable<String, HandlerRepositoryRecord> handlers = null;

    /**
     * Each construction registers one more ServerListener with JCo's error, exception and
     * state-change listener lists.
     */
    public X4JCoServerFactory(i_iXjava ixserv)
    {
        this.ixserv = ixserv;
        properties = new Properties();

        ServerListener listen = new ServerListener();

        JCO.addServerErrorListener(listen);
        JCO.addServerExceptionListener(listen);
        JCO.addServerStateChangedListener(listen);
    }

    /**
     * Always returns a fresh factory, so each call also registers another listener.
     */
    public static X4JCoServerFactory getFactory(i_iXjava ixserv)
    {
        return new X4JCoServerFactory(ixserv);
    }

    /**
     * Copies the entries into the factory's own Properties object, so the caller's object is not
     * kept.
     */
    public void setProperties(Properties prop)
    {
        properties.clear();
        properties.putAll(prop);
    }

    /**
     * The URL comes from the x4.jcoServer.methodsURL config key. A missing or blank value throws
     * here instead of being logged, unlike the two-argument overload.
     */
    public JCO.Server createServer(String id)
    {
        String methodDefinitions = X4ConfigFactory.get().getValue("x4.jcoServer.methodsURL");

        if (methodDefinitions == null || methodDefinitions.trim().equalsIgnoreCase("")) {
            throw new IllegalArgumentException("Handler repository not created - x4.jcoServer.methodsURL is missing in X4Config.xml.");
        }

        return createServer(methodDefinitions, id);

    }

    /**
     * Returns null when creation fails, so callers must check the result.
     * IllegalArgumentException, including NumberFormatException from a bad poolSize, is logged
     * with its own message; anything else goes to LogHelper.
     */
    public JCO.Server createServer(String definitionsUrl, String id)
    {

        LOGGER.info("Creating new SAP JCo server.");
        SAPJCoServerImpl server = null;

        try {

            // Only the first call on this factory parses definitionsUrl; later calls reuse the
            // handler table and repositories.
            RequestHandlerRepository handRep = createRequestHandlerRepository(definitionsUrl);

            // repository and idocRep were assigned by the preceding call, so the call order here
            // matters.
            server = new SAPJCoServerImpl(properties, handRep, repository, idocRep, id, ixserv);
            LOGGER.info("Creating new SAP JCo server ok.");
        } catch (IllegalArgumentException e) {
            LOGGER.error("JCo server could not be started", e);
        } catch (Exception e) {
            LogHelper.generalError(e);
        }

        return server;
    }

    /**
     * Returns the Repository.
     * 
     * @return IRepository
     */
    public IRepository getRepository()
    {
        return repository;
    }

    /**
     * Create the RequestHandlerRepository. Hint: Call this method only once! because it takes
     * of resources. and it is unnecesarry to call it for each server instance.
     *
     * @throws Exception
     */
    public RequestHandlerRepository createRequestHandlerRepository(String definitionsUrl) throws Exception
    {
        LOGGER.info("Creating repository.");
        // The null repository marks a first call. On any later call parsing is skipped and
        // definitionsUrl is ignored, but a new wrapper is still returned over the same handlers
        // table.
        if (repository == null) {

            // handlers stays null until this point, so the table exists only after a first call
            // has got past this line.
            handlers = new Hashtable<>();

            if (definitionsUrl == null || definitionsUrl.trim().equalsIgnoreCase("")) {
                throw new IllegalArgumentException("Handler repository not created - methodsURL is null or empty");
            }

            InputStream definitions = null;

            if (definitionsUrl.startsWith("res://")) {
                definitions = X4JCoServerFactory.class.getClassLoader()
                        .getResourceAsStream(definitionsUrl.substring("res://".length()));
            } else {

                definitions = (new URL(definitionsUrl)).openStream();
            }

            //optionally wrap the definitions stream with the configured handler class
            String propertiesUrlStreamHandler = X4ConfigFactory.get().getValue("x4.jcoServer.methodsURLstreamHandlerClass");
            // When the config names a stream handler class, the raw definitions stream is passed
            // through X4ConfigFactory.wrapStreamRequired before parsing.
            if (propertiesUrlStreamHandler != null) {
                definitions = X4ConfigFactory.wrapStreamRequired(definitions, propertiesUrlStreamHandler);
            }

            XMLReader reader = X4XMLReaderFactory.createXMLReader();

            // The handler writes into the same handlers table that is later passed to
            // RequestHandlerRepository.
            reader.setContentHandler(new DefinitionsHandler(handlers));

            // try-with-resources closes the definitions stream even when parsing throws.
            try (InputStream sourceStream = definitions) {
                reader.parse(new InputSource(sourceStream));
            }

            // Only the string TRUE, in any case, turns pooling on; any other value or a missing
            // key uses direct clients.
            if (properties.get("usePool") != null && ((String) properties.get("usePool")).equalsIgnoreCase("TRUE")) {
                // poolSize defaults to 1 and poolName to X4JCOServerPool.
                int poolSize = Integer.parseInt(properties.getProperty("poolSize", "1"));
                String poolName = properties.getProperty("poolName", "X4JCOServerPool");

                try {
                    //Pool gibts schon:
                    JCO.addClientPool(poolName, poolSize, properties);
                } catch (Exception e) {
                    // A failed addClientPool, for example because the pool name already exists, is
                    // only logged, and the repositories below still use that pool name.
                    LOGGER.warn(e.getMessage());
                }

                repository = JCO.createRepository("X4JCoServerRepository", poolName);
                idocRep = JCoIDoc.createRepository("X4IDocServerRepository", poolName);
            } else {

                // The function repository and the IDoc repository each get their own client
                // created from the same properties.
                repository = JCO.createRepository("X4JCoServerRepository", JCO.createClient(properties));
                idocRep = JCoIDoc.createRepository("X4IDocServerRepository", JCO.createClient(properties));
            }

            LOGGER.info("Creating repository OK.");
        }

        return new RequestHandlerRepository(ixserv, handlers, properties);
    }

    /**
     * Handler for reading the method definitions XML into handler repository records.
     */
    private class DefinitionsHandler extends DefaultHandler {

        /**
         * The factory's handler table; each finished method element with a class is put into it
         * under its name.
         */
        private final Hashtable<String, HandlerRepositoryRecord> handlers;
        /**
         * Names of the currently open elements, innermost last. endElement removes the last one to
         * learn which element is closing.
         */
        private final Vector<String> buffer = new Vector<>();
        /**
         * Name of the most recently opened element, cleared at every end tag. So the content
         * checks in endElement fire only for the innermost element. For example, in method
         * containing name X, the end of name sees name and stores X, while the end of method sees
         * an empty string and is detected only through buffer.
         */
        private String lastName = "";
        private String name = "";
        private String className = "";
        /**
         * metainfo entries of the method being read, emptied once its method element closes.
         */
        private final Vector<MetaInfo> meta = new Vector<>();
        /**
         * Reset to false at each method start and set only by a wait_for_result element whose text
         * is true.
         */
        private boolean wait_for_result = false;

        private HandlerRepositoryRecord record;
        private Map<String, String> handlerSettings;
        private String propertyName;

        public DefinitionsHandler(IRepository repository, Hashtable<String, HandlerRepositoryRecord> handlers)
        {
            this.handlers = handlers;
        }

        public DefinitionsHandler(Hashtable<String, HandlerRepositoryRecord> handlers)
        {
            this.handlers = handlers;
        }

        /**
         * One buffer per open element, pushed at start and popped at end, so text inside a nested
         * element is not mixed into its parent's text.
         */
        private final Stack<StringBuffer> stringstack = new Stack<>();

        @Override
        public void characters(char ch[], int start, int length) throws SAXException
        {
            StringBuffer stuff;
            try {
                // A SAX parser may deliver one element's text in several chunks, so they are
                // appended to the top buffer. Text arriving with no buffer on the stack gets a new
                // one pushed.
                stuff = stringstack.peek();
            } catch (RuntimeException e) {
                stuff = new StringBuffer();
                stringstack.push(stuff);
                LOGGER.info("stringstack was not prepared, corrected that");
            }
            stuff.append(ch, start, length);
            if (LOGGER.isDebugEnabled()) {
                String chunk = new String(ch, start, length);
                LOGGER.debug("received chunk >" + chunk + "<");
                LOGGER.debug("buffercontent >" + stringstack.peek().toString() + "<");

            }
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
        {
            // Without namespace processing the parser may report an empty local name, so the
            // qualified name is used.
            if (localName.length() == 0) {
                localName = qName;
            }
            stringstack.push(new StringBuffer());

            buffer.add(localName);

            lastName = localName;
            try {
                //todo: wait_for_result of startElement brauch ich sowas?
                if ("wait_for_result".equals(lastName)) {

                }

                // The new record is the one later child elements such as wait_for_result write
                // into.
                if ("method".equals(lastName)) {
                    wait_for_result = false;
                    record = new HandlerRepositoryRecord();
                }

                //collects meta info for the current method
                if ("metainfo".equals(lastName)) {
                    // Length, Offset and Decimals are required numbers. A missing or non-numeric
                    // value makes parseInt throw, the outer catch swallows it, and this metainfo
                    // is never added.
                    MetaInfo metainfo = new MetaInfo();
                    metainfo.name = attributes.getValue("Name");
                    metainfo.type = resolveType(attributes.getValue("Type"));
                    metainfo.length = Integer.parseInt(attributes.getValue("Length"));
                    metainfo.offset = Integer.parseInt(attributes.getValue("Offset"));
                    metainfo.decimals = Integer.parseInt(attributes.getValue("Decimals"));
                    // resolveParameter does not throw, so has7param ends up true exactly when a
                    // Tab_meta attribute is present, even an empty one.
                    try {
                        metainfo.flags = resolveParameter(attributes.getValue("Flags"));
                        metainfo.tab_meta = attributes.getValue("Tab_meta");
                        if (metainfo.tab_meta == null) {
                            throw new Exception("");
                        }
                        metainfo.has7param = true;
                    } catch (Exception e) {
                        metainfo.has7param = false;
                    }
                    meta.add(metainfo);
                }

                if ("property".equals(lastName)) {
                    propertyName = attributes.getValue("Name");
                }

                if ("properties".equals(lastName)) {
                    // A fresh settings map per properties element; each property end tag adds one
                    // entry to it.
                    handlerSettings = new Hashtable<>();
                }

            } catch (Exception e) {
                // Any failure while reading a start tag is swallowed, so parsing goes on with the
                // next element.
                if (DEBUG) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            if (localName.length() == 0) {
                localName = qName;
            }

            LOGGER.debug("End element: " + localName);
            String content;
            try {
                //pop the content of the finished element from the stack
                StringBuffer contentBuffer = stringstack.pop();
                content = contentBuffer.toString();
            } catch (EmptyStackException e) {
                //empty string should be no problem
                content = "";
            }
            LOGGER.debug("content: >" + content + "<");
            String contentTrimmed = content.trim();
            LOGGER.debug("content trimmed: >" + contentTrimmed + "<");

            if ("wait_for_result".equals(lastName)) {
                // Only the text true, in any case, sets the flag; otherwise the false set at
                // method start is kept and written back to the record.
                if ("true".equalsIgnoreCase(contentTrimmed))
                    wait_for_result = true;
                record.setWait_for_result(wait_for_result);
            }

            if ("name".equals(lastName)) {
                name = contentTrimmed;
            }

            if ("class".equals(lastName)) {
                className = contentTrimmed;
            }

            if ("type".equals(lastName))
                try {
                    // The value is only checked: non-integer text is logged and then ignored.
                    Integer.parseInt(contentTrimmed);
                } catch (NumberFormatException e) {
                    LOGGER.error("type contains unparsable data (Integer): >" + contentTrimmed + "<", e);
                }

            if ("property".equals(lastName)) {
                // The name attribute saved at the property start is the key, and the trimmed text
                // is the value.
                handlerSettings.put(propertyName, contentTrimmed);
            }

            //destroy this element entry of the buffer vector...buffer-objekt
            String removed = buffer.remove(buffer.size() - 1);
            //when a method element is completed, build its MetaData and register the handler
            if ("method".equals(removed)) {
                // Metadata is assembled under the most recently read name from every metainfo
                // collected since the method began.
                JCO.MetaData metadata = new JCO.MetaData(name);

                for (int i = 0; i < meta.size(); i++) {
                    MetaInfo info = meta.get(i);

                    if (info.has7param) {
                        // The seven-argument form passes flags and table metadata, and an empty
                        // Tab_meta becomes null.
                        metadata.addInfo(
                                info.name,
                                info.type,
                                info.length,
                                info.offset,
                                info.decimals,
                                info.flags,
                                info.tab_meta.equals("") ? null : info.tab_meta);
                    } else {
                        metadata.addInfo(
                                info.name,
                                info.type,
                                info.length,
                                info.offset,
                                info.decimals);
                    }
                }
                LOGGER.debug("Insert into repository: " + metadata.getName());
                LOGGER.debug(metadata.toString());

                //add the handler addres under the message name to the handler repository
                if (!"".equals(className)) {
                    // The record is registered only when a class name was read. A later method
                    // with the same name replaces it in the Hashtable, and settings are cleared so
                    // the next method does not inherit them.
                    record.setClassName(className);
                    record.setWait_for_result(wait_for_result);
                    record.setSettings(handlerSettings);
                    //handler  in handlerrepository
                    handlers.put(name, record);
                    handlerSettings = null;
                }

                //clear the metadata for the next one
                meta.removeAllElements();
            }

            // Cleared so that closing an enclosing element does not re-run the content checks
            // above.
            lastName = "";
        }

        /**
         * A numeric string is used as is, so 8 gives 8; known names map to JCo type codes, so INT
         * gives 8 and TIME gives 3. Null or an unknown name falls through to 0, the same code as
         * CHAR.
         */
        private int resolveType(String type)
        {
            try {
                return Integer.parseInt(type);
            } catch (Exception e) {
                // not numeric, resolve by type name
            }

            if ("CHAR".equals(type))
                return 0;
            if ("INT".equals(type))
                return 8;
            if ("INT1".equals(type))
                return 10;
            if ("INT2".equals(type))
                return 9;
            if ("BCD".equals(type))
                return 2;
            if ("BYTE".equals(type))
                return 4;
            if ("DATE".equals(type))
                return 1;
            if ("EXCEPTION".equals(type))
                return 98;
            if ("FLOAT".equals(type))
                return 7;
            if ("INVALID".equals(type))
                return -1;
            if ("ITAB".equals(type))
                return 5;
            if ("NUM".equals(type))
                return 6;
            if ("STRING".equals(type))
                return 29;
            if ("STRUCTURE".equals(type))
                return 17;
            if ("TABLE".equals(type))
                return 99;
            if ("TIME".equals(type))
                return 3;
            if ("XSTRING".equals(type))
                return 30;
            return 0;
        }

        /**
         * Works the same way as resolveType: IMPORT gives 1 and OPTIONAL gives 4. Only a single
         * name is recognised, and null or unknown text gives 0.
         */
        private int resolveParameter(String type)
        {
            try {
                return Integer.parseInt(type);
            } catch (Exception e) {
                // not numeric, resolve by parameter name
            }

            if ("EXPORT".equals(type))
                return 2;
            if ("IMPORT".equals(type))
                return 1;
            if ("INACTIVE".equals(type))
                return 16;
            if ("OPTIONAL".equals(type))
                return 4;
            if ("UNINITIALIZED".equals(type))
                return 8;
            return 0;
        }

    }

    /**
     * Attribute values of one metainfo element. has7param chooses which addInfo overload
     * endElement calls.
     */
    class MetaInfo {

        public String name = null;
        public int type = 0;
        public int length = 0;
        public int offset = 0;
        public int decimals = 0;
        public int flags = 0;
        public String tab_meta = null;

        public boolean has7param = false;
    }

    /**
     * Adds nothing to JCO.BasicRepository except a constructor that takes a name.
     */
    public class Repository extends JCO.BasicRepository {

        public Repository(String name)
        {
            super(name);
        }

    }

    /**
     * Application entry point. Creates and starts the configured number of server instances.
     */
    public static void main(String[] args)
    {
        Properties factProp = new Properties();
        int instances;

        try {
            X4JCoServerFactory fact =
                    X4JCoServerFactory.getFactory(iXserv.INSTANCE);

            if (fact != null) {
                LOGGER.debug("factory OK");
            } else {
                LOGGER.debug("factory is NULL");
                return;
            }

            // args[0] must be the path of a properties file holding both the JCo settings and
            // server_instances_count.
            if (args.length > 0) {

                try (FileInputStream fin = new FileInputStream(args[0])) {
                    factProp.load(fin);
                }
            } else {
                LOGGER.error("Property file with settings is missing.");
                return;
            }

            String propvalue = factProp.getProperty("server_instances_count");
            try {
                // A missing or non-numeric count falls back to 3; for example, abc gives 3
                // instances.
                instances = Integer.parseInt(propvalue);
            } catch (RuntimeException e) {
                instances = 3;
                LOGGER.warn("Problems while parsinig number of server instances >" + propvalue + "< using default: " + instances, e);

            }
            // Set before the first createServer so that the repositories are built with these
            // settings.
            fact.setProperties(factProp);

            for (int i = 0; i < instances; i++) {

                // Server ids are the loop index as text: 0, 1, 2 and so on. Only the first
                // iteration parses the definitions.
                SAPJCoServerImpl server = (SAPJCoServerImpl)fact.createServer("" + i);

                if (server != null) {
                    LOGGER.debug("server OK");
                    // Each server is started as soon as it is created. A failed creation yields
                    // null and is skipped, so the loop continues with the next one.
                    server.start();

                } else {
                    LOGGER.debug("server is NULL");
                }
            }
        } catch (Exception e) {
            LogHelper.generalError(e);
        }

    }
}
