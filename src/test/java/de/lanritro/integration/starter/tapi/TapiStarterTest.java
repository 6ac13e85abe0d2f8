/*
 * Checks that the telephony starter reacts to calls rung on switches of the default JTAPI peer.
 * The first test uses the shipped configuration through TapiStarterServlet and ShippedProcess. The
 * second builds a TapiConfig inline against a temporary repository whose process records its input
 * in RecordingModule. TestLicense.RemovedAfterEach removes the licence after each test, so neither
 * test removes it itself; each installs it only after its starter is set up and before ringing.
 */
package de.lanritro.integration.starter.tapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.server.ProcessTestRepository;
import de.lanritro.integration.server.license.TestLicense;
import de.lanritro.integration.starter.RecordingModule;
import de.lanritro.integration.starter.ShippedProcess;

import java.util.HashSet;
import java.util.Set;

import javax.telephony.JtapiPeerFactory;
import javax.telephony.Provider;

import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The telephony starter on the JTAPI stand-in, whose local switch rings an address when the test hands it a call
 * (Provider.ring).
 */
@ExtendWith(TestLicense.RemovedAfterEach.class)
class TapiStarterTest {

	private static Provider provider(String name) {
		// A null argument selects the default peer; the provider name selects the switch.
		return JtapiPeerFactory.getJtapiPeer(null).getProvider(name);
	}

	@Test
	void aCallRingingAtTheConfiguredDeviceStartsTheConfiguredProcess() throws Exception {
		new TapiStarterServlet().init(); // tapilistener.xml: LocalSwitch, device 100, Telephony/incomingCall.wrf of 1
		ShippedProcess process = new ShippedProcess("1", "Telephony/incomingCall.wrf");
		TestLicense.install();

		provider("LocalSwitch").ring("0301234567", "100");

		assertTrue(process.ran(), "1/Telephony/incomingCall.wrf did not run");
	}

	@Test
	void eachConfiguredEventAtAnObservedDeviceStartsItsProcessWithCallerAndCallee() throws Exception {
		try (ProcessTestRepository repository = new ProcessTestRepository()) {
			String process = repository.write("call.wrf", ProcessTestRepository.workflow("", RecordingModule.class.getName(), "", false));
			// write returns the process path beginning with the repository name and one separator;
			// dropping that prefix leaves the path relative to the user, which is what the
			// callable attribute holds.
			String workflow = process.substring(repository.name.length() + 1);
			// Including the repository name gives each run its own switch, separate from the
			// LocalSwitch of the first test.
			String switchName = "Switch" + repository.name;
			// Device 200 refers to provider id 7, which is defined; device 201 refers to id 8,
			// which no provider has.
			new TapiStarter(new TapiConfig(DocumentHelper.parseText("<tapilistener>"
					+ "<providers><provider id=\"7\" name=\"" + switchName + "\" user=\"x4\" password=\"x4\"/></providers>"
					+ "<devices><device name=\"200\"><providerRef id=\"7\"/></device><device name=\"201\"><providerRef id=\"8\"/></device></devices>"
					+ "<events><event name=\"CallCtlConnAlertingEv\" callable=\"" + workflow + "\" userId=\"" + repository.name + "\"/>"
					+ "<event name=\"ConnConnectedEv\" callable=\"" + workflow + "\" userId=\"" + repository.name + "\"/></events>"
					+ "</tapilistener>").getRootElement()));
			TestLicense.install();

			// the called line alerts (call control event) and sees the calling line connected; its own alerting
			// connection (ConnAlertingEv) has no process
			provider(switchName).ring("555", "200");
			// The two events can finish in either order, so their inputs go into a set; both carry
			// the same caller and callee document, so the set ends up with one entry.
			Set<String> inputs = new HashSet<>();
			inputs.add(root(RecordingModule.next(process)));
			inputs.add(root(RecordingModule.next(process)));
			assertEquals(Set.of("<X4TAPI><conn caller=\"555\" callee=\"200\"/></X4TAPI>"), inputs);
			// Waiting 500 ms with no third record shows that no other event started the process.
			assertNull(RecordingModule.next(process, 500));

			// device 201 belongs to another provider, so nobody observes it here
			provider(switchName).ring("555", "201");
			assertNull(RecordingModule.next(process, 500));
		}
	}

	/**
	 * Parsing and reserialising removes formatting differences, so equal documents compare as
	 * equal strings.
	 */
	private static String root(String xml) throws Exception {
		return DocumentHelper.parseText(xml).getRootElement().asXML();
	}
}
