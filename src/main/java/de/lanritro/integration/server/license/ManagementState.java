/*
 * Holds one immutable snapshot of the license state: the raw license bytes, the parsed License,
 * its LicenseStatus, a ProcessCounter, and a concurrent map from adapter class name to Decision.
 * parseLicense builds the first snapshot from a license blob. The copy constructor derives later
 * snapshots, re-checking the time limits while sharing the same decision map, so learned decisions
 * and violation counts survive a state change. getDecisionForClass fills that map lazily, one
 * class at a time, and violationReport renders its non-executing entries as XML.
 */
package de.lanritro.integration.server.license;

import de.lanritro.integration.engine.context.api.EngineContext;
import de.lanritro.integration.server.license.io.LicenseParser;
import de.lanritro.integration.server.license.model.AbstractClassBasedLicenseFeature;
import de.lanritro.integration.server.license.model.AdapterFeature;
import de.lanritro.integration.server.license.model.DateFormatter;
import de.lanritro.integration.server.license.model.InvalidLicenseException;
import de.lanritro.integration.server.license.model.License;
import de.lanritro.x4.server.project.repository.InMemoryAdapterRepository;
import de.lanritro.x4.server.project.repository.RepositoryRegistry;
import de.lanritro.x4.server.shared.license.beans.LicenseStatus;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Stream;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * This class manages the state for the current license. License, status and
 * file are final; a changed state is represented by a new State object.
 */
public class ManagementState {

	/**
	 * A single shared instance: every class seeded from license features in parseLicense points to
	 * this same object, and violationReport asserts that Execute decisions carry no count,
	 * violation time or processes.
	 */
	public static final Decision DECISION_EXECUTE = new Decision(Reaction.Execute);

	/**
	 * Raw license bytes as passed to parseLicense; null in the default no-license state.
	 */
	public final byte[] file;
	public final License license;
	public final LicenseStatus status;

	// this is the lookup between class name and Reaction.
	// PLEASE NOTE: this maps the classname (!) not the class object which
	// means that class loader issues are not important here.
	public final ConcurrentMap<String, Decision> adapterList;

	/**
	 * Null in the no-argument constructor, which parseLicense also uses for a null blob.
	 */
	public final ProcessCounter count;

	/**
	 * Creates a state without license and without ProcessCounter.
	 */
	public ManagementState() {
		this(LicenseStatus.NO_LICENSE, null, null);
	}

	/**
	 * Creates a state with the given status and no license.
	 */
	public ManagementState(LicenseStatus status, byte[] file, ProcessCounter count) {
		if (status == null)
			throw new NullPointerException("status cannot be null");
		this.file = file;
		this.license = null;
		this.status = status;
		// Each freshly built state starts with its own empty map; only the copy constructor shares
		// one.
		this.adapterList = new ConcurrentHashMap<String, Decision>(500, 0.75f, 64);
		this.count = count;
	}

	/**
	 * Creates a state for the given license; the status is derived by checking
	 * the license.
	 */
	public ManagementState(byte[] file, License license, ProcessCounter count) {
		this.file = file;
		this.license = license;
		// checkLicense never returns null; a null license gives NO_LICENSE.
		this.status = checkLicense(license);
		this.adapterList = new ConcurrentHashMap<String, Decision>(500, 0.75f, 64);
		if (status == null)
			throw new NullPointerException("status cannot be null");
		this.count = count;
	}

	/**
	 * This constructor is used to build a new state from the old one. The license
	 * is re-checked if it was valid before; the adapter decisions are shared with
	 * the old state.
	 */
	public ManagementState(ManagementState old) {
		this.file = old.file;
		this.license = old.license;
		// Sharing the map keeps learned decisions and recorded violations across a re-check.
		this.adapterList = old.adapterList;
		this.count = old.count;
		// Only an OK state is re-checked, so a copy can turn OK into EXPIRED once validUntil
		// passes, while any non-OK status is carried over unchanged.
		if (old.status == LicenseStatus.OK) {
			this.status = checkLicense(this.license);
		} else {
			this.status = old.status;
		}
	}

	public String getStatus() {
		return this.status.name();
	}

	public static ManagementState parseLicense(byte[] licenseBlob, ProcessCounter count) throws InvalidLicenseException {
		if (licenseBlob == null) {
			// A null blob yields NO_LICENSE and drops the given counter.
			return new ManagementState();
		}

		try {
			// An InvalidLicenseException from parsing is not caught here and reaches the caller.
			License license = LicenseParser.readLicense(licenseBlob);
			ManagementState newState = new ManagementState(licenseBlob, license, count);

			// A parsed but unusable license, for example an expired one, is logged yet still
			// returned as the state, with no adapter pre-seeded.
			if (newState.status != LicenseStatus.OK) {
				String message = "License is invalid: " + newState.status.name();
				LicenseManagement.logFatal(message, null, null);
			} else {
				// Every AdapterFeature class name is seeded with Execute, so later lookups for
				// those classes skip the annotation path.
				licensedAdapterClasses(license).forEach((classname) -> newState.adapterList.put(classname, DECISION_EXECUTE));
			}
			return newState;

		} catch (TransformerException | TransformerFactoryConfigurationError e) {
			LicenseManagement.logFatal("Technical Problems while decoding the license.", null, e);
			// Transformer failures become an ERROR state that still keeps the blob and the
			// counter.
			return new ManagementState(LicenseStatus.ERROR, licenseBlob, count);
		}

	}

	/**
	 * The checks run in a fixed order and the first failure wins: a license that is both past
	 * validUntil and created in the future reports EXPIRED, not TOO_YOUNG.
	 */
	static LicenseStatus checkLicense(License license) {
		// check if license exists
		if (license == null) {
			return LicenseStatus.NO_LICENSE;
		}

		// check for validity.
		Date vu = license.validUntil;
		long now = System.currentTimeMillis();
		// A missing validUntil counts as expired; with now at 1000 ms, a validUntil of 999 fails
		// and 1000 passes.
		if (vu == null || vu.getTime() < now) {
			return LicenseStatus.EXPIRED;
		}

		// check if it is too young
		if (license.createdOn == null || license.createdOn.getTime() > now) {
			return LicenseStatus.TOO_YOUNG;
		}

		// check the server version
		if (!LicenseManagement.isMatchingVersion(license.serverVersion)) {
			return LicenseStatus.WRONG_VERSION;
		}

		// everything ok.
		return LicenseStatus.OK;
	}

	public Document violationReport() {
		// The loop iterates a copy rather than the live concurrent map, so inserts made during the
		// report do not affect this pass.
		Map<String, Decision> info = new HashMap<>(adapterList);
		Document doc = DocumentFactory.getInstance().createDocument();

		Element root = doc.addElement("Violations");
		DateFormatter df = DateFormatter.STRING;

		for (Map.Entry<String, Decision> entry : info.entrySet()) {
			String clazzname = entry.getKey();
			Decision decision = entry.getValue();

			// Execute decisions are never reported.
			if (decision.reaction == Reaction.Execute) {
				// structural sanity check
				assert decision.count.get() == 0;
				assert decision.lastViolation == 0;
				assert decision.processes.isEmpty();

				continue;
			}

			// Non-executing classes without any recorded violation are left out, so the result can
			// be an empty Violations root.
			if (decision.count.get() > 0) {
				// These text nodes only indent the output: one tab before each Adapter and two
				// before each Process.
				root.addText("\n\t");
				Element adapter = root.addElement("Adapter");

				adapter.addAttribute("class", clazzname);
				adapter.addAttribute("count", Long.toString(decision.count.get()));
				// lastViolation is read as epoch milliseconds.
				adapter.addAttribute("lastViolation", df.format(new Date(decision.lastViolation)));

				for (String process : decision.processes) {
					// Null process names are skipped.
					if (process != null) {
						adapter.addText("\n\t\t");
						adapter.addElement("Process").addText(process);
					}
				}
				adapter.addText("\n\t");
			}
		}
		root.addText("\n");
		return doc;
	}

	public boolean isInternalProcess(EngineContext context) {
		// A process counts as internal when the stored ProcessCounter lists its user-and-name
		// path, or when the repository registered under the context's user id is an
		// InMemoryAdapterRepository.
		return count.isInternalProcess(context.getCurrentProcess().getUserIdAndProcessName()) || RepositoryRegistry.getInstance().getRepository(context.getUserId()) instanceof InMemoryAdapterRepository;
	}

	public Decision getDecisionForClass(Class<?> clazz, EngineContext context) {
		// internal processes are always executed.
		if (isInternalProcess(context)) {
			return DECISION_EXECUTE;
		}
		return getDecisionForClass(clazz);
	}

	public Decision getDecisionForClass(Class<?> clazz) {
		String classname = clazz.getCanonicalName();
		Decision decision = this.adapterList.get(classname);
		if (decision == null) {
			RequiresLicense req = clazz.getAnnotation(RequiresLicense.class);
			// Unannotated classes are checked against the feature name ADK and default to Log;
			// annotated ones are checked against their own class name and use the annotation's
			// reaction.
			String adapterLicenseFeature = req == null ? "ADK" : classname;
			Reaction reaction = req == null ? Reaction.Log : req.violationReaction();

			// A matching AdapterFeature overrides either reaction with Execute, through a new
			// Decision rather than the shared DECISION_EXECUTE.
			if (isAdapterLicenseFeaturePresent(adapterLicenseFeature)) {
				reaction = Reaction.Execute;
			}

			decision = new Decision(reaction);
			// putIfAbsent makes racing callers agree: the loser discards its own Decision and
			// returns the stored one, so counts are never split across two objects for one class.
			Decision temp = this.adapterList.putIfAbsent(classname, decision);
			if (temp != null) {
				decision = temp;
			}
		}
		assert decision != null;
		return decision;
	}

	private boolean isAdapterLicenseFeaturePresent(String classname) {
		// Scans the license features again on each cache miss; a null license matches nothing.
		return licensedAdapterClasses(license).anyMatch(classname::equals);
	}

	private static Stream<String> licensedAdapterClasses(License license) {
		if (license == null) {
			return Stream.empty();
		}
		// Only AdapterFeature entries contribute; other feature types are filtered out.
		return license.features.stream().filter(AdapterFeature.class::isInstance).map(AdapterFeature.class::cast).map(AbstractClassBasedLicenseFeature::getClassname);
	}
	

}
