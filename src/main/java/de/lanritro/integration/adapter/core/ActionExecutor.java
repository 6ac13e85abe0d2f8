/*
 * Runs one action on an adapter by reflection. execute resolves the method: an AdapterOperation
 * whose name matches the action, else a legacy do-method or execute. It calls the method with no
 * argument, with the X4Document, or with the input unmarshalled into the parameter type, and
 * marshals results that are not documents. registerOperationTypes builds the per-adapter JAXB
 * contexts and validation schemas and must run before any operation that takes or returns a JAXB
 * type. Adapter errors and parse failures become error documents and status values; other failures
 * surface as AdapterFrameworkException.
 */
package de.lanritro.integration.adapter.core;

import com.google.common.base.Strings;
import com.google.common.collect.Multimap;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;
import de.lanritro.x4.server.shared.exception.xml.XmlParseException;
import de.lanritro.x4.server.shared.xml.schema.SchemaFromJaxb;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.UnmarshalException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.validation.Schema;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * The class is responsible for executing an action of the specified adapter. For this the method executes a method of the adapter class. This method
 * can be one of the following (according to the specified <code>actionName</code>):
 * <ul>
 *   <li>adapter method annotated with <code>{@link AdapterOperation}</code>,</li>
 *   <li>method named <code>do[actionName]</code>, or</li>
 *   <li>method named <code>execute</code> with an empty <code>actionName</code>.</li>
 * </ul>
 */
public class ActionExecutor
{
  private static final Logger LOGGER = LoggerFactory.getLogger(ActionExecutor.class);

  /**
   * The single shared instance; the constructor is private, and the two maps below stay null until
   * registerOperationTypes runs.
   */
  public static final ActionExecutor INSTANCE = new ActionExecutor();

  /**
   * Keyed by adapter class; unmarshal and marshal look contexts up by the adapter's runtime class.
   */
  private Map<Class<?>, JAXBContext> jaxbByAdapterClass;
  /**
   * Keyed like the JAXB map; the schema is set on each unmarshaller so input is validated against
   * it.
   */
  private Map<Class<?>, Schema> schemaByAdapterClass;

  private ActionExecutor()
  {
  }

  /**
   * Executes an action of the specified adapter.
   *
   * @param action The name of the to-be-executed action.
   * @param adapter The adapter whose action is executed.
   * @param inputDoc The first parameter of the to-be-executed method of the adapter.
   * @param status The status object.
   * @return Returns an instance of the class <code>Document</code> as return value of the call.
   * @throws AdapterFrameworkException If the execution of the adapter has failed due to an internal error.
   */
  public X4Document execute(String action, Adapter adapter, X4Document inputDoc, Status status)
      throws AdapterFrameworkException
  {
    try
    {
      return executeAdapter(action, adapter, status, inputDoc);
    }
    catch (Exception ex)
    {
      // Every failure, checked or unchecked, is logged with the action name and rethrown as
      // AdapterFrameworkException with reason code 200 and the original as cause.
      LOGGER.error("unable to execute action " + action + ": " + ex.getMessage(), ex);
      throw new AdapterFrameworkException(200, "unable to execute action " + action + ".", ex);
    }
  }

  public void registerOperationTypes(Multimap<Class<?>, Class<?>> operationTypesByAdapter)
  {
    // Both maps are replaced, not merged, so each call must cover every adapter; an adapter left
    // out has no context afterwards and its typed operations fail with IllegalStateException.
    jaxbByAdapterClass = new HashMap<>();
    schemaByAdapterClass = new HashMap<>();
    for (Class<?> adapter : operationTypesByAdapter.keySet())
    {
      try
      {
        // X4Document types are filtered out because such parameters and results are passed through
        // unchanged rather than bound by JAXB.
        JAXBContext jaxb = JAXBContext.newInstance(operationTypesByAdapter.get(adapter).stream()
                                                                          .filter(e -> !X4Document.class.isAssignableFrom(e))
                                                                          .collect(Collectors.toList())
                                                                          .toArray(new Class[0]));
        Schema schema = new SchemaFromJaxb().generateSchema(jaxb);
        // Both entries are stored only after context and schema were built, so the two maps hold
        // the same adapters; an adapter that fails is logged and skipped.
        jaxbByAdapterClass.put(adapter, jaxb);
        schemaByAdapterClass.put(adapter, schema);
      }
      catch (JAXBException | SAXException e)
      {
        LOGGER.error("jaxb context of adapter " + adapter.getCanonicalName() + " could not be created.", e);
      }
    }
  }

  private X4Document executeAdapter(String action, Adapter adapter, Status status, X4Document inputDoc)
  {
    try
    {
      // Annotated operations take precedence; the legacy lookup runs only when no annotated method
      // matches the action.
      Method m = checkAdapterOperation(action, adapter);
      if (m == null)
      {
        m = checkLegacyOperation(action, adapter);
      }
      if (m == null)
      {
        throw new AdapterFrameworkException(200, "unable to execute method of action " + action + ".");
      }
      return executeMethod(m, adapter, inputDoc, status);
    }
    catch (RuntimeException e)
    {
      // Unchecked exceptions pass through unchanged and checked ones are wrapped; execute then
      // turns both into AdapterFrameworkException.
      throw e;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  private X4Document executeMethod(Method method, Adapter adapter, X4Document inputDoc, Status status)
  {
    try
    {
      return invokeMethod(method, adapter, inputDoc, status);
    }
    catch (ReflectiveOperationException | AdapterFrameworkException e)
    {
      throw new RuntimeException(e);
    }
  }

  private X4Document invokeMethod(Method method, Adapter adapter, X4Document inputDoc, Status status)
      throws ReflectiveOperationException, AdapterFrameworkException
  {
    // paramType is null for a method without parameters; invokeWithCorrectParameter checks the
    // count before it uses it.
    Class<?> paramType = method.getParameterCount() > 0 ? method.getParameters()[0].getType() : null;

    if (method.getParameterCount() > 1)
    {
      throw new AdapterFrameworkException("More than one parameter is not supported for adapter operations");
    }

    StringBuilder adapterErrorMessage = new StringBuilder();
    // The error prefix uses annotation values where present and method or class names otherwise,
    // e.g. "There was an error in 'send' operation of 'Mail'" followed by a line break.
    String operation = method.getAnnotation(AdapterOperation.class) != null ? method.getAnnotation(AdapterOperation.class).name()
                                                                            : method.getName();
    String adapterName = adapter.getClass().getAnnotation(AdapterDescription.class) != null ? adapter.getClass()
                                                                                                     .getAnnotation(AdapterDescription.class)
                                                                                                     .displayName()
                                                                                            : adapter.getClass().getCanonicalName();
    adapterErrorMessage.append("There was an error in '").append(operation);
    adapterErrorMessage.append("' operation of '").append(adapterName);
    adapterErrorMessage.append("'\n");

    Object result;
    try
    {
      result = invokeWithCorrectParameter(method, adapter, inputDoc, paramType);
    }
    catch (InvocationTargetException e)
    {
      // Only an AdapterExecutionException from the adapter becomes a result: its status is copied
      // and its message returned inside an Error element; other causes are rethrown and end up as
      // AdapterFrameworkException.
      if (e.getCause() instanceof AdapterExecutionException)
      {
        adapterErrorMessage.append(e.getMessage());
        LOGGER.error(adapterErrorMessage.toString(), e.getCause());

        final AdapterExecutionException exc = (AdapterExecutionException) e.getCause();
        status.setStatus(exc.getStatus());
        return X4DocumentFactory.createX4Document("<Error>" + exc.getMessage() + "</Error>", StandardCharsets.UTF_8.name(),
                                                  "application/xml");
      }
      else
      {
        throw e;
      }
    }
    catch (UnmarshalException e)
    {
      // Raised by unmarshal, e.g. when the input fails schema validation; the status is set to
      // error and an error document is returned instead of throwing.
      status.setError();
      final String errorMessage = "Unable to parse input document. Please make sure the input document is present and has the correct structure.";
      adapterErrorMessage.append(errorMessage).append("\n").append(e.getMessage());
      LOGGER.error(adapterErrorMessage.toString(), e.getCause());
      // A SAX parse cause yields a document built from that exception and the current status;
      // other unmarshal failures get the generic message.
      if (e.getLinkedException() instanceof SAXParseException)
      {
        return X4DocumentFactory.createX4Document(e.getLinkedException(), status.getStatus());
      }

      return X4DocumentFactory.createX4Document("<Error>" + errorMessage + "</Error>", StandardCharsets.UTF_8.name(), "application/xml");
    }
    X4Document ret = null;

    // For a method with a return value a null result is returned as null; for a void method the
    // input document is passed on as the result.
    if (!(method.getReturnType() == Void.class || method.getReturnType() == Void.TYPE))
    {
      if (result == null)
      {
        return null;
      }
    }
    else
    {
      result = inputDoc;
    }

    // X4Document results are returned unchanged; any other object is marshalled with the adapter's
    // JAXB context.
    if (X4Document.class.isAssignableFrom(result.getClass()))
    {
      ret = (X4Document) result;
    }
    else
    {
      ret = marshal(result, status, adapter);
    }
    return ret;
  }

  private Object invokeWithCorrectParameter(Method method, Adapter adapter, X4Document inputDoc, Class<?> paramType)
      throws IllegalAccessException, InvocationTargetException, UnmarshalException
  {
    Object result;
    // Three call shapes: no argument, the X4Document itself when the parameter type accepts it, or
    // the input unmarshalled into the parameter's JAXB type.
    if (method.getParameterCount() == 0)
    {
      result = method.invoke(adapter);
    }
    else if (X4Document.class.isAssignableFrom(paramType))
    {
      result = method.invoke(adapter, inputDoc);
    }
    else
    {
      Object invokeObj = unmarshal(inputDoc, paramType, adapter);
      result = method.invoke(adapter, invokeObj);
    }
    return result;
  }

  private Object unmarshal(X4Document input, Class<?> clazz, Adapter adapter) throws UnmarshalException
  {
    try
    {
      // The lookup key is the adapter's runtime class, which must match the key given to
      // registerOperationTypes.
      JAXBContext jaxb = jaxbByAdapterClass.get(adapter.getClass());
      if (jaxb == null)
      {
        throw new IllegalStateException("no jaxb definition found for type " + adapter.getClass());
      }
      Unmarshaller um = jaxb.createUnmarshaller();
      um.setSchema(schemaByAdapterClass.get(adapter.getClass()));
      // A new StAX factory is created per call, with DTD support switched off before the reader is
      // made.
      XMLInputFactory factory = XMLInputFactory.newFactory();
      factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
      XMLStreamReader sr = factory.createXMLStreamReader(input.getAsInputStream());
      return um.unmarshal(sr, clazz).getValue();
    }
    catch (UnmarshalException e)
    {
      // UnmarshalException is a JAXBException, so it is caught first and rethrown unchanged for
      // invokeMethod; other failures become XmlParseException.
      throw e;
    }
    catch (JAXBException | XMLStreamException | FactoryConfigurationError e)
    {
      throw new XmlParseException("Could not unmarshal input.", e);
    }
  }

  private X4Document marshal(Object object, Status status, Adapter adapter)
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try
    {
      JAXBContext jaxb = jaxbByAdapterClass.get(adapter.getClass());
      if (jaxb == null)
      {
        throw new IllegalStateException("no jaxb definition found for type "
                                        + adapter.getClass());
      }
      Marshaller marshaller = jaxb.createMarshaller();
      // JAXB marshals in UTF-8 by default, matching the charset given to the resulting document.
      marshaller.setProperty("jaxb.formatted.output", true);
      marshaller.marshal(object, baos);
      return X4DocumentFactory.createX4Document(baos.toByteArray(), StandardCharsets.UTF_8.name(), "application/xml");
    }
    catch (JAXBException e)
    {
      // A marshalling failure does not throw: the status is set to error and a document built from
      // the exception is returned.
      status.setError();
      LOGGER.error("Could not marshal: " + object, e);
      return X4DocumentFactory.createX4Document(e);
    }
  }

  private static Method checkLegacyOperation(String action, Adapter adapter) throws AdapterException
  {
    Map map = MethodUtils.initMethodMap(adapter);
    Method m;

    // A null, empty or DEFAULT action selects the single do-prefixed method, or execute when there
    // is none.
    if (Strings.isNullOrEmpty(action) || "DEFAULT".equals(action))
    {
      m = getDoMethodWithoutAction(map);
    }
    else
    {
      // Action "Send" looks up key "doSend"; no match gives null, which executeAdapter reports as
      // a failure.
      m = (Method) map.get(new Key("do" + action));
    }
    return m;
  }

  private static Method checkAdapterOperation(String action, Adapter adapter)
  {
    // getMethods returns public methods, inherited ones included, in no guaranteed order; the
    // first annotated method whose name equals the action ignoring case is used.
    Method[] methods = adapter.getClass().getMethods();
    for (Method curMethod : methods)
    {
      AdapterOperation operationAnnotation = curMethod.getAnnotation(AdapterOperation.class);
      if (operationAnnotation != null && operationAnnotation.name().equalsIgnoreCase(action))
      {
        return curMethod;
      }
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  private static Method getDoMethodWithoutAction(Map map) throws AdapterException
  {
    Method m;
    List doMethods = new Vector();
    for (Iterator it = map.keySet().iterator(); it.hasNext(); )
    {
      Key key = (Key) it.next();
      if (key.getStringifiedKey().startsWith("do"))
      {
        doMethods.add(map.get(key));
      }
    }
    // With doRead and doWrite both present the empty action is ambiguous and fails with code 501;
    // with only doRead, that method is used.
    if (doMethods.size() > 1)
    {
      throw new AdapterException(501, "unable to locate action method for empty action.");
    }
    else if (doMethods.isEmpty())
    {
      // With no do-prefixed method the result is execute, or null when the adapter has none.
      m = (Method) map.get(new Key("execute"));
    }
    else
    {
      m = (Method) doMethods.get(0);
    }
    return m;
  }
}
