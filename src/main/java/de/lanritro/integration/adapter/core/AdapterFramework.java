package de.lanritro.integration.adapter.core;

import de.lanritro.integration.adapter.util.admanutils.DocumentUtil;
import de.lanritro.integration.engine.ClassNameTranslator;
import de.lanritro.integration.engine.context.api.EngineContext;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.logging.MDC;
import de.lanritro.integration.nativeadapter.NativeAdapter;
import de.lanritro.integration.server.license.InsufficientLicenseException;
import de.lanritro.integration.server.license.LicenseManagement;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;
import de.lanritro.x4.server.project.repository.Projects;

import java.util.Map;

/**
 * An <code>AdapterFramework</code> object executes <code>Adapter</code> implementations. Also this object executes instances of the
 * <code>NativeAdapter</code> class.
 */
public class AdapterFramework
{
  /**
   * The key of the map under which the given input document of the adapter execution is stored.
   */
  public static final String INPUT_KEY = "input";

  /** The key of the map under which the name of the adapter is stored. */
  public static final String ADAPTER_KEY = "Adapter";

  /** The key of the map under which the name of the action is stored. */
  public static final String ACTION_KEY = "action";

  /** Instance of class <code>Status</code> which indicates the status of the adapter execution using integer values. */
  private final Status status = new Status();

  /**
   * Indicates whether the class could be a an Adapter in the Adapter Framework.
   * 
   * @param adapterClassName Fully qualified class name of the adapter including the package.
   * @return <code>true</code> if the class implements <code>Adapter</code>. Otherwise <code>false</code> is returned.
   * @throws ClassNotFoundException In case the specified class does not exist.
   */
  public static boolean isForFramework(String adapterClassName) throws ClassNotFoundException
  {
    Class cls = Class.forName(adapterClassName);
    return ((Adapter.class.isAssignableFrom(cls)));
  }

  /**
   * Executes the adapter.
   * 
   * @param params A map which contains the following entries:
   *          <ol>
   *          <li>The mentioned input document of type <code>Document</code> with key <code>INPUT_KEY</code> .</li>
   *          <li>The name of the adapter with key <code>ADAPTER_KEY</code>, translated into a class name by
   *          <code>ClassNameTranslator</code>.</li>
   *          <li>Further settings for the adapter with which you can (via the setter methods of the adapter) carry settings.</li>
   *          </ol>
   * @param engineCtx The engine context.
   * @param actionId The id of the action.
   * @return The adapter's results in the shape of an object of class <code>Document</code>.
   * @throws AdapterFrameworkException If the adapter could not be instantiated or executed.
   */
  public X4Document execute(Map params, EngineContext engineCtx, long actionId) throws AdapterFrameworkException
  {
    // The adapter name from the parameters is mapped to a class name before it is loaded.
    String adapterClassName = ClassNameTranslator.getInstance().getClassName((String) params.get(ADAPTER_KEY));

    String action = (String) params.get(ACTION_KEY);
    Adapter adapter = null;
    try
    {
      final X4Document inputDoc = DocumentUtil.getInputDocument(params);

      adapter = AdapterFactory.createAdapter(adapterClassName);
      // The configuration bean, when present, receives all parameters except the internal adapter,
      // input and action entries.
      Object configurationBean = adapter.getConfigurationBean();
      if (configurationBean != null)
      {
        Configurator.configure(params, configurationBean);
      }

      // Concatenates the process stack size, workflow name and action id before hashing, for
      // example 2, "wf" and 7 give "2wf7".hashCode(); the value stays within int range.
      long uniqueActionId = (long) (engineCtx.getProcessStack().size() + MDC.getWorkflowName() + actionId).hashCode();
      adapter.init(status, uniqueActionId, Projects.getProjectExplorer());

      X4Document output;

      // Only the exact NativeAdapter class takes this path, not its subclasses.
      if (NativeAdapter.class == adapter.getClass())
      {
        NativeAdapter nativeAdapter = NativeAdapter.class.cast(adapter);
        output = nativeAdapter.execute(inputDoc, action, engineCtx);
      }
      else
      {
        output = LicenseManagement.INSTANCE.executeAdapterNewFramework(engineCtx, action, adapter, inputDoc, status);
      }
      // Cleanup and the default OK status happen only when the execution returns normally.
      adapter.cleanup();
      // A status set by the adapter itself is kept.
      if (!status.hasBeenSet())
      {
        status.setOk();
      }

      return output;
    }
    catch (InstantiationException e)
    {
      LogHelper.generalError(e);
      status.setError();
      // An adapter that cannot be created sets the error status and is reported with reason code
      // 100.
      throw new AdapterException(100, "unable to instatiate class [" + adapterClassName + "]", e);
    }
    catch (InsufficientLicenseException e)
    {
      // A missing license is reported as status -998 with an error document instead of an
      // exception.
      status.setStatus(-998);
      return X4DocumentFactory.createX4Document(e);
    }
  }

  /**
   * Returns the status value of the instance.
   */
  public int getStatus()
  {
    return this.status.getStatus();
  }
}
