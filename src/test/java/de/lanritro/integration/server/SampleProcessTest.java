/*
 * Runs the shipped sample process of repository 1 synchronously through iXserv.executeWorkflow
 * with three orders and checks the numeric status and result XML of each. The first call runs
 * without a licence and must throw InvalidLicenseException. TestLicense.install then opens the
 * gate, and the finally block removes the licence so later tests start unlicensed again. Results
 * are compared as the reserialised root element, so anything around the root in the raw result
 * string does not affect the comparison.
 */
package de.lanritro.integration.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.lanritro.integration.server.api.Result;
import de.lanritro.integration.server.license.TestLicense;
import de.lanritro.integration.server.license.model.InvalidLicenseException;
import de.lanritro.integration.server.services.snmp.SnmpAgent;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;

/**
 * The shipped sample process (repository 1, Sample/Sample.wrf) run through iXserv.executeWorkflow,
 * which runs it through services.scheduler.Process and the engine: Start, Xcontext put/get, an Xcounter
 * loop around the subprocess (iXworkflow) Sample.wrf/Round.wrf, a condition on a variable or a placeholder,
 * Stop.
 */
class SampleProcessTest {

	private static final String SAMPLE = "Sample/Sample.wrf";

	@Test
	void refusedWithoutLicenceAndRunsBehindTheGate() throws Exception {
		assertThrows(InvalidLicenseException.class, () -> run("<order><id>1</id></order>", new HashMap<>()));

		TestLicense.install();
		try {
			// a normal order: three counts, the subprocess ran for rounds 1 and 2
			Result normal = run("<order><id>1</id></order>", new HashMap<>());
			assertEquals(1, normal.getNumStatus());
			assertEquals("<round>2</round>", xml(normal));
			// Once the synchronous runs have returned, the IF table holds a count of 0 for
			// repository 1's sample.
			assertEquals(0, SnmpAgent.if_table.getCount("1", SAMPLE));

			// the variable "order" contains "urgent": the order itself comes back
			Result urgent = run("<order><id>2</id><priority>urgent</priority></order>", new HashMap<>());
			assertEquals(1, urgent.getNumStatus());
			assertEquals("<order><id>2</id><priority>urgent</priority></order>", xml(urgent));

			// the process placeholder express=true takes the same route
			Map<String, Object> context = new HashMap<>();
			// Process placeholders travel in the context under __PROCESS_PLACEHOLDER as a mutable
			// map from name to value.
			context.put("__PROCESS_PLACEHOLDER", new HashMap<>(Map.of("express", "true")));
			Result express = run("<order><id>3</id></order>", context);
			assertEquals(1, express.getNumStatus());
			assertEquals("<order><id>3</id></order>", xml(express));
		} finally {
			TestLicense.remove();
		}
	}

	private static Result run(String order, Map<String, Object> context) throws Exception {
		// The repository is named by the string id "1"; context and order are passed on as given.
		return iXserv.INSTANCE.executeWorkflow("1", SAMPLE, context, order);
	}

	private static String xml(Result result) throws Exception {
		// Parses the result text with dom4j and serialises only the root element.
		return DocumentHelper.parseText(result.getResult().getAsString()).getRootElement().asXML();
	}
}
