/*
 * Starts, tracks, stops and hot-reloads SAP JCo servers, all held in one static list that every
 * method shares. startService splits the configured settings URLs and method-definition URLs on
 * ";", pairs them by position and calls startServer once per pair. startServer loads the settings,
 * stamps them with both source URLs and their file modification times, then creates and starts
 * several server instances through the factory. reloadMethodDefinitions later compares those
 * stamps with the current file times, stops each server whose settings or method definitions are
 * newer, and restarts them through startServer.
 */
package de.lanritro.integration.server.services.sapjcoserver;

import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.sapjcoserver.SAPJCoServerImpl;
import de.lanritro.integration.sapjcoserver.X4JCoServerFactory;
import de.lanritro.integration.server.api.i_iXjava;
import de.lanritro.integration.util.config.X4ConfigFactory;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAPJcoServerService
{
    private final static String JCO_SERVER_PROGID_PROP = "jco.server.progid";
    private final static String METHOD_DEFS_LAST_MODIFIED = "method_defs_lastModified";
    private final static String METHOD_DEFS_URL = "method_defs_URL";
    private final static String JCO_SERVER_SETTINGS_LAST_MODIFIED = "jco_server_settings_lastModified";
    private final static String JCO_SERVER_SETTINGS_URL = "jco_server_settings_url";
    private static Logger logger = LoggerFactory.getLogger(SAPJcoServerService.class);
    /**
     * Registry of started servers: startServer adds to it, while stopAllServers and
     * reloadMethodDefinitions stop servers and drop them from it.
     */
    private static List<SAPJCoServerImpl> servers = new ArrayList<SAPJCoServerImpl>();

    public static void addServer(SAPJCoServerImpl server)
    {
        servers.add(server);
    }


    public static void removeServer(SAPJCoServerImpl server)
    {
        servers.remove(server);
    }


    public static void stopAllServers()
    {
        for (SAPJCoServerImpl server : servers)
        {
            server.stop();
        }
        servers.clear();
    }
    
    
    public static void startService(i_iXjava ixserv)
    {
        try
        {
            String propertiesUrl = X4ConfigFactory.get().getValue("x4.jcoServer.propertiesURL");
            String methodDefinitionsURL = X4ConfigFactory.get().getValue("x4.jcoServer.methodsURL");
            
            // A missing or blank settings URL only logs an error; no server starts and nothing is
            // thrown.
            if (propertiesUrl == null || propertiesUrl.trim().equalsIgnoreCase(""))
            {
                logger.error("JCOServer could not be started, x4.jcoServer.propertiesURL is missing in X4Config.xml.");
            }else
            {
                StringTokenizer ptokenizer = new StringTokenizer(propertiesUrl, ";");
                StringTokenizer mtokenizer = new StringTokenizer(methodDefinitionsURL, ";");
                // Entries pair by position, so "a;b" with "m1;m2" gives (a,m1) and (b,m2); unequal
                // counts throw, and the outer catch only logs it.
                if (ptokenizer.countTokens() != mtokenizer.countTokens())
                {
                    logger.error("The number of jcoServer definitions and method definitions is not equal.");
                    logger.error("Make sure that a method definition for each server is provided. Aborting server start.");
                    throw new IllegalArgumentException("Number of jcoServer and method definitions does not match");
                }
                // j numbers the settings entries from 1 and becomes the host number in each
                // instance id.
                int j = 0;
                String mUrl = null;
                while (ptokenizer.hasMoreTokens())
                {
                    j++;
                    String pUrl = ptokenizer.nextToken();
                    if (mtokenizer.hasMoreTokens())
                    {
                        mUrl = mtokenizer.nextToken();
                    }
                    startServer(ixserv, pUrl, mUrl, j);
                }
            }

        }
        catch (Exception e)
        {
            LogHelper.generalError(e);
        }

    }

    /**
     * Failures to open a URL propagate to the caller, while a classpath resource that is not found
     * only logs an error.
     */
    private static void startServer(i_iXjava ixserv, String pUrl, String mUrl, int sapHostNumber)
            throws Exception
    {
        Properties factProp = new Properties();
        InputStream properties = null;

        //load from classpath?
        if (pUrl.startsWith("res://"))
        {
            properties = Thread.currentThread().getContextClassLoader().getResourceAsStream(pUrl.substring("res://".length()));
        }
        else
        {
            properties = new URL(pUrl).openStream();
        }

        if (properties != null)
        {
            String propertiesUrlStreamHandler = X4ConfigFactory.get().getValue("x4.jcoServer.propertiesURLStreamHandlerClass");
            if (propertiesUrlStreamHandler != null)
            {
                properties = X4ConfigFactory.wrapStreamRequired(properties, propertiesUrlStreamHandler);
            }

            // These keys are written before load, so a settings file defining the same keys
            // overrides them; propsChanged later parses both timestamps as longs.
            factProp.put(JCO_SERVER_SETTINGS_URL, pUrl);
            factProp.put(JCO_SERVER_SETTINGS_LAST_MODIFIED, fetchDate(pUrl));

            factProp.put(METHOD_DEFS_URL, mUrl);
            factProp.put(METHOD_DEFS_LAST_MODIFIED, fetchDate(mUrl));

            // After loading, server_instances_count sets how many instances are made, 3 if absent;
            // a non-numeric value throws NumberFormatException.
            factProp.load(properties);

            //number of instances
            int instances = Integer.parseInt(factProp.getProperty("server_instances_count", "3"));

            X4JCoServerFactory fact;

            fact = X4JCoServerFactory.getFactory(ixserv);

            // One copy of the settings serves every instance; only x4.jcoserver.id changes, and it
            // is handed to the factory again before each createServer.
            Properties props = new Properties();
            props.putAll(factProp);

            for (int i = 0; i < instances; i++)
            {
                // With the default count, host 2 yields ids "_2_0", "_2_1" and "_2_2", appended to
                // the progid in log lines.
                String secondaryId = "_" + sapHostNumber + "_" + i;
                props.put("x4.jcoserver.id", secondaryId);
                fact.setProperties(props);
                SAPJCoServerImpl server = (SAPJCoServerImpl) fact.createServer(mUrl, null);
                // A null result is only logged at debug level; it is neither started nor
                // registered.
                if (server != null)
                {
                    logger.trace("JCo server " + props.getProperty(JCO_SERVER_PROGID_PROP) + secondaryId + " ......... OK");
                    if (logger.isTraceEnabled())
                    {
                        logger.trace("jco_server_settings from: " + server.getProperty(JCO_SERVER_SETTINGS_LAST_MODIFIED));
                        logger.trace("method_definitions  from: " + server.getProperty(METHOD_DEFS_LAST_MODIFIED));
                    }
                    server.start();
                    addServer(server);
                }
                else
                {
                    logger.debug("JCo server " + props.getProperty(JCO_SERVER_PROGID_PROP) + secondaryId + " is NULL");
                }
            }
        }
        else
        {
            logger.error("JCOServer could not be started, properties file not found");
        }
    }

    /**
     * Gives the last-modified time in milliseconds, as text, of the local file named by the URL's
     * path; a malformed URL gives "0", and File.lastModified gives 0 for a missing file, so
     * neither case ever counts as newer.
     */
    private static String fetchDate(String url)
    {
        String date;
        File f;
        try
        {
            f = new File(new URL(url).getFile());
            date = Long.toString(f.lastModified());
        }
        catch (MalformedURLException e)
        {
            date = "0";
        }

        return date;
    }

    
    /**
     * Servers sharing one settings URL are grouped, so that URL is started once, which again
     * creates its full instance count.
     */
    public static void reloadMethodDefinitions(i_iXjava ixserv)
    {
        logger.info("Reloading changed method definitions and connection parameters for all jco servers ...");
        try
        {
            Set<String> serverProps = new HashSet<String>();
            Map<String, String> serverMethods = new HashMap<String, String>();
            
            // find and stop all servers with changed method definitions or server props
            List<SAPJCoServerImpl> removes = new ArrayList<SAPJCoServerImpl>();
            // Restart host numbers start at the list size taken before removal and rise by one per
            // URL: 6 servers with 2 changed URLs restart as hosts 6 and 7.
            int serverIndex = servers.size();
            for (SAPJCoServerImpl server : servers)
            {
                if (propsChanged(server))
                {
                    server.stop();
                    
                    // Only the first server seen for a settings URL records its method-definitions
                    // URL; later ones are just stopped and collected.
                    if (serverProps.add(server.getProperty(JCO_SERVER_SETTINGS_URL)))
                    {
                        // cache server properties and method defs
                        serverMethods.put(server.getProperty(JCO_SERVER_SETTINGS_URL), server.getProperty(METHOD_DEFS_URL));
                    }

                    //collect servers which must be restarted
                    removes.add(server);
                }
            }
            // Removal waits until after the loop, since removing during the enhanced for would
            // throw ConcurrentModificationException.
            servers.removeAll(removes);
            
            // restart servers with changed properties and/or method definitions
            // from cached server props and method defs
            Iterator<String> serverPropUrlIter = serverProps.iterator();
            while (serverPropUrlIter.hasNext())
            {
                String pUrl = serverPropUrlIter.next();
                logger.info("Reloading for URL: " + pUrl);
                String mUrl = serverMethods.get(pUrl);
                // An exception here leaves the remaining URLs unstarted; the outer catch only logs
                // it.
                startServer(ixserv, pUrl, mUrl, serverIndex++);
            }
            logger.info("Attempt to restart affected servers completed.");

        }
        catch (Exception e)
        {
            LogHelper.generalError(e);
        }
    }
    
    /**
     * A stored timestamp that is not a number makes Long.parseLong throw, which aborts the whole
     * reload.
     */
    private static boolean propsChanged(SAPJCoServerImpl server)
    {
        long diskServerProps = Long.parseLong(fetchDate(server.getProperty(JCO_SERVER_SETTINGS_URL)));
        long usedServerProps = Long.parseLong(server.getProperty(JCO_SERVER_SETTINGS_LAST_MODIFIED));
        long diskMethodDefs = Long.parseLong(fetchDate(server.getProperty(METHOD_DEFS_URL)));
        long usedMethodDefs = Long.parseLong(server.getProperty(METHOD_DEFS_LAST_MODIFIED));
        
        if (logger.isTraceEnabled())
        {
            logger.trace("server settings URL:    " + server.getProperty(JCO_SERVER_SETTINGS_URL));
            logger.trace("timestamp on disk:   " + diskServerProps);
            logger.trace("timestamp in memory: " + usedServerProps);
            logger.trace("method definitions URL: " + server.getProperty(METHOD_DEFS_URL));
            logger.trace("timestamp on disk:   " + diskMethodDefs);
            logger.trace("timestamp in memory: " + usedMethodDefs);
        }
        

        // Only strictly newer files count: with 1000 stored, a file now reading 1000 or 0 is
        // unchanged, while 1001 triggers a restart.
        boolean isChanged = (diskServerProps > usedServerProps) || (diskMethodDefs > usedMethodDefs);
        if (isChanged)
        {
            logger.info("Found changed settings and method definitions for server " + server.getProgID() +
                    server.getProperty("x4.jcoserver.id") + "  with settings URL: " + server.getProperty(JCO_SERVER_SETTINGS_URL));
        }
        return isChanged;
    }
}
