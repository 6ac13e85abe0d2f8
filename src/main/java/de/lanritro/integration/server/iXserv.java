/*
 * Runs the integration server as one eagerly built singleton: its constructor finds and
 * instantiates BootstrapListener classes, notifies them, loads the license, loads the process
 * table on a background thread and starts the configured services and the JMX beans. Workflow
 * start and execute calls end in executeProcess, which wraps the request in a scheduler Process.
 * That Process runs on the caller's thread when a result is wanted and on a new thread otherwise.
 * Resume calls take the same two paths, but first deserialize an engine from a stored savepoint.
 * Running engines are tracked in a static map filled by registerAsRunning, and stop requests live
 * in a static set of flags. terminateProcess uses both, setting the flag and interrupting the
 * registered thread; start() and stop() drive a keep-alive loop in run().
 */
package de.lanritro.integration.server;

import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;

import de.lanritro.integration.cache.authentication.AuthenticationCacheManagement;
import de.lanritro.integration.engine.X4engine;
import de.lanritro.integration.engine.X4engineFactory;
import de.lanritro.integration.engine.context.api.ProcessCallstackBuilder;
import de.lanritro.integration.engine.debug.impl.ProcessCallstack;
import de.lanritro.integration.engine.placeholder.PlaceholderManager;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.logging.MDC;
import de.lanritro.integration.logging.events.support.EventDispatch;
import de.lanritro.integration.logging.events.support.EventHandlerMap;
import de.lanritro.integration.logging.events.support.XmlBasedFactory;
import de.lanritro.integration.logging.i18n.ResourceBundle;
import de.lanritro.integration.logging.integrated.Log;
import de.lanritro.integration.logging.integrated.savepoints.Savepoint;
import de.lanritro.integration.logging.integrated.savepoints.SavepointId;
import de.lanritro.integration.logging.integrated.tech.AdapterBasicInfo;
import de.lanritro.integration.server.api.ProcessStatus;
import de.lanritro.integration.server.api.Result;
import de.lanritro.integration.server.api.i_iXjava;
import de.lanritro.integration.server.exceptions.PidAlreadyRunningException;
import de.lanritro.integration.server.exceptions.ProcessInfoNotFoundException;
import de.lanritro.integration.server.exceptions.ProcessInstanceLimitException;
import de.lanritro.integration.server.exceptions.ProcessOutOfServiceException;
import de.lanritro.integration.server.license.LicenseManagement;
import de.lanritro.integration.server.license.model.InvalidLicenseException;
import de.lanritro.integration.server.management.IFTableProxy;
import de.lanritro.integration.server.management.IFTableProxyBuilder;
import de.lanritro.integration.server.services.jmx.SavepointManagement;
import de.lanritro.integration.server.services.jmx.X4Management;
import de.lanritro.integration.server.services.sapjcoserver.SAPJcoServerService;
import de.lanritro.integration.server.services.snmp.SnmpAgent;
import de.lanritro.integration.server.tables.ProcessInfo;
import de.lanritro.integration.server.tables.ProcessTable;
import de.lanritro.integration.server.tables.StatusTable;
import de.lanritro.integration.server.utils.ProcessIdGenerator;
import de.lanritro.integration.urlhandlers.X4DBController;
import de.lanritro.integration.urlhandlers.globalcontext.GlobalContext;
import de.lanritro.integration.util.XML10Support;
import de.lanritro.integration.util.config.X4ConfigFactory;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.x4.server.bootstrap.BootstrapListener;
import de.lanritro.x4.server.project.repository.GlobalAccess;
import de.lanritro.x4.server.project.repository.ServerConfiguration;
import de.lanritro.x4.server.project.repository.internal.beans.RepositoryRelativeFilePath;
import de.lanritro.x4.server.shared.DemoExpiration;
import de.lanritro.x4.server.shared.project.beans.PathSegments;
import de.lanritro.x4.shared.classscanner.ClassPathScan;
import de.lanritro.x4.shared.classscanner.ClassPathScanRequest;

import io.github.classgraph.ClassInfo;
import io.github.classgraph.ClassInfoList;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.invoke.MethodHandles;
import java.lang.management.ManagementFactory;
import java.rmi.RemoteException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * run() is the body of the keep-alive thread created by start(), not of any workflow.
 */
public class iXserv implements i_iXjava, Runnable, Serializable
{
	private static final long serialVersionUID = 6673348247812769614L;

	public static final Logger LOGGER = LoggerFactory.getLogger(iXserv.class );

	public final static ResourceBundle BUNDLE = ResourceBundle.getInstance( "de/lanritro/integration/general_bundle") ;

	/**
	 * The state field only ever takes STOPPED, STARTED or ERROR in this class; run() moves it from
	 * STOPPED to STARTED and back.
	 */
	public static final String RUNNING = "running";
	public static final String STOPPED = "stopped";
	public static final String OUT_OF_SERVICE = "out of service";
	public static final String INSTANCE_LIMIT = "instance limit";
	public static final String ERROR = "error";
	public static final String STARTED = "started";

	public static final String TEXT_CONTENT = "Text";
	public static final String BINARY_CONTENT = "Binary";
	public static final String XML_CONTENT = "XML";

    /**
     * Name of the public static field read from listener classes that have no declared
     * constructor.
     */
    private static final String INSTANCE_FIELD_NAME = "INSTANCE";

	// Process validation, set via x4.processValidation in X4config
	public static boolean processValidation = false;

	// Status description
	private String state = STOPPED;

	/**
	 * Counts live instances per process URL; checkAvailability and the status listings read it.
	 */
	public StatusTable sTable = new StatusTable();

	/**
	 * Assigned in the constructor and filled by a background reload that the constructor does not
	 * wait for.
	 */
	public ProcessTable pTable;

	/**
	 * Keyed by the engine context id. registerAsRunning adds entries and the closable it returns
	 * removes them; terminateProcess reads the thread from here.
	 */
	public static final ConcurrentHashMap<UUID, X4engineRuntime> runningProcesses = new ConcurrentHashMap<UUID, X4engineRuntime>( 2048 );

// SNMP	agent
	public SnmpAgent agent;

	public static final String MODULE_NAME = "iXserv" + "[" + "iXserv" + "]";

	/**
	 * Synchronized because stop requests and flag checks come from different threads; an id stays
	 * in the set until removeStopFlag is called.
	 */
	private static final Set<UUID> stopTagList = Collections.synchronizedSet( new HashSet<UUID>() );
	/**
	 * Atomic so that a stop() on one thread is seen by the polling loop in run() on another.
	 */
	private AtomicBoolean run = new AtomicBoolean( false );
	/**
	 * Set to false by a missing core document or a startup exception; after that run() returns at
	 * once and getState reports ERROR.
	 */
	private boolean startupStatus = true;

	/**
	 * Declared after runningProcesses, stopTagList and the other statics it depends on, because
	 * static initializers run in textual order and the constructor runs here.
	 */
	public static final iXserv INSTANCE = new iXserv();

	/**
	 * Filled once in the constructor; a HashSet, so the order in which listeners are notified is
	 * not defined.
	 */
	private Set<BootstrapListener> bootstrapListeners = new HashSet<BootstrapListener>();

	/* ****************************************************************************************************************
	 * Workflow access
	 * ****************************************************************************************************************/
	
	private Result resumeProcess( long pid, boolean withResult ) throws InvalidLicenseException
	{
		// A null savepoint is handled by resumeSavepoint, which answers with status -1.
		Savepoint save = Log.resumeByPid( pid );

		return resumeSavepoint( save, withResult );
	}
	
	private Result resumeProcessBySavepointId( String sid, boolean withResult ) throws InvalidLicenseException
	{
		Savepoint save = Log.retrieveSavepoint( new SavepointId( sid ) );

		return resumeSavepoint( save, withResult );
	}
	
	/**
	 * The license is checked before anything else, so without a license even a null savepoint
	 * throws. A null savepoint or an engine that cannot be unpacked yields numStatus -1 and no
	 * pid.
	 */
	public Result resumeSavepoint( Savepoint save, boolean withResult ) throws InvalidLicenseException
	{
		if( !LicenseManagement.INSTANCE.isOk() )
		{	// if there is no proper license available ....
			throw new InvalidLicenseException( "resume of process has been denied, because the server is missing a valid license." );
		}
		
		Result res = new Result();
		
		if( save == null )
		{
			res.setNumStatus( -1 );
			return res;
		}
		
		X4engine engine = engineFromSavepoint( save );
		if( engine == null )
		{
			res.setNumStatus( -1 );
			return res;
		}
		
		// The engine keeps its original context id, which names the thread and is returned as the
		// pid.
		UUID pid = engine.getEngineContext().getId() ;
		
		try
		{
			ProcessInfo pInfo = pTable.getInfo( engine.getUserId(), engine.getProcessFileName() );
			
			de.lanritro.integration.server.services.scheduler.Process p = 
				new de.lanritro.integration.server.services.scheduler.Process( withResult, engine, pInfo );
			
			// Synchronous resume runs on the caller's thread under a temporary name; the finally
			// block restores the name even if resume throws.
			if( withResult )
			{
				String oldThreadName = Thread.currentThread().getName();
				try
				{
					Thread.currentThread().setName( "X4_Process_Resume_Sync_" + pid );
					p.resume();

					res.setResult( p.getResult().getResult() );
					res.setStatus( p.getResult().getStatus() );
				}
				finally
				{
					Thread.currentThread().setName( oldThreadName );
				}
			}
			else
			{
				// The asynchronous result is never collected, so the caller gets only the pid.
				Thread thread = new Thread( new Runnable()
				{
					public void run()
					{
						p.resume();
					}
				} );
				thread.setName( "X4_Process_Resume_Async_" + pid );
				thread.start();
			}
			
			res.setPid( pid );
			
			LOGGER.debug( "Resumed process with PID: " + res.getPid() );
			
			return res;

		}
		catch( Exception ex )
		{
			// Failures are logged and the partly filled result is returned instead of thrown, so
			// callers must check its fields.
			LogHelper.generalError( ex );
			return res;
		}
	}
	
	@SuppressWarnings( "nls" )
	private Result executeProcess( String userID, String workflowName, Map<String, Object> ctxInitParams, Object data, Object initParams, boolean withResult ) throws ProcessInfoNotFoundException, InvalidLicenseException
	{
		Result res = new Result();

		// Backslashes become forward slashes before the URL is built, so a workflow name
		// "dir\sub.x" is looked up as "dir/sub.x"; a null name throws before the try block.
		String processURL = ProcessTable.toURL( userID, workflowName.replaceAll( "\\\\", "/" ) );

		// Runs outside the try, so an expiry exception reaches the caller instead of becoming
		// status "-1".
		DemoExpiration.throwIfExpired();

		LOGGER.debug( "Execute process: {}" , processURL );

		try
		{
			ProcessInfo pInfo = pTable.getInfo( processURL );

// TODO - hier sollte die Lizenz Prüfung bereits jetzt stattfinden.
			de.lanritro.integration.server.services.scheduler.Process p =
				new de.lanritro.integration.server.services.scheduler.Process( processURL, ctxInitParams, data, initParams, withResult, pInfo );

		    // The Process has already been built when the license is checked, so a missing license
		    // throws only after the lookup and construction have succeeded.
		    if( !LicenseManagement.INSTANCE.isOk() )
		    {
		    	LOGGER.error( "### process execution rejected because of missing valid license. {}", processURL );
		    	throw new InvalidLicenseException( "the execution of process " +  processURL + " has been denied, because of a valid license is missing." );
		    }

			if( withResult )
			{
				String oldThreadName = Thread.currentThread().getName();
				try
				{
					Thread.currentThread().setName( "X4_Process_Sync_" + userID + ":/" + workflowName );
					// The synchronous path runs the whole workflow on the caller's thread and
					// blocks until it ends.
					p.run();

					res.setResult( p.getResult().getResult() );
					res.setStatus( p.getResult().getStatus() );
					res.setPid( p.getResult().getPid() );
				}
				finally
				{
					Thread.currentThread().setName( oldThreadName );
				}
			}
			else
			{
				Thread thread = new Thread( p );
				thread.setName( "X4_Process_Async_" + userID + ":/" + workflowName  );
				thread.start();
			}

			// Both paths end here, so the returned pid always comes from the Process itself; in
			// the synchronous case it replaces the pid copied from the result.
			res.setPid( p.getId() );

			LOGGER.debug( "Executed process with PID: {}", res.getPid() );

			return res;
		}
		catch( InvalidLicenseException ex)
		{
			// Rethrown by its own catch so that the generic handler below does not turn it into
			// status "-1".
			throw ex;
		}
		catch( Exception ex )
		{
			// Sets the MDC first so the error log entry carries the workflow and user.
			MDC.setWorkflowName( workflowName );
			MDC.setUserId( userID );
			LogHelper.generalError( ex );
			res.setStatus( "-1" );

			return res;
		}
	}

	/**
	 * Sets the flag before the thread starts, so an isRunning check sees true at once; the loop
	 * itself is in run().
	 */
	public void start()
	{
		this.run.set( true );

		Thread ixservThread = new Thread( this );
		ixservThread.setName( "X4_iXserv" );
		ixservThread.start();
	}

	/**
	 * The loop in run() notices the cleared flag on its next one-second check; notifyAll wakes any
	 * thread waiting on the singleton's monitor.
	 */
	@SuppressWarnings( "nls" )
	public void stop()
	{
		this.run.set( false );

		synchronized( iXserv.INSTANCE )
		{
			iXserv.INSTANCE.notifyAll();
		}

	}

	/**
	 * Runs during static initialization of INSTANCE. Its steps run in this order: listener scan,
	 * listener notifications, license, process table, configuration, services, URL handlers,
	 * logging, placeholders and the startup listener.
	 */
	@SuppressWarnings( "nls" )
	private iXserv()
	{
		// Throws during class initialization, which the first user of the class sees as an
		// ExceptionInInitializerError.
		DemoExpiration.throwIfExpired();

		LOGGER.info( "ixserv - Starting X4 Integration Server {}", LicenseManagement.getServerVersion() );

		Stopwatch sw = Stopwatch.createStarted() ;

		// load all Bootstrap Listeners.
		try( ClassPathScanRequest request = ClassPathScan.INSTANCE.doClassPathScanAndCacheResult() ; )
		{
			// Finds all classes on the classpath that implement BootstrapListener.
			ClassInfoList listeners = request.getScanResult().getClassesImplementing( BootstrapListener.class.getCanonicalName() ) ;

			for( ClassInfo l : listeners )
			{
				try
				{
					// A concrete class with declared constructors is built with newInstance; if it
					// lacks a no-argument constructor, only a warning is logged first, and
					// newInstance then fails and the catch below logs it.
					if( !l.isAbstract() && !l.getDeclaredConstructorInfo().isEmpty() )
					{
						// instantiable class with declared constructors: created via its default constructor
						//
						boolean empty = l.getConstructorInfo().stream().anyMatch( e -> e.getParameterInfo().length == 0 ) ;
						if( !empty )
						{
							LOGGER.warn( "----------------> no default constructor found for BootstrapListener: {}", l.getName() );
						}

						bootstrapListeners.add( (BootstrapListener) this.getClass().getClassLoader().loadClass( l.getName() ).newInstance() );
					}
					else if( l.hasDeclaredField( INSTANCE_FIELD_NAME ) 
							&& l.getDeclaredFieldInfo( "INSTANCE" ).isStatic() )
					{
						// otherwise it must provide the static field INSTANCE
						//
						bootstrapListeners.add( (BootstrapListener) this.getClass().getClassLoader().loadClass( l.getName() ).getField( "INSTANCE" ).get( null ) );
					}
					else
					{
						LOGGER.debug( "listener does not match and will not be added: {}", l.getName() );
					}
				}
				catch( ReflectiveOperationException e )
				{
					LOGGER.error( e.getMessage(), e );
				}
			}
		}
		LOGGER.debug( "bootstrap scan took: {}", sw.elapsed( TimeUnit.MILLISECONDS ) );

		// Set before any listener is initialized, so listeners can already reach the repository
		// through the controller.
		X4DBController.INSTANCE.set( GlobalAccess.INSTANCE );

		// instance name for logging
		MDC.setInstanceName( Keywords.INSTANCENAME );

		// do bootstrap notification
		for( BootstrapListener l : bootstrapListeners )
		{
			// Each listener's failure is logged alone, so one broken listener does not stop the
			// others.
			try
			{
				l.initialize();
			}
			catch( Exception e )			
			{
				LOGGER.error( e.getMessage(), e );
			}
		}
		
		// serverStarted is sent only after every listener has had initialize called.
		for( BootstrapListener l : bootstrapListeners )
		{
			try
			{
				l.serverStarted();
			}
			catch( Exception e )			
			{
				LOGGER.error( e.getMessage(), e );
			}
		}

		// load/reload licenses.
		LicenseManagement.INSTANCE.reloadLicense() ;

		// Without a license the constructor still finishes; only licenseLoaded is skipped, and
		// execution is refused later by the license checks in executeProcess and resumeSavepoint.
		if( !LicenseManagement.INSTANCE.isOk() )
		{
			LOGGER.error( "### Because of missing a valid license, the X4 Server will not start processing requests." );
		}
		else
		{
			// notification about changed license data
			for( BootstrapListener l : bootstrapListeners )
			{
				try
				{
					l.licenseLoaded() ;
				}
				catch( Exception e )			
				{
					LOGGER.error( e.getMessage(), e );
				}
			}
			
		}

		// The cached scan result is released once the listeners have been built.
		ClassPathScan.INSTANCE.clear() ;
		
		pTable = new ProcessTable();
		
		// Loads the process table on a daemon thread named after ProcessTable, so lookups made
		// right after startup can run before it has finished.
		Thread initPTableThread = new Thread( pTable::reload, ProcessTable.class.getCanonicalName() );
		// we don't need to wait on that one
		initPTableThread.setDaemon( true );
		initPTableThread.start();

		try
		{
			initializeIXserv();
			
			LOGGER.info( "ixserv - initializeIXserv" );

			if( !startupStatus )
			{
				return;
			}
			else
			{
				// A missing core document clears startupStatus, but the services below still
				// start; the flag only takes effect in run() and getState.
				startIXstore();
				startMasterServices();
				startX4Management();
			}

			// Puts this package first in the list the JDK searches for URL stream handlers, so "x"
			// becomes "de.lanritro.integration.urlhandlers|x". A list that already starts with
			// "de.lanritro" is left alone.
			String packages = System.getProperty( "java.protocol.handler.pkgs" );
			if( packages == null )
			{
				System.setProperty( "java.protocol.handler.pkgs", "de.lanritro.integration.urlhandlers" );
			}
			else if( !packages.startsWith( "de.lanritro" ) )
			{
				System.setProperty( "java.protocol.handler.pkgs", "de.lanritro.integration.urlhandlers" + "|" + packages );
			}
			
			// Runs after the handler packages are set, since it reads the configuration through
			// the repository.
			startLogging() ;

			PlaceholderManager.init() ;

			Thread startupThread = new Thread( new X4StartupListener() );
			startupThread.setDaemon( true );
			startupThread.start();
		}
		catch( Exception e )
		{
			LogHelper.generalError( e );
			startupStatus = false;
		}
		catch( ExceptionInInitializerError e )
		{
			LOGGER.error( e.getMessage(), e );
			startupStatus = false;
		}

	}

	/**
	 * Registers the handlers described in logging.config at the repository root. A missing or
	 * unreadable file only logs, and the default exception handler is installed in every case.
	 */
	@SuppressWarnings( "nls" )
	private void startLogging()
	{
		if( ServerConfiguration.INSTANCE.exists(
										new RepositoryRelativeFilePath( "logging.config" ) ) )
		{
			try( InputStream is = ServerConfiguration.INSTANCE.read(
										new RepositoryRelativeFilePath( "logging.config" ) ) )
			{
				EventHandlerMap handlers = XmlBasedFactory.createFrom( is, Optional.of( MethodHandles.lookup() ) ) ;
				EventDispatch.addHandlers( handlers );
			}
			catch( IOException | DocumentException e )
			{
				LOGGER.error( "Failed to initialize logging system", e );
			}
		}
		else
		{
			LOGGER.info( "x4db:/0/logging.config not found, logging is unconfigured" );
		}

		// use slf4j by default
		EventDispatch.defaultExceptionHandler.set( iXserv::logException );
	}

	/**
	 * Sends serverShutdown to each listener, logging failures one by one.
	 */
	public void sendBootstrapShutdown()
	{
		for( BootstrapListener l : bootstrapListeners )
		{
			try
			{
				l.serverShutdown() ;
			}
			catch( Exception e )			
			{
				LOGGER.error( e.getMessage(), e );
			}
		}
	}
	
	/**
	 * Repeats the licenseLoaded notification from the constructor but without checking the
	 * license; each failure is logged alone.
	 */
	public void sendLicenceLoaded()
	{
		for( BootstrapListener l : bootstrapListeners )
		{
			try
			{
				l.licenseLoaded() ;
			}
			catch( Exception e )			
			{
				LOGGER.error( e.getMessage(), e );
			}
		}
	}
	
	/**
	 * Installed as the default handler for exceptions raised during event dispatch.
	 */
	public static void logException( Throwable t )
	{
		LOGGER.error( "Some problem happend during event dispatch", t );
	}

	/**
	 * The bean name is the instance name plus ":name=X4Management". If registration throws, the
	 * later register calls are skipped and the error is logged.
	 */
	@SuppressWarnings( "nls" )
	private void startX4Management()
	{
		String mBeanName = Keywords.INSTANCENAME + ":name=" + "X4Management";

		try
		{
			registerMBean( mBeanName );

			SavepointManagement.register();
			ProcessIdGenerator.register();
			AuthenticationCacheManagement.register();

			GlobalContext.listKeys();
		}
		catch( Exception e )
		{
			LogHelper.generalError( e );
		}
	}

	/**
	 * Returns false only when no platform MBean server is available; registration errors are
	 * thrown to the caller.
	 */
	@SuppressWarnings( "nls" )
	private boolean registerMBean( String mBeanName ) throws MalformedObjectNameException, InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException
	{
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();

		if( server != null )
		{
			X4Management bean = new X4Management();

			String domain = "de.lanritro";
			ObjectName name = new ObjectName( domain + '.' + mBeanName );

			// Removes a registration left over from an earlier start, so registerMBean does not
			// fail with InstanceAlreadyExistsException. Errors from the removal are ignored. The
			// full name is "de.lanritro." followed by the instance name and
			// ":name=X4Management".
			if( server.isRegistered( name ) )
			{
				try
				{
					server.unregisterMBean( name );
				}
				catch( InstanceNotFoundException e )
				{}
				catch( MBeanRegistrationException e )
				{}
			}
			server.registerMBean( bean, name );

			LOGGER.info( "MBean registered under {}.{}", domain, mBeanName );
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Parses without validation.
	 */
	public static Document parse( String string ) throws DocumentException
	{
		return DOM4jUtils.parseTextNoValidation( string );
	}

	/**
	 * Only records a flag; the workflow itself is not touched, and the flag is read through
	 * hasStopFlag or getStopFlag.
	 */
	public void stopWorkflow( UUID pid )
	{
		stopTagList.add( pid );
	}

	public boolean pauseWorkflow( String userID, String workflowName )
	{
		return true ;
	}
	
	/**
	 * Reads a static counter held by SnmpAgent, not the running-process map.
	 */
	public int getRunningWorkflowCount() throws RemoteException
	{
		return SnmpAgent.workflow_nr.getWorkflowNr();
	}

	public void checkAvailability( String userid, String process ) throws ProcessInfoNotFoundException, ProcessInstanceLimitException, ProcessOutOfServiceException
	{
		checkAvailability( ProcessTable.toURL( userid, process ) ) ;
	}
	
	/**
	 * Checks run in this order: existence, instance limit, in service. With an instance limit of
	 * 3, 3 running gives 3 + 1 > 3 and throws, while 2 running passes. A limit of 0 is unlimited,
	 * and the limit is reported ahead of an out-of-service state.
	 */
	public void checkAvailability( String processURL ) throws ProcessInfoNotFoundException, ProcessInstanceLimitException, ProcessOutOfServiceException
	{
		ProcessInfo info = pTable.getInfo( processURL );
		if( info == null )
		{
			throw new ProcessInfoNotFoundException( processURL ) ;
		}

		if( info.getInstances() != 0 )
		{
			if( sTable.instanceCount( processURL ) + 1 > info.getInstances() )
			{
				throw new ProcessInstanceLimitException( processURL ) ;
			}
		}

		if( !info.isInService() )
		{
			throw new ProcessOutOfServiceException( processURL ) ;
		}
	}

	/**
	 * Counts from the status table without checking that the process exists.
	 */
	public int getInstanceCount( String userID, String process ) throws ProcessInfoNotFoundException
	{
		String processURL = ProcessTable.toURL( userID, process ) ;

		return sTable.instanceCount( processURL );
	}

	public boolean checkInService( String userID, String process ) throws ProcessInfoNotFoundException
	{
		String processURL = ProcessTable.toURL( userID, process ) ;

		ProcessInfo info = pTable.getInfo( processURL );
		if( info == null )
		{
			throw new ProcessInfoNotFoundException( processURL ) ;
		}

		return info.isInService();
	}

	/**
	 * Static twin of getStopFlag for code without the instance.
	 */
	public static boolean hasStopFlag( UUID pid ) throws RemoteException
	{
		return stopTagList.contains( pid );
	}
	
	public boolean getStopFlag( UUID pid ) throws RemoteException
	{
		return stopTagList.contains( pid );
	}
	
	/**
	 * The only place a flag is removed.
	 */
	public void removeStopFlag( UUID pid )
	{
		stopTagList.remove( pid );
	}
	
	/**
	 * Polls every second until stop() clears the flag; an interrupted sleep is logged and the loop
	 * goes on. Afterwards it stops the SNMP agent if one was started.
	 */
	@SuppressWarnings( "nls" )
	@Override
	public void run()
	{
		this.run.set( true );

		if( !startupStatus )
		{
			LOGGER.error( "Error during iXserv initialization." );
			return;
		}

		state = STARTED;

		do
		{
			try
			{
				Thread.sleep( 1000 );
			}
			catch( Exception e )
			{
				LogHelper.generalError( e );
			}
		}
		while( this.run.get() );

		if( agent != null )
		{
			agent.stopAgent();
		}

		state = STOPPED;

		LOGGER.info( "X4 Server shutted down." );
	}
	
	/**
	 * Wraps the static interface table held by SnmpAgent.
	 */
	public IFTableProxy getIFTable()
	{
		return IFTableProxyBuilder.getProxy( SnmpAgent.if_table );
	}

	/**
	 * Once startupStatus is false this also writes ERROR into state, so later calls report ERROR
	 * too.
	 */
	public String getState()
	{
		if( !startupStatus )
		{
			state = ERROR;
		}

		return state;
	}

	/**
	 * The root element must have an Output child, since dom4j returns null for a missing child and
	 * add would then throw. A null message is written as "Unknown error", and other text is
	 * filtered to characters valid in XML 1.0.
	 */
	public static void setError( Document xmlCommand, String message )
	{
		Element error = DocumentHelper.createElement( "Error" );
		if( message != null )
		{
			error.setText( XML10Support.filterToValidXmlString( message ) );
		}
		else
		{
			error.setText( "Unknown error" );
		}

		xmlCommand.getRootElement().element( "Output" ).add( error );
	}

	/**
	 * The agent kept here is the one run() stops at shutdown.
	 */
	private void startSNMPagent()
	{
		agent = new SnmpAgent();
		agent.startAgent();
	}

	private void startJCoServer()
	{
		// Passes this because INSTANCE is still null while the constructor is running.
		SAPJcoServerService.startService( this );
	}

	/**
	 * Checks that both documents exist in repository collection 0; each missing one is logged and
	 * clears startupStatus without stopping startup.
	 */
	@SuppressWarnings("nls")
	private void startIXstore()
	{
		String[] contentOfCollectionZero = new String[] {
				"fa_definitions.xml",
				"fopuserconfig.xml" };

		LOGGER.debug("Checking core collection");
		for( String filename : contentOfCollectionZero )
		{
			if( !ServerConfiguration.INSTANCE.exists(
					new RepositoryRelativeFilePath(filename) ) )
			{
				LOGGER.error( "Missing required document: 0/{}" , filename );
				startupStatus = false;
			}
		}
	}

	@SuppressWarnings("nls")
	private void initializeIXserv()
	{
		// Any value other than empty or "0" only logs an error; the setting has no other effect.
		String beanTimeout = X4ConfigFactory.get().getValue("x4.server.beanTimeoutMin");
		if( beanTimeout != null && !beanTimeout.trim().equals("0") ) //$NON-NLS-1$
		{
			LOGGER.error( "The configuration value x4.server.beanTimeoutMin is no longer available." );
		}

		processValidation = X4ConfigFactory.get().getBoolean("x4.processValidation");
		LOGGER.debug( "X4 Server Process validation {}" , processValidation ? "ON" : "OFF" );

		// The configured trust store is applied only through the condition below, so JVM settings
		// take precedence.
		if( shouldSetTrustStoreProperty() )
		{
			System.setProperty( "javax.net.ssl.trustStore" , X4ConfigFactory.get().getValue("x4.trustStore"));
			System.setProperty( "javax.net.ssl.trustStorePassword" , X4ConfigFactory.get().getValue("x4.trustStorePassword"));
		}
	}

	/**
	 * True only if neither JVM property is set and both configuration values are non-empty, so a
	 * half-set configuration is ignored.
	 */
	private boolean shouldSetTrustStoreProperty()
	{
		return Strings.isNullOrEmpty(System.getProperty("javax.net.ssl.trustStore")) &&
				Strings.isNullOrEmpty(System.getProperty("javax.net.ssl.trustStorePassword")) &&
				!Strings.isNullOrEmpty(X4ConfigFactory.get().getValue("x4.trustStore")) &&
				!Strings.isNullOrEmpty(X4ConfigFactory.get().getValue("x4.trustStorePassword"));
	}

	/**
	 * Each service starts only when its configuration flag is on; the ejbContainer flag only logs
	 * an error.
	 */
	private void startMasterServices()
	{
		LOGGER.debug( "Starting master Services" );

		if( X4ConfigFactory.get().getBoolean("x4.server.services.snmpagent") )
		{
			startSNMPagent();
		}

		if( X4ConfigFactory.get().getBoolean("x4.server.services.jcoserver") )
		{
			startJCoServer();
		}

		if( X4ConfigFactory.get().getBoolean("x4.ejbContainer") )
		{
			LOGGER.error( "The ejbContainer feature is no longer available. Set it to off in the X4config.xml to remove this error message." );
		}
	}

	/**
	 * Asynchronous start; the overloads fill missing arguments with null and return only the pid.
	 */
	public UUID startWorkflow(String userID, String workflowName, Map<String, Object> ctxInitParams) throws RemoteException, InvalidLicenseException
	{
		return startWorkflow(userID, workflowName, ctxInitParams, null, null);
	}
	
	@Override
	public UUID startWorkflow( String userID, String workflowName, Map<String, Object> ctxInitParams, Object data ) throws RemoteException, InvalidLicenseException
	{
		return startWorkflow(userID, workflowName, ctxInitParams, data, null);
	}

	public UUID startWorkflow( String userID, String workflowName, Map<String, Object> ctxInitParams, Object data, Object initParams ) 
				throws RemoteException, InvalidLicenseException
	{
		return executeProcess( userID, workflowName, ctxInitParams, data, initParams, false ).getPid();
	}

	/**
	 * Synchronous resume by numeric pid, returning the full result.
	 */
	public Result resumeWorkflow( long pid ) throws RemoteException, InvalidLicenseException
	{
		return resumeProcess( pid, true );
	}
	
	public UUID resumeWorkflowAsync( long pid ) throws RemoteException, InvalidLicenseException
	{
		return resumeProcess( pid, false ).getPid();
	}

	/**
	 * Synchronous execution; it blocks until the workflow finishes.
	 */
	public Result executeWorkflow( String userID, String workflowName, Map<String, Object> ctxInitParams ) throws RemoteException, InvalidLicenseException
	{
		return executeWorkflow(userID, workflowName, ctxInitParams, null, null);
	}
	
	@Override
	public Result executeWorkflow( String userID, String workflowName, Map<String, Object> ctxInitParams, Object data ) throws RemoteException, InvalidLicenseException
	{
		return executeWorkflow(userID, workflowName, ctxInitParams, data, null);
	}

	public Result executeWorkflow( String userID, String workflowName, Map<String, Object> ctxInitParams, Object data, Object initParams ) 
				throws RemoteException, InvalidLicenseException
	{
		return executeProcess( userID, workflowName, ctxInitParams, data, initParams, true );
	}
	
	/**
	 * Reloads the process table on the caller's thread, unlike the startup load.
	 */
	public void resetCache() throws RemoteException
	{
		pTable.reload();
	}

	/**
	 * An exception stops the loop midway, and changes already made stay in place.
	 */
	public void setAllInService( boolean inService )
	{
		try
		{
			for( ProcessInfo info : pTable.getProcesses() )
			{
				info.setInService( inService );
			}
		}
		catch( Exception ex )
		{
			LOGGER.error( "setAllInService failed: ", ex );
		}
	}

	public void setInService( boolean inService, String processname )
	{
		try
		{
			// The name is used as a process URL unchanged; an unknown name leads to a null info,
			// and the NullPointerException is logged.
			ProcessInfo info = pTable.getInfo( processname );
			info.setInService( inService );
		}
		catch( Exception ex )
		{
			LOGGER.error( "setAllInService failed: ", ex );
		}
	}
	
	/**
	 * Returns null when the savepoint has no data or the engine cannot be deserialized. The pid
	 * taken from the next action is used only in the log message.
	 */
	private X4engine engineFromSavepoint( Savepoint save )
	{
		if( save == null )
		{
			return null;
		}
		
		InputStream in = save.getData();
		if( in == null)
		{
			return null;
		}
		
		long pid = -1 ;
		if( save.getNextAction() != null )
		{
			AdapterBasicInfo nextAction = save.getNextAction();
			if( nextAction.getExecutionContext() != null )
			{
				pid = nextAction.getExecutionContext().getPid() ;
			}
		}
		
		try( ObjectInputStream ois = new ObjectInputStream( in ); )
		{
			// The engine read back is passed through the factory to restore its debug handler
			// before use.
			return X4engineFactory.restoreEngineDebugHandler( (X4engine)ois.readObject() );	
		}
		catch( Exception e )
		{
			LOGGER.error( "Could not unpack Savepoint for sid " + save.getId() + " pid " + pid + " : " , e );
			return null;
		}
		finally
		{
			// Closes the stream again after try-with-resources; errors from this second close are
			// ignored.
			try
			{
				in.close();
			}
			catch( IOException e )
			{}
		}
	}
	
	/**
	 * Builds one status per known process name, combining its in-service flag with its live
	 * instance count.
	 */
	public List<ProcessStatus> listAllProcesses() throws RemoteException
	{
		List<ProcessStatus> result = new ArrayList<ProcessStatus>() ;
		
		for( String name : pTable.getProcessNames() )
		{
			ProcessStatus status = getStatusForProcess( name );
			result.add( status ) ;
		}

		return result ;
	}

	public List<ProcessStatus> listAllProcessesForUser( String userId ) throws RemoteException
	{
		List<ProcessStatus> result = new ArrayList<ProcessStatus>() ;
		// The trailing slash keeps user "a" from matching names under "ab/".
		String prefix = userId + "/";
		
		for( String name : pTable.getProcessNames() )
		{
			if( name.startsWith( prefix ) )
			{
				ProcessStatus status = getStatusForProcess( name );
				result.add( status ) ;
			}
		}

		return result ;		
	}
	
	/**
	 * Both tests must pass; empty strings match every name and null throws.
	 */
	public List<ProcessStatus> listAllProcessesFiltered( String prefix, String suffix ) throws RemoteException
	{
		List<ProcessStatus> result = new ArrayList<ProcessStatus>() ;
	
		
		for( String name : pTable.getProcessNames() )
		{
			if( name.startsWith( prefix ) && name.endsWith( suffix ) )
			{
				ProcessStatus status = getStatusForProcess( name );
				result.add( status ) ;
			}
		}

		return result ;
	}
	
	private ProcessStatus getStatusForProcess( String processUrl )
			throws ProcessInfoNotFoundException
	{
		ProcessInfo info = pTable.getInfo( processUrl ) ;
		int count = sTable.instanceCount( processUrl ) ;

		return new ProcessStatus( processUrl, info.isInService(), count ) ;
	}

	/**
	 * Asynchronous resume by savepoint id, returning only the pid.
	 */
	public UUID resumeWorkflowAsyncBySavepointId( String sid ) throws InvalidLicenseException
	{
		return resumeProcessBySavepointId( sid, false ).getPid();
	}
	
	/**
	 * Sets the stop flag before interrupting, so the flag is already set when the interrupt
	 * arrives; unregistered ids get only the flag.
	 */
	public void terminateProcess( UUID processInstanceId )
	{
		stopWorkflow( processInstanceId ) ;
		
		X4engineRuntime process = runningProcesses.get( processInstanceId ) ;
		if( process != null )
		{
			process.thread.interrupt() ;
		}
	}
	
	/**
	 * Narrows close() so try-with-resources around a registration needs no catch.
	 */
	@FunctionalInterface
	public static interface X4engineClosable extends AutoCloseable
	{
		@Override
		public void close() ;
	}
	
	/**
	 * Records the calling thread for terminateProcess and throws if the id is already registered.
	 * The returned closable uses the two-argument remove, so it removes only this entry and never
	 * a newer one registered under the same id.
	 */
	public static X4engineClosable registerAsRunning( X4engine engine )
	{
		UUID processInstanceId = engine.getEngineContext().getId();
		
		X4engineRuntime value = new X4engineRuntime( engine, Thread.currentThread() ) ;
		if( runningProcesses.putIfAbsent( processInstanceId, value ) !=  null )
		{
			throw new PidAlreadyRunningException( processInstanceId ) ;
		}
		
		return ( () -> runningProcesses.remove( processInstanceId, value ) );
	}
	
	/**
	 * Holds a running engine with its thread, registration time and call-stack builder.
	 */
	public static class X4engineRuntime 
	{
		private final X4engine engine;
		private final Thread thread;
		private final ZonedDateTime startedAt ;
		private final ProcessCallstackBuilder processCallstackBuilder ;
		
		public X4engineRuntime( X4engine engine, Thread thread )
		{
			super();
			this.engine = engine;
			this.thread = thread;
			this.startedAt = ZonedDateTime.now() ;
			this.processCallstackBuilder = new ProcessCallstackBuilder( engine.getEngineContext() );
		}
		
		public UUID getId() 
		{
			return engine.getEngineContext().getId() ;
		}
		
		public ZonedDateTime getStartedAt() 
		{
			return startedAt ;
		}
		
		public String getRepository() 
		{
			return engine.getUserId() ;
		}
		
		/**
		 * Takes the second path segment of the process file, so segments a, b, c, d give project
		 * b.
		 */
		public String getProjectName() 
		{
			return PathSegments.toPathSegments( engine.getProcessFileName() ).get( 1 ) ;
		}
		
		public String getProcessPath() 
		{
			// Joins the segments after the first two, so a, b, c, d give "c/d".
			return PathSegments.toPathSegments( engine.getProcessFileName() ).stream().skip( 2 ).collect( Collectors.joining( "/" ) ) ;
		}

		/**
		 * Builds a new call-stack snapshot on each call from the builder made at registration.
		 */
		public ProcessCallstack<X4Document> getProcessCallstack()
		{
			return this.processCallstackBuilder.build() ;
		}
		
	}
}
