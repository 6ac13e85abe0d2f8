/*
 * Parses the WSDL at the configured URL with the soa-model parser and builds a dom4j document that
 * lists, for each SOAP binding, every operation with its endpoint URLs, SOAP action and a
 * generated sample request. doGetRequestTemplate drives the work, addOperations fills the parent
 * element of one binding, and getRequestTemplate renders a request with a Groovy MarkupBuilder and
 * parses it back into an element. init must run first, because the status it stores is used to
 * report failures.
 */
package de.lanritro.integration.adapter.wsdl;

import com.predic8.schema.SchemaList;
import com.predic8.wsdl.AbstractAddress;
import com.predic8.wsdl.Binding;
import com.predic8.wsdl.BindingOperation;
import com.predic8.wsdl.Definitions;
import com.predic8.wsdl.Port;
import com.predic8.wsdl.WSDLParser;
import com.predic8.wstool.creator.RequestTemplateCreator;
import com.predic8.wstool.creator.RequestTemplateCreatorContext;
import com.predic8.wstool.creator.SOARequestCreator;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import groovy.util.Eval;
import groovy.xml.MarkupBuilder;
import groovy.xml.MarkupBuilderHelper;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Adapter that creates SOAP request templates from a WSDL
 */
@RequiresLicense(violationReaction = Reaction.Log)
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class WsdlParserAdapter implements Adapter {

  private Status status;

  /**
   * Request creator whose createList does nothing, so schema list types add no output to generated
   * requests.
   */
  class RequestTemplateCreatorWorkaround extends RequestTemplateCreator {
    public void createList(SchemaList list, RequestTemplateCreatorContext ctx) {
    }

    private void yield(String s) {
      new MarkupBuilderHelper((MarkupBuilder) getBuilder()).yieldUnescaped(s);
    }
  }

  /**
   * Holds the WSDL URL; getConfigurationBean hands out this same instance to be filled.
   */
  private final WsdlParserConfiguration config = new WsdlParserConfiguration();

  private static final String ROOT_ELEMENT = "root";
  private static final String BINDING_ELEMENT = "Binding";
  private static final String OPERATION_ELEMENT = "Operation";
  private static final String REQUEST_ELEMENT = "Request";

  private static final String TITLE_ATTRIBUTE = "title";
  private static final String ID_ATTRIBUTE = "id";
  private static final String URL_ATTRIBUTE = "url";
  private static final String SOAP_ACTION_ATTRIBUTE = "soapAction";

  private static final String ERROR_ELEMENT = "Error";

  /**
   * creates request templates for the SOAP operations of the configured WSDL
   * 
   * @param input
   *          - the inbound document (not used)
   * @return the document listing the operations with their request templates
   */
  public X4Document doGetRequestTemplate(X4Document input) {
    try {
      // The resolver is patched before each parse, so its HTTP fetches go through the closure set
      // in fixBomInputProblem.
      fixBomInputProblem();

      Document resultDoc = DocumentFactory.getInstance().createDocument();
      Element resultRoot = resultDoc.addElement(ROOT_ELEMENT);

      WSDLParser parser = new WSDLParser();
      Definitions wsdl = parser.parse(config.getWsdlUrl());

      List<Binding> bindings = wsdl.getBindings();

      for (Binding binding : bindings) {
        // Only bindings whose protocol text starts with SOAP are listed; others are skipped
        // without output.
        if (String.valueOf(binding.getProtocol()).startsWith("SOAP")) {
          // The wrapper choice counts all bindings, not only SOAP ones. With one SOAP and one HTTP
          // binding, the SOAP operations still go inside a Binding element with a random id, while
          // a lone binding puts its operations straight under root.
          if (bindings.size() > 1) {
            Element bindingElement = resultRoot.addElement(BINDING_ELEMENT);
            bindingElement.addAttribute(TITLE_ATTRIBUTE, binding.getName());
            bindingElement.addAttribute(ID_ATTRIBUTE, UUID.randomUUID().toString());
            addOperations(wsdl, binding, bindingElement);
          } else {
            addOperations(wsdl, binding, resultRoot);
          }
        }
      }

      return X4DocumentFactory.createX4Document(resultDoc);
    } catch (Exception e) {
      LogHelper.generalError(e);
      status.setError();
      return X4DocumentFactory.createX4Document(e.toString(), "UTF-8", null);
    }
  }

  /**
   * The url attribute joins the location of each port, in any service, whose binding equals this
   * one. Two such ports give their two locations separated by one space, and none gives an empty
   * string.
   */
  private void addOperations(Definitions wsdl, Binding binding, Element parentElement) {
    String urls = wsdl.getServices().stream()
        .flatMap(service -> service.getPorts().stream())
        .filter(port -> port.getBinding().equals(binding))
        .map(Port::getAddress)
        .map(AbstractAddress::getLocation)
        .collect(Collectors.joining(" "));
    for (BindingOperation op : binding.getOperations()) {
      Element operationElement = parentElement.addElement(OPERATION_ELEMENT);
      operationElement.addAttribute(TITLE_ATTRIBUTE, op.getName());
      operationElement.addAttribute(ID_ATTRIBUTE, UUID.randomUUID().toString());
      operationElement.addAttribute(URL_ATTRIBUTE, urls);
      operationElement.addAttribute(SOAP_ACTION_ATTRIBUTE, op.getOperation().getSoapAction());
      // A template failure is recorded for that operation as an Error element holding the
      // exception message, so the other operations are still listed.
      try {
        operationElement.addElement(REQUEST_ELEMENT).add(getRequestTemplate(wsdl, op, binding));
      } catch (Exception e) {
        operationElement.addElement(ERROR_ELEMENT).addText(e.getMessage());
      }
    }
  }

  /**
   * initialize the adapter
   * 
   * @param status
   *          - the status used to report errors
   */
  public void init(Status status, long adapterId) throws AdapterException {
    this.status = status;
  }

  /**
   * @return the configuration object
   */
  public Object getConfigurationBean() {
    return config;
  }

  public void cleanup() throws AdapterException {
  }

  private Element xmlString2Element(String xml) throws DocumentException {
    return new SAXReader().read(new StringReader(xml)).getRootElement();
  }

  /**
   * The creator writes markup into a StringWriter, which SAXReader then parses so the template can
   * be attached as a dom4j element; output that is not well-formed surfaces as DocumentException.
   */
  private Element getRequestTemplate(Definitions wsdl, BindingOperation op, Binding binding) throws DocumentException {
    StringWriter request = new StringWriter();

    SOARequestCreator creator = new SOARequestCreator(wsdl, new RequestTemplateCreatorWorkaround(),
        new MarkupBuilder(request));
    creator.createRequest("", op.getName(), binding.getName());
    return xmlString2Element(request.toString());
  }

  /**
   * Evaluates a Groovy script that replaces resolveViaHttp on the resolver class's metaclass with
   * a closure that opens a plain GET HttpURLConnection and returns its raw input stream. The
   * change is made on the class's metaclass, not on an instance.
   */
  private void fixBomInputProblem() {
    Eval.me("com.predic8.xml.util.ExternalResolver.metaClass.resolveViaHttp = {\n" + 
        "String url -> " +
        "HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();\n" + 
        "       " +
        "connection.setRequestMethod(\"GET\");\n" + 
        "       " +
        "return connection.getInputStream();\n" + 
        "}");
  }
  
  @Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
  public static class WsdlParserConfiguration {
    private String wsdlUrl;

    public String getWsdlUrl() {
      return wsdlUrl;
    }

    public void setWsdlUrl(String wsdlUrl) {
      this.wsdlUrl = wsdlUrl;
    }
  }
}
