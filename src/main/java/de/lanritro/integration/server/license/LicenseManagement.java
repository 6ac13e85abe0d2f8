package de.lanritro.integration.server.license;

import com.google.common.base.Strings;

import de.lanritro.integration.adapter.XadManInterface;
import de.lanritro.integration.adapter.XrouteInterface;
import de.lanritro.integration.adapter.core.ActionExecutor;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterFrameworkException;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.engine.X4Module;
import de.lanritro.integration.engine.context.api.EngineContext;
import de.lanritro.integration.engine.interceptor.api.ExecutionStepInterceptor;
import de.lanritro.integration.logging.integrated.tech.ProcessBasicInfo;
import de.lanritro.integration.server.Keywords;
import de.lanritro.integration.server.license.io.LicenseParser;
import de.lanritro.integration.server.license.model.AdapterFeature;
import de.lanritro.integration.server.license.model.DateFormatter;
import de.lanritro.integration.server.license.model.InvalidLicenseException;
import de.lanritro.integration.server.license.model.License;
import de.lanritro.integration.server.license.model.LicenseFeature;
import de.lanritro.integration.server.license.model.Version;
import de.lanritro.integration.server.license.model.XmlIo;
import de.lanritro.integration.util.XML10Support;
import de.lanritro.integration.util.config.X4ConfigFactory;
import de.lanritro.integration.util.exceptions.iXconException;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.jmx.JMXUtils;
import de.lanritro.x4.server.shared.license.beans.LicenseStatus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.management.ObjectName;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseManagement implements LicenseManagementMBean {

	private static final Logger	LOGGER					= LoggerFactory.getLogger(LicenseManagement.class);
	private static final Logger	VIOLATION				= LoggerFactory.getLogger(LicenseManagement.class
																						+ ".Violation");
	private static final byte[]	NO_LICENSE_FILE			= null;
	private static final String	ADAPTERPLAIN			= "adapter";

	public static final LicenseManagement INSTANCE		= new LicenseManagement();

	public final AtomicReference<ManagementState> managementState = new AtomicReference<>(new ManagementState());
	private volatile boolean			startupLaunched		= false;
	private Timer						recheckTimer		= new Timer("X4 License Recheck Timer", true);
	private long						logExpiresAt		= Long.MAX_VALUE;


	private LicenseManagement() {
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				INSTANCE.recheckLicense();
			}
		};
		recheckTimer.scheduleAtFixedRate(task, new Date(), TimeUnit.HOURS.toMillis(1));
		register();
	}


	/**
	 * Runs hourly from the timer. The stored state is replaced only when the status differs, but
	 * the expiry and process-count checks below run on every pass.
	 */
	protected void recheckLicense() {
		final ManagementState oldState = managementState.get();
		final ManagementState newState = new ManagementState(oldState);

		ProcessCounter count = ProcessCounter.count();
		if (oldState.status != newState.status) {
			String message = makeMessage("License status changed to: " + newState.getStatus());
			LOGGER.error(message);
			managementState.set(newState);
		}

		if (newState.status == LicenseStatus.OK) {
			long expires = newState.license.validUntil.getTime();
			long delta   = expires - System.currentTimeMillis();
			// Adding 1 rounds the remaining time up to whole days. For example, 10.5 days left
			// gives toDays 10 and a message of "less than 11 days".
			long days    = TimeUnit.MILLISECONDS.toDays(delta) + 1;
	
			// logExpiresAt starts at Long.MAX_VALUE, so the first OK check always passes here.
			// After that, a message appears only when the day count drops below the last value, so
			// the hourly timer logs each day count at most once.
			if (days < logExpiresAt) {
				String message = makeMessage("License expires in less than " + days + " days");
				// Updated even when days > 70 and nothing is logged.
				logExpiresAt = days;
				
				if (days <= 14) {
					LOGGER.error(message);
				}
				else if (days <= 35) {
					LOGGER.error(message);
				}
				else if (days <= 70) {
					LOGGER.warn(message);
				}
			}
	
			if (newState.license.processCountLimit < count.inUse) {
				String message = makeMessage("Process count exceeds licensed amount");
				message += LicensePrinter.showProcessCountDetails(newState.license, count);
				LOGGER.error(message);
			}
		}
	}


	private String makeMessage(String text) {
		StringBuilder sb = new StringBuilder();
		sb.append("\n");
		sb.append("\n###########################################");
		sb.append("\n#******************************************");
		sb.append("\n#* " + text);
		sb.append("\n#******************************************");
		sb.append("\n###########################################");
		return sb.toString();
	}


	public Date getValidUntil() {
		ManagementState state = managementState.get();
		License license       = state.license;
		// Returns null when no license is loaded or the license has no end date.
		if (license == null) return null;
		Date validUntil       = license.validUntil;
		if (validUntil == null) return null;
		return new Date(validUntil.getTime()); // Defensive copy!
	}


	public boolean isOk() {
		return managementState.get().status == LicenseStatus.OK;
	}


	public ManagementState getManagementState() {
		return managementState.get();
	}


	/**
	 * Is the feature withhin the license.
	 *
	 * @param feature
	 *            the to be tested {@link LicenseFeature}
	 * @return true for features, which are contained in the license. False for
	 *         all other features.
	 */
	public boolean isFeature(final LicenseFeature feature) {
		// A feature counts as licensed when compareTo returns 0 for any licensed feature. The
		// match uses the ordering, not equals.
		return managementState
				.get()
				.license
				.features
				.stream()
				.map(feature::compareTo)
				.anyMatch(i -> i.intValue() == 0);
	}


	public Optional<String> getADKKey() {
		// Empty when no license is loaded or it carries no ADK key.
		return Optional
			.ofNullable(managementState.get())
			.map(e -> e.license)
			.map(e -> e.adkKey);
	}


	/**
	 * Reloads the license. It performs the following steps:
	 * <ul>
	 * <li>read the license from the disk location set in X4config.xml</li>
	 * <li>set the internal LicenseManagement state to reflect the validity of
	 * the license</li>
	 * </ul>
	 * 
	 * @return the resulting license status
	 */
	public synchronized String reloadLicense() {
		// Kept outside the try so the INVALID_LICENSE state can still record the bytes that failed
		// to parse.
		byte[]      licenseBlob = null;
		ManagementState oldState = managementState.get();
		ProcessCounter    count  = ProcessCounter.count();
		ManagementState newState;
		try {
			licenseBlob = loadLicenseFromDisk();
			// A missing or unreadable file arrives here as null (NO_LICENSE_FILE).
			newState    = ManagementState.parseLicense(licenseBlob, count);
		}
		catch (InvalidLicenseException e) {
			logFatal("The license is invalid.", null, null);
			newState = new ManagementState(LicenseStatus.INVALID_LICENSE, licenseBlob, count);
		}
		managementState.set(newState);
		LOGGER.info(LicensePrinter.showLicenseDetails(managementState.get()));
		LOGGER.info(LicensePrinter.showProcessCountDetails(newState.license, count));

		if (!startupLaunched) {
			if ((oldState != null && oldState.status == LicenseStatus.OK)
					|| (managementState.get().status != LicenseStatus.OK)) {
				LOGGER.warn("Launch of start up processes has been skipped, because no valid license is active.");
			}
			else {
				startupLaunched = true;
			}
		}
		return newState.getStatus();
	}


	/**
	 * Every failure is logged and returns NO_LICENSE_FILE rather than throwing. A setting that is
	 * blank or only whitespace counts as unset.
	 */
	private byte[] loadLicenseFromDisk() {
		String filename = X4ConfigFactory.get().getValue("x4.licenseFile");
		if (filename == null
				|| filename.trim().length() == 0) {
			logFatal("No License file set in X4config.xml.", null, null);
			return NO_LICENSE_FILE;
		}
		File   file     = new File(filename);
		try {
			if (!file.exists() || !file.isFile()) {
				logFatal("No License file found.", file, null);
				return NO_LICENSE_FILE;
			}
			LOGGER.info("Loading license from {}", file.getAbsolutePath());
			return Files.readAllBytes(file.toPath());
		}
		catch (Exception e) {
			logFatal("Problems while reading the license.", file, e);
			return NO_LICENSE_FILE;
		}
	}


	static void logFatal(String message, File file, Throwable t) {
		String m = "";
		m = m + "\n#####################################################";
		m = m + "\n###";
		m = m + "\n### " + message;
		if (file != null) {
			m = m + "\n### Was looking at " + file.getAbsolutePath();
		}
		m = m + "\n###";
		m = m + "\n#####################################################";
		if (t != null) {
			LOGGER.error(m, t);
		}
		else {
			LOGGER.error(m);
		}
	}


	/**
	 * The file is written only after the bytes parse and checkLicense reports OK, so a rejected
	 * license never replaces the installed one. The result is a ReturnCode name on failure, or the
	 * status string from reloadLicense.
	 */
	public String installLicense(byte[] licenseFile) {
		if (licenseFile == null
				|| licenseFile.length == 0) {
			return ReturnCode.ERROR.name();
		}
		License newLicense;
		try {
			newLicense = LicenseParser.readLicense(licenseFile);
		}
		catch (InvalidLicenseException e) {
			return ReturnCode.INVALID_LICENSE.name();
		}
		catch (TransformerException | TransformerFactoryConfigurationError e) {
			return ReturnCode.ERROR.name();
		}
		LicenseStatus check = ManagementState.checkLicense(newLicense);
		if (check != LicenseStatus.OK) {
			return ReturnCode.forStatus(check).name();
		}
		ReturnCode wrc = writeFile(licenseFile);
		if (wrc != ReturnCode.OK) {
			return wrc.name();
		}
		return reloadLicense();
	}


	private ReturnCode writeFile(byte[] blob) {
		String filename = X4ConfigFactory.get().getValue("x4.licenseFile");
		if (filename == null
				|| filename.length() == 0) {
			logFatal("No License file set in X4config.xml.", null, null);
			return ReturnCode.ERROR;
		}
		try {
			File file = new File(filename);
			// TRUNCATE_EXISTING keeps a shorter license from leaving old trailing bytes. SYNC
			// forces content and metadata to storage before returning.
			Files.write(file.toPath(),
					blob,
					StandardOpenOption.CREATE,
					StandardOpenOption.TRUNCATE_EXISTING,
					StandardOpenOption.WRITE,
					StandardOpenOption.SYNC);
		}
		catch (IOException e) {
			return ReturnCode.NO_WRITE;
		}
		return ReturnCode.OK;
	}


	/**
	 * @param serverVersionOfLicense
	 *            to be tested version
	 * @return 'true' if and only if the version part of the current server
	 *         version starts with the given version
	 */
	public static boolean isMatchingVersion(Version serverVersionOfLicense) {
		// Only the text before the first space is compared. A "." is appended to both sides so
		// whole components must match: license 7.2 matches server "7.2.1" but not "7.21". When the
		// server version is "unavailable", a numeric version cannot match.
		String serverVersion = getServerVersion().split(" ")[0] + ".";
		String prefix        = serverVersionOfLicense.toString() + ".";
		return serverVersion.startsWith(prefix);
	}


	/**
	 * Checks, if the given adapterLicenseKey is licensed. May be one of the
	 * following.
	 * <ol>
	 * <li>X4-Adapter-&lt;level&gt; (e.g. X4-Adapter-Basic) => check for a
	 * matching adapter feature</li>
	 * <li>ADK => check for a matching adapter feature</li>
	 * <li>&lt;java class&gt; => Check for a matching adapter.</li>
	 * </ol>
	 *
	 * @param adapterLicenseKey
	 *            license key, name of class or name of convinient adapter level
	 * @return true if the adapter license key refers to an licensed adapter
	 */
	public boolean isAdapterLicensed(final String adapterLicenseKey) {
		if (Strings.isNullOrEmpty(adapterLicenseKey)) {
			return false;
		}

		// Feature keys are checked against license features. Anything else is treated as a class
		// name and decided by its class.
		if (adapterLicenseKey.startsWith("X4-Adapter-") || "ADK".equals(adapterLicenseKey)) {
			return isFeature(new AdapterFeature(adapterLicenseKey));
		}

		// A class that cannot be found counts as unlicensed.
		try {
			return managementState.get()
					.getDecisionForClass(getClassForName(adapterLicenseKey)).reaction == Reaction.Execute;
		}
		catch (ClassNotFoundException e) {
			return false;
		}
	}


	// Loads the class without initializing it
	private Class<?> getClassForName(String className) throws ClassNotFoundException {
		return Class.forName(className, false, LicenseManagement.class.getClassLoader());
	}


	public static String getServerVersion() {
		String version = null;
		// Read from the classpath on every call. A missing resource, read error or missing
		// "version" key all yield "unavailable".
		try (InputStream in = LicenseManagement.class.getResourceAsStream("/de/lanritro/integration/server/license/version.properties")) {
			if (in != null) {
				Properties versionProperties = new Properties();
				versionProperties.load(in);
				version                      = versionProperties.getProperty("version");
			}
		}
		catch (IOException e) {
			LOGGER.error("Probelems while accessing the server manifest", e);
		}
		if (version == null) {
			LOGGER.error("No server version found");
			version = "unavailable";
		}
		return version;
	}


	public void executeModule(final EngineContext context, final X4Module module)
			throws iXconException, InsufficientLicenseException {
		X4Module effectiveModule = module;
		// Interceptors are unwrapped so the license decision is made for the real module class.
		// The original, decorated module is still the one executed, so the interceptors run.
		while (effectiveModule instanceof ExecutionStepInterceptor) {
			effectiveModule = ((ExecutionStepInterceptor) effectiveModule).getDecoratedX4Module();
		}
		final Class<?> clazz          = effectiveModule.getClass();
		final Decision decision       = managementState.get().getDecisionForClass(clazz, context);
		final Reaction reaction       = decision.reaction;
		// A violation is logged even when the reaction lets execution continue. Only canContinue
		// decides whether to run or throw.
		if (reaction.isViolation) {
			logViolation("module", clazz, decision, context);
		}

		if (reaction.canContinue) {
			module.execute();
		}
		else {
			throw new InsufficientLicenseException(clazz);
		}
	}


	/**
	 * executes an adapter and checks the license on use.
	 * <p>
	 * This is the API used by the old X4 framework.
	 * </p>
	 *
	 * @param context
	 *            the execution context
	 * @param adapter
	 *            the adapter to be executed
	 * @param params
	 *            the execution parameter
	 * @return the output document
	 * @throws InsufficientLicenseException
	 *             if the license prevents us from executing the adapter
	 */
	public de.lanritro.integration.util.x4documents.X4Document executeAdapterOldFramework(
			final EngineContext context,
			final XadManInterface adapter,
			final Hashtable<?, ?> params)
					throws InsufficientLicenseException {
		// Same decide, log, then run-or-throw order as executeModule; no interceptor unwrapping
		// here.
		final Class<?> clazz    = adapter.getClass();
		final Decision decision = managementState.get().getDecisionForClass(clazz, context);
		if (decision.reaction.isViolation) {
			logViolation(ADAPTERPLAIN, clazz, decision, context);
		}
		if (decision.reaction.canContinue) {
			return adapter.execute(params);
		}
		else {
			throw new InsufficientLicenseException(clazz);
		}
	}


	/**
	 * executes an adapter and checks the license on use.
	 * <p>
	 * This is the API used by the new X4 framework.
	 * </p>
	 *
	 * @param context
	 *            the execution context
	 * @param action
	 *            the execution action
	 * @param adapter
	 *            the adapter to be executed
	 * @param inputDoc
	 *            the input document
	 * @param status
	 *            the execution status
	 * @return the output document
	 * @throws AdapterFrameworkException
	 *             if the adapter action fails
	 * @throws InsufficientLicenseException
	 *             if the license prevents us from executing the adapter
	 */
	public X4Document executeAdapterNewFramework(
			final EngineContext context,
			final String action,
			final Adapter adapter,
			final X4Document inputDoc,
			final Status status)
					throws AdapterFrameworkException, InsufficientLicenseException {
		final Class<?> clazz    = adapter.getClass();
		final Decision decision = managementState.get().getDecisionForClass(clazz, context);
		if (decision.reaction.isViolation) {
			logViolation(ADAPTERPLAIN, clazz, decision, context);
		}
		if (decision.reaction.canContinue) {
			return ActionExecutor.INSTANCE.execute(action, adapter, inputDoc, status);
		}
		else {
			throw new InsufficientLicenseException(clazz);
		}
	}


	public X4Document executeAdapterTransfer(
			final EngineContext context,
			final XrouteInterface adapter,
			final Map<String, Object> adapterParams)
					throws InsufficientLicenseException {
		final Class<?> clazz    = adapter.getClass();
		final Decision decision = managementState.get().getDecisionForClass(clazz, context);
		if (decision.reaction.isViolation) {
			logViolation(ADAPTERPLAIN, clazz, decision, context);
		}
		if (decision.reaction.canContinue) {
			return adapter.execute(adapterParams);
		}
		else {
			throw new InsufficientLicenseException(clazz);
		}
	}


	/**
	 * Uses the separate ".Violation" logger so violations can be routed apart from normal output.
	 * Also updates the shared Decision: count, the set of processes, and the time of the last
	 * violation.
	 */
	private void logViolation(String type, Class<?> clazz, Decision decision, EngineContext ec) {
		StringBuilder sb = new StringBuilder();
		sb.append("\n### === LICENSE VIOLATION ===");
		sb.append("\n### unlicensed use of ");
		sb.append(type).append(" ").append(clazz.getCanonicalName());
		sb.append(" detected.");
		sb.append("\n### Reaction: ").append(decision.reaction);

		String sp = makeProcessUri(ec.getStartProcess());
		sb.append("\n###   Starting Process : ");
		sb.append(sp);

		String cp = makeProcessUri(ec.getCurrentProcess());
		sb.append("\n###   Current Process  : ");
		sb.append(cp);

		decision.count.incrementAndGet();
		decision.processes.add(cp);
		decision.lastViolation = System.currentTimeMillis();
		VIOLATION.error("An error occured with message: {}", sb);
	}


	private String makeProcessUri(ProcessBasicInfo info) {
		String path = info.getUserId() + "/" + info.getProcessName();
		// Collapses any run of two or more slashes into one.
		return path.replaceAll("//+", "/");
	}


	/**
	 * Registers this object as MBean "de.lanritro.&lt;instance&gt;:name=LicenseManagement"; a
	 * registration left over from an earlier start is replaced. Failures are only logged.
	 */
	private void register() {
		try {
			JMXUtils.replaceMBean(this, getObjectName());
		}
		catch (Exception e) {
			LOGGER.error("Problems while registering LicenseManagement", e);
		}
	}


	private static ObjectName getObjectName() throws Exception {
		return new ObjectName("de.lanritro." + Keywords.INSTANCENAME + ":name=LicenseManagement");
	}


	@Override
	public void unregister() {
		try {
			JMXUtils.unregisterIfPresent(getObjectName());
		}
		catch (Exception e) {
			LOGGER.error("Problems while unregistering LicenseManagement", e);
		}
	}


	@Override
	public String getStatus() {
		return managementState.get().getStatus();
	}


	/**
	 * The bytes of the loaded license file, or null when no license file was loaded.
	 */
	@Override
	public byte[] licenseAsFile() {
		byte[] file = managementState.get().file;
		return file == null ? null : file.clone();
	}


	/**
	 * The loaded license as XML with readable dates and a fresh process count, or null when no
	 * license is loaded.
	 */
	@Override
	public String licenseAsXml() {
		License license = managementState.get().license;
		if (license == null) {
			return null;
		}
		return XmlIo.toXml(license, DateFormatter.STRING, ProcessCounter.count()).asXML();
	}


	/**
	 * The license details as an HTML page; language only sets the page's lang attribute, the
	 * details are the English text of showLicenseDetails.
	 */
	@Override
	public String licenseAsHtml(String language) {
		String details = XML10Support.escapeForXmlText(showLicenseDetails());
		String lang = Strings.isNullOrEmpty(language) ? "en" : language.replaceAll("[^A-Za-z-]", "");
		StringBuilder sb = new StringBuilder();
		sb.append("<!DOCTYPE html>\n<html lang=\"").append(lang).append("\">\n<head><meta charset=\"UTF-8\"><title>License</title></head>\n");
		sb.append("<body>\n<pre>").append(details).append("\n</pre>\n</body>\n</html>\n");
		return sb.toString();
	}


	/**
	 * Status, license details and process limit details; the processes are counted anew.
	 */
	@Override
	public String showLicenseDetails() {
		ProcessCounter count = ProcessCounter.count();
		ManagementState state = managementState.get();
		return LicensePrinter.showLicenseDetails(state) + LicensePrinter.showProcessCountDetails(state.license, count);
	}


	/**
	 * The license is checked (validity dates and server version) and replaced only when it checks OK, as
	 * with {@link #installLicense(byte[])}; force cannot override that, so a license that fails the
	 * check is refused either way and the installed one stays.
	 */
	@Override
	public String installLicense(byte[] licenseData, boolean force) {
		String result = installLicense(licenseData);
		if (force && !ReturnCode.OK.name().equals(result)) {
			LOGGER.warn("License not installed ({}); a license that fails the check cannot be forced.", result);
		}
		return result;
	}


	/**
	 * Classes used without a license, with count, time of the last use and the processes.
	 */
	@Override
	public String violationReportAsXml() {
		return managementState.get().violationReport().asXML();
	}


	/**
	 * Runs the hourly recheck now and reports the status and the process limit details.
	 */
	@Override
	public String recheckProcessCount() {
		recheckLicense();
		ManagementState state = managementState.get();
		return "\n*** license status   : " + state.status
				+ LicensePrinter.showProcessCountDetails(state.license, ProcessCounter.getLastCheckedCount());
	}

}
