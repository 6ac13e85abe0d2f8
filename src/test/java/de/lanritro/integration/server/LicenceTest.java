/*
 * Exercises the shared licence state of the running server through LicenseManagement and
 * LicenseController. The first test points the x4.licenseFile config element at a temp path and
 * reloads with the file missing and then invalid, and restores the shipped path afterwards. The
 * second runs a process with an adapter and an unannotated module under TestLicense and reads the
 * violation report. The third reads the controller's information with no licence, after a refused
 * upload and with TestLicense. Each test leaves the licence removed or reloaded because the state
 * is static and shared by all tests.
 */
package de.lanritro.integration.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.adapter.urltranslate.URLTranslateAdapter;
import de.lanritro.integration.engine.module.DummyModule;
import de.lanritro.integration.server.api.Result;
import de.lanritro.integration.server.license.LicenseController;
import de.lanritro.integration.server.license.LicenseManagement;
import de.lanritro.integration.server.license.LicenseManagementMBean;
import de.lanritro.integration.server.license.TestLicense;
import de.lanritro.integration.server.license.model.InvalidLicenseException;
import de.lanritro.integration.util.config.X4ConfigFactory;
import de.lanritro.x4.server.shared.license.beans.LicenseInformation;
import de.lanritro.x4.server.shared.license.beans.LicenseStatus;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The licence state loaded from the file x4.licenseFile names, the per-class gate the engine
 * passes each module through, and LicenseController. No licence file or key is made: a licensed
 * state comes from TestLicense only.
 */
class LicenceTest {

	private final LicenseManagementMBean licence = LicenseManagement.INSTANCE;

	@BeforeEach
	void bootServer() {
		// Touching iXserv.INSTANCE creates the server before any licence call, and the test fails
		// here if its pTable is null.
		assertNotNull(iXserv.INSTANCE.pTable);
	}

	@Test
	void reloadReadsTheConfiguredFileAnInvalidOneIsRefusedAMissingOneIsNoLicence() throws Exception {
		// orElseThrow fails the test if the config lacks the element. The element is changed in
		// memory, and reloadLicense reads whatever path it holds.
		Element licenseFile = X4ConfigFactory.get().get("x4.licenseFile").orElseThrow();
		String shipped = licenseFile.getText();
		Path folder = Files.createTempDirectory("x4licence");
		try {
			Path file = folder.resolve("x4license.xml");
			// The file does not exist yet, so the reload reports NO_LICENSE.
			licenseFile.setText(file.toString());
			assertEquals("NO_LICENSE", licence.reloadLicense());

			Files.write(file, "<license/>".getBytes(StandardCharsets.UTF_8));
			// Well-formed XML without licence content gives INVALID_LICENSE, and getStatus reports
			// the same afterwards.
			assertEquals("INVALID_LICENSE", licence.reloadLicense());
			assertEquals("INVALID_LICENSE", licence.getStatus());
			// While the licence is invalid, starting a process throws InvalidLicenseException.
			assertThrows(InvalidLicenseException.class,
					() -> iXserv.INSTANCE.executeWorkflow("1", "Sample/Sample.wrf", new HashMap<>(), "<order><id>1</id></order>"));
		} finally {
			// Restoring the path and reloading in finally makes later tests see the shipped state,
			// which the assertion below shows to be NO_LICENSE.
			licenseFile.setText(shipped);
			FileUtils.deleteDirectory(folder.toFile());
			licence.reloadLicense();
		}
		assertEquals("NO_LICENSE", licence.getStatus());
	}

	@Test
	void moduleAndAdapterClassesTheLicenceDoesNotCoverRunAndAreReportedAsViolations() throws Exception {
		try (ProcessTestRepository repository = new ProcessTestRepository()) {
			repository.write("url.fa", "<adapter><properties><property name=\"Adapter\" value=\"" + URLTranslateAdapter.class.getName()
					+ "\"/><property name=\"encoding\" value=\"UTF-8\"/></properties></adapter>");
			// Start, XadMan with the adapter, the unannotated module, Stop
			repository.write("gate.wrf", "<Workflow><Actions>" + action(0, "Start", "") + action(1, "XadMan",
					"<Parameter id=\"1\"><name>adapter</name><value>P/url.fa</value></Parameter>"
							+ "<Parameter id=\"2\"><name>action</name><value>Encode</value></Parameter>")
					+ action(2, UnlicensedModule.class.getName(), "") + action(3, "Stop", "") + "</Actions><Transitions>"
					+ "<Transition id=\"1\"><From action=\"0\"/><To action=\"1\"/></Transition>"
					+ "<Transition id=\"2\"><From action=\"1\"/><To action=\"2\"/></Transition>"
					+ "<Transition id=\"3\"><From action=\"2\"/><To action=\"3\"/></Transition></Transitions></Workflow>");
			// The licence is installed after the files are written and is removed in the finally
			// below.
			TestLicense.install();
			try {
				// The adapter's Encode action turns "a b" into "a+b", and status 1 is expected.
				Result result = iXserv.INSTANCE.executeWorkflow(repository.name, "P/gate.wrf", new HashMap<>(), "a b");
				assertEquals(1, result.getNumStatus());
				assertEquals("a+b", result.getResult().getAsString().trim());

				// Start, XadMan, Stop (RequiresLicense Execute) are no violation; the adapter (Log) needs its feature,
				// the unannotated module the ADK feature
				Element report = DocumentHelper.parseText(licence.violationReportAsXml()).getRootElement();
				// A TreeMap compares equal to the Map.of below because Map.equals looks only at
				// entries.
				Map<String, String> violations = new TreeMap<>();
				for (Element violation : report.elements("Adapter")) {
					// Each Adapter element gives its class mapped to "count process", e.g. "1
					// <repository>/P/gate.wrf".
					violations.put(violation.attributeValue("class"), violation.attributeValue("count") + " " + violation.elementText("Process"));
				}
				String process = "1 " + repository.name + "/P/gate.wrf";
				// Exactly two violations are reported, so Start, XadMan and Stop are absent from
				// the report.
				assertEquals(Map.of(URLTranslateAdapter.class.getName(), process, UnlicensedModule.class.getName(), process), violations);

				assertFalse(LicenseManagement.INSTANCE.isAdapterLicensed(URLTranslateAdapter.class.getName()));
				// DummyModule is used as a class that the licence covers, in contrast to the
				// adapter above.
				assertTrue(LicenseManagement.INSTANCE.isAdapterLicensed(DummyModule.class.getName()));
			} finally {
				TestLicense.remove();
			}
		}
	}

	private static String action(int id, String module, String parameters) {
		// Each label is "a" followed by the action id.
		return "<Action id=\"" + id + "\"><Module>" + module + "</Module><Label>a" + id + "</Label><Parameters>" + parameters
				+ "</Parameters></Action>";
	}

	@Test
	void licenceControllerReportsTheStateAndAnInvalidUploadChangesNothing() throws Exception {
		// Without TestLicense the shipped configuration gives no licence, with empty details and
		// adapters.
		LicenseInformation none = LicenseController.INSTANCE.getLicenseInformation();
		assertEquals(LicenseStatus.NO_LICENSE, none.getStatus());
		assertTrue(none.getLicenseDetails().isEmpty() && none.getAdapters().isEmpty());

		// The listener call count taken before the upload must stay the same afterwards.
		int calls = RecordingBootstrapListener.CALLS.size();
		LicenseInformation refused = LicenseController.INSTANCE.updateLicense(new ByteArrayInputStream("<license/>".getBytes(StandardCharsets.UTF_8)));
		// The refused upload leaves the state at NO_LICENSE rather than INVALID_LICENSE.
		assertEquals(LicenseStatus.NO_LICENSE, refused.getStatus());
		// the listeners hear of no licence
		assertEquals(calls, RecordingBootstrapListener.CALLS.size());

		TestLicense.install();
		try {
			LicenseInformation ok = LicenseController.INSTANCE.getLicenseInformation();
			assertEquals(LicenseStatus.OK, ok.getStatus());
			assertNotNull(ok.getValidUntil());
			// The licence that TestLicense installs has exactly one detail entry.
			assertEquals(1, ok.getLicenseDetails().size());
			// the shipped adapters all need their own feature, which this licence lacks
			assertTrue(ok.getAdapters().isEmpty());
		} finally {
			TestLicense.remove();
		}
	}
}
