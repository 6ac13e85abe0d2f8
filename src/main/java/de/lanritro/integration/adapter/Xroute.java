/*
 * Transfers data through a service plug-in that is chosen by name. Either setParameters variant,
 * fed a list of Parameter elements or a map, loads into params the cached parameter set named by
 * the route value. It also fixes the service name, preferring an explicit type over the cached
 * xroute.service entry. executeAction converts the port input or inputs to X4Document, adds
 * dynamic parameters, user_id and pid, and replaces placeholders. executeAdapter then builds the
 * class name from the service, instantiates the XrouteInterface plug-in and runs it under
 * LicenseManagement. Failures end with status -1, or -998 for a license refusal, and a text
 * document as result.
 */
package de.lanritro.integration.adapter;

import de.lanritro.integration.adapter.cache.CacheKey;
import de.lanritro.integration.cache.api.Cache;
import de.lanritro.integration.cache.api.CacheRepository;
import de.lanritro.integration.engine.ClassNameTranslator;
import de.lanritro.integration.engine.X4ModuleImpl;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.logging.MDC;
import de.lanritro.integration.logging.i18n.ResourceBundle;
import de.lanritro.integration.server.license.InsufficientLicenseException;
import de.lanritro.integration.server.license.LicenseManagement;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.exceptions.iXconException;
import de.lanritro.integration.util.x4documents.MimeTypeUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresLicense(violationReaction = Reaction.Execute)
public class Xroute extends X4ModuleImpl {
    private static final long serialVersionUID = -3431343739664311469L;
    private static final String CLASS_PREFIX = "iXroute";
    private static final Logger LOGGER = LoggerFactory.getLogger(Xroute.class);

    private static final ResourceBundle BUNDLE = ResourceBundle.getInstance("de/lanritro/integration/general_bundle");
    private String userid;
    private XrouteInterface adapter = null;
    /**
     * Holds the plug-in's reply between executeAdapter and executeAction, which copies it into
     * result.
     */
    private X4Document adpterResponse = null;

    private static final int BUFF_SIZE = 4096;

    private static final String ROUTE = "route";

    /**
     * Short service name such as FTP; executeAdapter expands it into a class name without changing
     * this field.
     */
    private String service = null;

    public void cleanUp() {
    }

    public boolean setParameters(Element paramEl) {
        userid = getUserId();

        // params is created only when absent, so entries from an earlier call stay unless they are
        // overwritten.
        if (params == null)
            params = new Hashtable();

        params.put("userid", userid);

        // userid is stored even when no element is given, and the call then reports failure.
        if (paramEl == null) {
            return false;
        }

        try {
            List<Element> ndlist = paramEl.elements("Parameter");
            String explicitService = null;
            for (Element tmpNd : ndlist) {
                // Each Parameter element needs both a name and a value child.
                String paramName = tmpNd.element("name").getText();
                String paramValue = tmpNd.element("value").getText();
                LOGGER.debug("Key: " + paramName + "  value: " + paramValue);
                // An empty type, route or action aborts with false, leaving params holding
                // whatever entries were added before it.
                if (paramName.equalsIgnoreCase("type"))
                    if (paramValue.trim().length() < 1) {
                        return false;
                    } else {
                        // The explicit type is remembered so a later route entry, whose cached set
                        // brings its own xroute.service, cannot replace it; type wins in either
                        // order.
                        service = explicitService = paramValue;
                        continue;
                    }
                if (paramName.equalsIgnoreCase(ROUTE))
                    if (paramValue.trim().length() < 1) {
                        return false;
                    } else {
                        loadParameters(paramValue);
                        if (explicitService != null)
                            service = explicitService;
                        continue;
                    }
                if (paramName.equalsIgnoreCase("action") && paramValue.trim().length() < 1)
                    return false;
                // Other names are stored lower-cased, so Action and action end up under the same
                // key.
                params.put(paramName.toLowerCase(), paramValue);
            }

            return true;
        } catch (Exception e) {
            LogHelper.generalError(e);
        }
        return false;

    }

    public boolean setParameters(Map parameters) {
        String paramValue;
        for (Iterator it = parameters.keySet().iterator(); it.hasNext(); ) {
            String key = (String) it.next();
            Object val = parameters.get(key);
            LOGGER.debug("Key: " + key + "  value: " + val);
        }

        // params is rebuilt on every call, unlike in the Element variant.
        params = new Hashtable();
        paramValue = (String) parameters.get(ROUTE);
        LOGGER.debug((new StringBuilder()).append(ROUTE).append(": ").append(paramValue).toString());
        if (paramValue == null || paramValue.trim().length() <= 0) {
            return false;
        }
        // Cached values are loaded before the call's parameters are merged, so on equal keys the
        // caller's value wins.
        loadParameters(paramValue);
        params.putAll(parameters);
        userid = getUserId();
        params.put("userid", userid);

        LOGGER.debug("Setting parameters:");
        paramValue = (String) params.get("type");
        LOGGER.debug((new StringBuilder()).append("type: ").append(paramValue).toString());
        // A non-empty type from the cache or the caller overrides the xroute.service taken from
        // the cache.
        if (paramValue != null && paramValue.trim().length() > 0) {
            service = paramValue;
        }
        // documentname and action are only logged here.
        paramValue = (String) params.get("documentname");
        LOGGER.debug((new StringBuilder()).append("documentname: ").append(paramValue).toString());

        paramValue = (String) params.get("action");
        LOGGER.debug((new StringBuilder()).append("action: ").append(paramValue).toString());

        return true;
    }

    /**
     * Looks up the set stored under the engine user id and the given key, takes its xroute.service
     * as service and merges every entry into params.
     */
    private void loadParameters(String key) {
        Cache cache = CacheRepository.getCache("adapters");
        Map cachePar = (Map) cache.getObject(new CacheKey(String.valueOf(engineCTX.getUserId()), key));
        service = (String) cachePar.get("xroute.service");
        params.putAll(cachePar);
    }

    public void executeAction() throws iXconException {

        Object adapterInput = null;
        try {
            if (inputs != null) {
                List<X4Document> storedInputs = new ArrayList<X4Document>();
                // Ports are visited in the natural order of their keys through the TreeSet, so the
                // plug-in gets a list ordered by port key whatever the map's order; each entry is
                // converted to an X4Document.
                for (Object item : new TreeSet<>(inputs.keySet())) {
                    storedInputs.add(handlePort(inputs.get(item)));
                }
                adapterInput = storedInputs;
                LOGGER.debug("Inputs: " + storedInputs);
            } else {
                adapterInput = handlePort(input);
            }

            if (adapterInput != null) {
                params.put("input", adapterInput);
            }
        } catch (Exception e) {
            // A conversion failure, e.g. an unsupported input type, stops the step with status -1
            // and the exception text as result.
            LogHelper.generalError(e);
            status = -1;
            result = X4DocumentFactory.createX4Document(e.toString(), "UTF-8", null);
            return;
        }

        // Runs before user_id and pid are put, so those two overwrite any dynamic parameter of the
        // same name.
        addDynParams();

        params.put("user_id", userid);
        params.put("pid", Long.toString(getPID()));
        try {
            replacePlaceholders(params);
            status = executeAdapter(service, params);
            result = adpterResponse;


            // A plug-in that fails without returning anything still leaves a readable result
            // document.
            if (status == -1 && result == null) {
                result = X4DocumentFactory.createX4Document("Unknown error occured during the execution. Please see the logs.",
                        "UTF-8", "text/plain");
            }
        } catch (Exception e) {
            LogHelper.generalError(e);
            status = -1;
            result = X4DocumentFactory.createX4Document(e.toString(), "UTF-8", null);
        }
    }

    /**
     * Reads the stream to its end in 4096-byte chunks and closes it; the bytes get no encoding
     * label and are typed application/octet-stream.
     */
    private X4Document handlePort(InputStream is) throws IOException {
        byte[] buff = new byte[BUFF_SIZE];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int len;
        while ((len = is.read(buff)) != -1)
            baos.write(buff, 0, len);
        baos.close(); // By contract, this is a no-operation.
        is.close();
        return X4DocumentFactory.createX4Document(baos.toByteArray(), null,
                "application/octet-stream");
    }

    private X4Document handlePort(Document doc) {
        return X4DocumentFactory.createX4Document(doc);
    }

    private X4Document handlePort(String content) {
        // A null string becomes empty; its bytes come from the platform default charset, which
        // matches the file.encoding name used as the label.
        if (content == null) {
            content = "";
        }
        return X4DocumentFactory.createX4Document(content.getBytes(),
                MimeTypeUtils.getIANAEncodingName(System.getProperty("file.encoding")), "text/plain");
    }

    private X4Document handlePort(Object obj) throws IOException {
        // Dispatches on the runtime type: null stays null, an X4Document passes through unchanged,
        // and any type other than the four handled throws UnsupportedOperationException.
        if (obj == null)
            return null;
        else if (obj instanceof X4Document)
            return (X4Document) obj;
        else if (obj instanceof Document)
            return handlePort((Document) obj);
        else if (obj instanceof String)
            return handlePort((String) obj);
        else if (obj instanceof InputStream)
            return handlePort((InputStream) obj);
        else
            throw new UnsupportedOperationException("iXroute can not handle the input.");
    }

    private int executeAdapter(String service, Map<String, Object> adapterParams) {
        if (service == null) {
            LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_transfer_type_not_specified"), MDC.getActionLabel()));
            return -1;
        }

        // For service FTP this gives ixcon.module.ixroute.iXrouteFTP before translation; only the
        // local parameter changes, not the field.
        service = "ixcon.module.ixroute." + CLASS_PREFIX + service;
        service = ClassNameTranslator.getInstance().getClassName(service);

        adapter = createAdapter(service);
        if (adapter == null) {
            LOGGER.error(MessageFormat.format(BUNDLE.getString("general_unable_to_load_class"), service));
            return -1;
        }
        LOGGER.debug((new StringBuilder()).append("Using service: ").append(service).append(".class").toString());
        try {
            adpterResponse = LicenseManagement.INSTANCE.executeAdapterTransfer(engineCTX, adapter, adapterParams);
            // The status field is set here and also returned, and executeAction stores the same
            // value again.
            status = adapter.getStatus();
        } catch (InsufficientLicenseException e) {
            adpterResponse = X4DocumentFactory.createX4Document(e);
            status = -998;
        }
        return status;
    }

    private XrouteInterface createAdapter(String mod) {
        try {
            // Needs a no-argument constructor; the result is cast to XrouteInterface and init runs
            // before it is returned.
            Object o = Class.forName(mod).newInstance();
            XrouteInterface module = (XrouteInterface) o;
            module.init();
            return module;
        } catch (ClassCastException e) {
            LOGGER.warn(BUNDLE.getString("xroute_plugin_wrong_interface"));
        } catch (NoClassDefFoundError e) {
            LOGGER.error("Required libraries have to exist on classpath", e);
        } catch (Exception e) {
            LogHelper.generalError(e);
        }
        return null;
    }

}
