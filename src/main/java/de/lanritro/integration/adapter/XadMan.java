/*
 * Runs a named adapter class as an engine module step. setParameters merges the user's cached
 * adapter parameters with the call's own parameters. executeAction then adds the input document,
 * dynamic parameters, user id and process id, and resolves the class name from the Adapter
 * parameter. It hands control either to AdapterFramework or to the deprecated path, which
 * instantiates a XadManInterface by reflection and runs it through LicenseManagement. The outcome
 * is left in the inherited status and result fields: 1 or more means success, 0 no more data, and
 * anything else an error, with -998 for a license refusal.
 */
package de.lanritro.integration.adapter;

import de.lanritro.integration.adapter.cache.CacheKey;
import de.lanritro.integration.adapter.core.AdapterFramework;
import de.lanritro.integration.adapter.core.AdapterFrameworkException;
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
import de.lanritro.integration.util.x4documents.MimeTypeUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;
import de.lanritro.x4.server.project.repository.Projects;

import java.lang.reflect.Constructor;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresLicense(violationReaction = Reaction.Execute)
public class XadMan extends X4ModuleImpl {
    private static final long serialVersionUID = -4938281815776086969L;
    private static final Logger LOGGER = LoggerFactory.getLogger(XadMan.class);
    private static final ResourceBundle BUNDLE = ResourceBundle.getInstance("de/lanritro/integration/general_bundle");
    /**
     * Instance used by the old path, replaced on every oldFramework call.
     */
    private XadManInterface adapter = null;
    /**
     * Captured in setParameters and copied into params as user_id by executeAction, so
     * setParameters has to run before executeAction.
     */
    private String userid = null;
    private boolean newFramework = false;

    public void cleanUp() {
    }

    /**
     * Needs a public no-argument constructor. Load or construction failures are logged and give
     * null, as does an object that does not implement XadManInterface. If init throws, null is
     * returned as well.
     */
    private XadManInterface createAdapter(String adapterName) {
        XadManInterface iXadManAdapter = null;
        try {
            Class<?> c = null;
            Object o = null;

            try {
                LOGGER.debug("Bringing up class " + adapterName);
                // Only a public constructor without arguments is looked up; a class lacking one
                // raises NoSuchMethodException, which lands in the generic catch and leaves o
                // null.
                c = Class.forName(adapterName);
                Class<?>[] formparams = new Class<?>[0];
                Constructor<?> cons;
                cons = c.getConstructor(formparams);
                Object[] actargs = new Object[0];
                o = cons.newInstance(actargs);

                // The engine context is passed before init, so deprecated Adapter implementations
                // already have it during initialisation.
                if (o instanceof Adapter) {
                    ((Adapter) o).setProcessContext(engineCTX);
                }

            } catch (ClassNotFoundException cnfe) {
                LOGGER.error(MessageFormat.format(BUNDLE.getString("xadman_adapter_class_not_found"), MDC.getActionLabel(), adapterName), cnfe);
            } catch (IllegalAccessException iae) {
                LOGGER.error(MessageFormat.format(BUNDLE.getString("general_exception"), "IllegalAccess", adapterName), iae);
            } catch (InstantiationException ie) {
                LOGGER.error(MessageFormat.format(BUNDLE.getString("xadman_adpater_instantionation_exception"), MDC.getActionLabel(),
                        adapterName, ie.getMessage()), ie);
            } catch (Exception e) {
                LogHelper.generalError(e);
            }

            if (o == null) {
                return null;
            }

            if (!(o instanceof XadManInterface)) {

                LOGGER.error(MessageFormat.format(BUNDLE.getString("xadman_i_iXadBase_not_used"), adapterName));
            } else {
                try {

                    iXadManAdapter = (XadManInterface) o;

                    // Any exception thrown by init discards the instance, so an adapter whose init
                    // failed is never executed.
                    iXadManAdapter.init(Projects.getProjectExplorer());
                } catch (Exception e) {
                    LOGGER.error(MessageFormat.format(BUNDLE.getString("general_exception"), "Internal Exception", adapterName), e);
                    iXadManAdapter = null;
                }

            }

        } catch (Exception e) {
            LogHelper.generalError(e);
        }
        return iXadManAdapter;
    }

    @Override
    public boolean setParameters(Map parameters) {
        userid = getUserId();
        String adapterParams = null;
        // Without a non-empty adapter entry the method returns false and params keeps its previous
        // contents.
        if (parameters.containsKey("adapter") && !StringUtils.isEmpty(parameters.get("adapter").toString())) {
            adapterParams = parameters.get("adapter").toString();
        } else {
            return false;
        }

        Cache cache = CacheRepository.getCache("adapters");
        // The adapter entry names the cached parameter set, combined with the engine context's
        // user id, so each user can hold a different set under the same name.
        Map cachePar = (Map) cache.getObject(new CacheKey(String.valueOf(engineCTX.getUserId()), adapterParams));


        // Cached values go in first so that the caller's parameters, merged after them, win on
        // equal keys.
        params = new Hashtable<>();
        params.putAll(cachePar);

        String action = (String) parameters.get("action");
        // An empty action is dropped before merging, so it cannot overwrite an action that came
        // from the cache.
        if (action != null && "".equals(action)) {
            parameters.remove("action");
        }
        params.putAll(parameters);
        return true;
    }

    @Override
    public void executeAction() {
        // Status starts at -1 so a path that fails without setting it, such as an exception inside
        // oldFramework, reports an error.
        status = -1;
        try {
            X4Document adapterInput = input;
            // A missing input becomes an empty text/plain document labelled with the JVM's
            // file.encoding, so params always carries an input entry.
            if (adapterInput == null)
                adapterInput = X4DocumentFactory.createX4Document("".getBytes(),
                        MimeTypeUtils.getIANAEncodingName(System.getProperty("file.encoding")), "text/plain");

            params.put("input", adapterInput);
            addDynParams();
            // Set after addDynParams, so user_id and pid overwrite any dynamic parameter of the
            // same name.
            params.put("user_id", userid);
            params.put("pid", Long.toString(getPID()));


            String adapterName = (String) params.get("Adapter");

            LOGGER.debug("running function executeAction in class iXadMan");
            LOGGER.debug("using adapter " + adapterName);

            if (adapterName == null) {
                status = -1;
                result = null;
            }

            // The Adapter parameter is mapped through ClassNameTranslator before the framework
            // check, so both paths work with the translated class name.
            adapterName = ClassNameTranslator.getInstance().getClassName(adapterName);
            newFramework = AdapterFramework.isForFramework(adapterName);


            if (!newFramework) {
                oldFramework(adapterName);
            } else {
                newFramework();
            }

            if (status >= 1) {
                LOGGER.debug("Execution successfull");
            } else if (status == 0) {
                LOGGER.debug(BUNDLE.getString("general_no_more_data"));
            } else {
                LOGGER.error(BUNDLE.getString("xadman_error_running"));
            }

        } catch (Exception e) {
            LogHelper.generalError(e);
        }
    }

    private void newFramework() throws AdapterFrameworkException {
        // Placeholders are replaced before the framework reads params; the framework gets the
        // engine context and action id and supplies both result and status.
        replacePlaceholders(params);

        AdapterFramework fw = new AdapterFramework();
        result = fw.execute(params, engineCTX, super.getActionID());
        status = fw.getStatus();
    }

    private void oldFramework(String adapterName) {
        try {
            adapter = createAdapter(adapterName);
            if (adapter == null) {
                status = -1;
                result = null;
            } else {
                // Placeholders are replaced only once the adapter exists; the adapter runs under
                // the license check, and status is then read from the adapter itself.
                replacePlaceholders(params);
                result = LicenseManagement.INSTANCE.executeAdapterOldFramework(engineCTX, adapter, (Hashtable) params);
                status = adapter.getStatus();
            }
        } catch (InsufficientLicenseException e) {
            // A license refusal becomes the result document with status -998, distinct from the -1
            // used for other failures.
            result = X4DocumentFactory.createX4Document(e);
            status = -998;
        } catch (Exception e) {
            LOGGER.error(BUNDLE.getString("xadman_error_running"));
        }
    }
}
