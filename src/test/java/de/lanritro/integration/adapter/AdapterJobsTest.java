/*
 * Runs adapters and engine modules end to end and checks the numeric status and result document of
 * each process run. The helpers fa, xadman and step turn adapter classes and parameters into
 * configuration files and step arrays. run and runJoin build action and transition XML from those
 * arrays, and execute hands that XML to iXserv together with a context map and the input. Setup
 * has to boot iXserv before the test licence is installed, and teardown removes the licence and
 * closes the repository. The nested classes JoinTransaction and LegacyEcho are loaded by the
 * engine by name, from configurations the tests write.
 */
package de.lanritro.integration.adapter;

import static de.lanritro.integration.server.ProcessTestRepository.action;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.adapter.mimemultipart.CookieHeader;
import de.lanritro.integration.server.ProcessTestRepository;
import de.lanritro.integration.server.api.Result;
import de.lanritro.integration.server.iXserv;
import de.lanritro.integration.server.license.TestLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;
import de.lanritro.x4.server.adapter.AdapterController;
import de.lanritro.x4.server.project.ProjectExplorer;
import de.lanritro.x4.server.shared.adapters.rest.AdaptersResponse;
import de.lanritro.x4.server.shared.adapters.rest.beans.AdapterDefinition;
import de.lanritro.x4.server.shared.adapters.rest.beans.AdapterIcon;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.transaction.Status;
import javax.transaction.Synchronization;

import com.asprise.util.jtwain.Source;
import com.asprise.util.jtwain.SourceManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.atomikos.icatch.jta.UserTransactionManager;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The adapters as the engine runs them from process files. Each test writes a small .wrf (Start, its steps one
 * after the other, Stop; stopOnError off, so the run ends with the last step's status) and the adapter configurations
 * (.fa: property "Adapter" names the class) into a temporary repository and runs it through iXserv.executeWorkflow
 * behind the licence gate.
 */
class AdapterJobsTest {

	/**
	 * fa prepends this prefix to adapter class names that do not start with "de.", and the
	 * discovery test uses it to build expected definition names. The trailing dot lets
	 * "merge.Collector" be appended directly.
	 */
	private static final String ADAPTER = "de.lanritro.integration.adapter.";

	/**
	 * A new repository is created for each test. Its name is also the user id that %USER_ID% and
	 * the USER_ID stylesheet parameter resolve to in the assertions below.
	 */
	private ProcessTestRepository repository;

	@BeforeEach
	void createRepositoryAndInstallLicence() throws Exception {
		// Only the access matters: reading INSTANCE forces the singleton to initialise, so the
		// boot happens here and not lazily inside the first run.
		iXserv.INSTANCE.getClass(); // boots iXserv (which loads the licence file) before the test licence goes in
		TestLicense.install();
		repository = new ProcessTestRepository();
	}

	@AfterEach
	void removeRepositoryAndLicence() {
		// Teardown runs in the reverse order of setup: the licence goes first, then the repository
		// with its written files.
		TestLicense.remove();
		repository.close();
	}

	@Nested
	class Framework {

		@Test
		void xadmanRunsTheAdapterOfTheConfigurationWithTheProcessParametersOverTheConfiguredOnes() throws Exception {
			// The configuration sets "parameter" to "a". The step passes "parameter" as "q", and
			// the expected output shows that the step's value wins.
			String fa = fa("url", "urltranslate.URLTranslateAdapter", "encoding", "UTF-8", "xmlOut", "true", "parameter", "a");

			// Encoding "x y&z" with UTF-8 turns the space into "+" and "&" into "%26". With
			// xmlOut=true the result is wrapped in a URL element, which gives
			// <URL>q=x+y%26z</URL>.
			Result result = run("x y&z", xadman(fa, "Encode", "parameter", "q"));

			assertEquals(1, result.getNumStatus());
			assertEquals("<URL>q=x+y%26z</URL>", xml(result));
			// the engine status document shows a text result, and a binary one as BINARY DATA
			assertTrue(result.getStatus().contains("&lt;URL&gt;q=x+y%26z&lt;/URL&gt;"), result.getStatus());
		}

		@Test
		void annotatedOperationsMatchIgnoringCaseAndUnknownActionsOrAdaptersFail() throws Exception {
			String collector = fa("col", "merge.Collector", "name", "v", "mode", "TEXT");
			// In TEXT mode the collector appends text. The output "abab" only appears if both
			// "collect" and "COLLECT" match the same operation, which shows that action names
			// match regardless of case.
			assertEquals("abab", text(run("ab", xadman(collector, "collect"), xadman(collector, "COLLECT"))));

			// An unknown action on a valid adapter is asserted to be exactly -1. The three cases
			// that follow are only required to be negative.
			assertEquals(-1, run("ab", xadman(collector, "Nope")).getNumStatus());
			// This step has no "adapter" parameter at all.
			assertTrue(run("ab", step("XadMan", "action", "Get")).getNumStatus() < 0);
			// This configuration path points to a file that is never written.
			assertTrue(run("ab", xadman("P/missing.fa", "Get")).getNumStatus() < 0);
			// The configuration names a class that does not exist.
			assertTrue(run("ab", xadman(fa("none", "NoSuchAdapter"), "Get")).getNumStatus() < 0);
		}

		@Test
		void legacyAdaptersGetAllParametersWithPlaceholdersReplacedAndReportTheirOwnStatus() throws Exception {
			// The "user" property holds the %USER_ID% placeholder. The expected suffix at the end
			// of the test shows it replaced by the repository name.
			String fa = fa("legacy", "AdapterJobsTest$LegacyEcho", "user", "%USER_ID%");

			// "extra" is a step parameter that the configuration lacks. It still reaches the
			// legacy adapter, as the expected text shows.
			Result result = run("in", xadman(fa, "any", "extra", "e"));

			// Status 7 comes from LegacyEcho.getStatus, so a legacy adapter's own status becomes
			// the step's status.
			assertEquals(7, result.getNumStatus());
			// LegacyEcho sorts its parameters with a TreeMap, so the keys print in natural String
			// order: "Adapter" comes before the lowercase keys. The pid value varies between runs,
			// so only the prefix and the suffix are compared.
			assertTrue(text(result).startsWith("{Adapter=" + ADAPTER + "AdapterJobsTest$LegacyEcho, action=any, adapter=P/legacy.fa, "
					+ "explorer=true, extra=e, input=in, pid="), text(result));
			assertTrue(text(result).endsWith(", user=" + repository.name + ", user_id=" + repository.name + "}"), text(result));
		}

		@Test
		void discoveryListsDefinedAnnotatedAndNativeAdaptersWithTheirIcons() throws Exception {
			// A random id keeps this native project apart from others, and definition(response,
			// id) later finds the native adapter under that id.
			String id = UUID.randomUUID().toString();
			// A project of type ADAPTER whose .nad defines one operation and one string property
			// "x".
			repository.write("P.project", "<project id=\"" + id + "\" type=\"ADAPTER\" version=\"1\"/>");
			repository.write("P.nad", "<nativeAdapterDefinition name=\"Native\" category=\"Test\" version=\"1.0\"><operations>"
					+ "<operation name=\"Run\" process=\"run.wrf\"/></operations><properties><stringProperty name=\"x\"/></properties>"
					+ "</nativeAdapterDefinition>");

			AdaptersResponse response = AdapterController.INSTANCE.getAdapters();

			// An adapter discovered from its class is named by its fully qualified class name.
			AdapterDefinition url = definition(response, ADAPTER + "urltranslate.URLTranslateAdapter");
			assertEquals("converter.adapter.icon", url.getIconKey());
			AdapterDefinition config = definition(response, ADAPTER + "ConfigReader");
			assertEquals("X4 Server Config Reader", config.getiXname());
			assertEquals("Get Properties", config.getActions().get(0).getName());
			assertEquals("Adapter", config.getProperties().get(0).getName());
			assertEquals("enableXmlValues", config.getProperties().get(1).getName());
			AdapterDefinition collector = definition(response, ADAPTER + "merge.Collector");
			// The collector's icon key is its code, and the icon list has to carry an entry under
			// that key with both image variants non-empty.
			assertEquals(collector.getCode(), collector.getIconKey());
			AdapterIcon icon = response.getIcons().stream().filter(i -> i.getKey().equals(collector.getCode())).findFirst().get();
			assertTrue(icon.getValue16().length > 0 && icon.getValue48().length > 0);
			AdapterDefinition nativeAdapter = definition(response, id);
			assertEquals("native", nativeAdapter.getType());
			assertEquals("ADK", nativeAdapter.getCode());
			// The two properties "Adapter" and "Repository" come before the property "x" declared
			// in the .nad file.
			assertEquals(Arrays.asList("Adapter", "Repository", "x"),
					Arrays.asList(nativeAdapter.getProperties().stream().map(p -> p.getName()).toArray()));

			// running it needs the licence feature ADK, which the test licence lacks
			Result refused = run("in", xadman(fa("native", "de.lanritro.integration.nativeadapter.NativeAdapter", "Repository", id), "Run"));
			// -998 together with InsufficientLicenseException in the result is how the engine
			// reports that the licence does not allow the run.
			assertEquals(-998, refused.getNumStatus());
			assertTrue(text(refused).contains("InsufficientLicenseException"));

			// the transfer adapters of transferAdapterDefinition.xml on the class path, with the class of their licence code
			AdapterDefinition jms = definition(response, ADAPTER + "XrouteJMSqueue");
			assertTrue(jms.isTransfer());
			assertEquals("transfer.adapter.icon", jms.getIconKey());
			// getTransferType maps the definition code back to the class name that the definition
			// was built for.
			assertEquals(Optional.of(ADAPTER + "XrouteJMSqueue"), AdapterController.INSTANCE.getTransferType(jms.getCode()));
		}

		/**
		 * get() throws NoSuchElementException if no definition has that name, which fails the test
		 * with that exception.
		 */
		private AdapterDefinition definition(AdaptersResponse response, String name) {
			return response.getAdapters().stream().filter(a -> name.equals(a.getName())).findFirst().get();
		}
	}

	@Nested
	class Tools {

		@Test
		void configReaderFillsInX4AndJavaConfigurationValues() throws Exception {
			// Each Param carries only a Key. The reader adds a Value where it knows the key, and
			// leaves "x4.none" without one.
			String input = "<Config><X4Config><Param><Key>x4.instanceName</Key></Param><Param><Key>x4.none</Key></Param></X4Config>"
					+ "<JavaConfig><Param><Key>java.specification.version</Key></Param></JavaConfig></Config>";

			Result result = run(input, xadman(fa("cfg", "ConfigReader"), "GetProperties"));

			assertEquals(1, result.getNumStatus());
			// The Java value is read from System.getProperty at test time, so the expectation
			// follows the running JVM.
			assertEquals("<Config><X4Config><Param><Key>x4.instanceName</Key><Value>x4</Value></Param><Param><Key>x4.none</Key></Param>"
					+ "</X4Config><JavaConfig><Param><Key>java.specification.version</Key><Value>"
					+ System.getProperty("java.specification.version") + "</Value></Param></JavaConfig></Config>", xml(result));
			// as XML, and an input that is no XML document
			String xmlValues = fa("cfgXml", "ConfigReader", "enableXmlValues", "true");
			assertTrue(xml(run("<Config><X4Config><Param><Key>x4.xstore.repositoryPath</Key></Param></X4Config></Config>", xadman(xmlValues,
					"Get Properties"))).contains("<Value><repositoryPath>src/main/repository</repositoryPath></Value>"));
			// Input that cannot be parsed as XML makes the reader answer -1.
			assertEquals(-1, run("no xml", xadman(xmlValues, "Get Properties")).getNumStatus());
		}

		@Test
		void collectorMergesInputsIntoAContextVariable() throws Exception {
			// No mode is configured here, unlike the TEXT collector above. The expected <Merge>
			// root shows that XML inputs are merged as elements.
			String collector = fa("col", "merge.Collector", "name", "docs");

			// Two Collect steps and then Get all run in one process, so they share one context
			// variable "docs".
			Result result = run("<a/>", xadman(collector, "Collect"), xadman(collector, "Collect"), xadman(collector, "Get"));

			assertEquals(1, result.getNumStatus());
			assertEquals("<Merge><a/><a/></Merge>", xml(result));
			// a fresh variable yields the neutral element with status 0; text is no XML to merge
			Result fresh = run("<a/>", xadman(collector, "GetAndRemove"));
			assertEquals(0, fresh.getNumStatus());
			assertEquals("<Merge/>", xml(fresh));
			// Plain text cannot be merged as XML, so Collect fails with -1.
			assertEquals(-1, run("text", xadman(collector, "Collect")).getNumStatus());
		}

		@Test
		void placeholderAdaptersStoreAndLoadPlaceholdersThatLaterActionsUse() throws Exception {
			// A random group name keeps the stored placeholders of this test apart from any others
			// in the storage.
			String group = "g" + UUID.randomUUID().toString().substring(0, 8);
			String storage = fa("storage", "placeholder.PlaceholderStorageAdapter");
			// The parameter's value is a placeholder named after the group and key "k". It is
			// resolved when Encode runs, not when the file is written.
			String url = fa("url", "urltranslate.URLTranslateAdapter", "encoding", "UTF-8", "parameter", "%PARAM_" + group + "_k%");
			try {
				Result stored = run("<Placeholder><Group name=\"" + group + "\"><Key name=\"k\">stored</Key></Group></Placeholder>",
						xadman(storage, "AddKeys"), xadman(url, "Encode"));
				assertEquals(1, stored.getNumStatus());
				// The result "stored=%3C..." combines two things: the placeholder resolved to
				// "stored", and the encoded "<" that opens AddKeys' XML output.
				assertTrue(text(stored).startsWith("stored=%3C"), text(stored)); // Encode's input is the result of AddKeys

				// ... and a process placeholder of the same name wins over the stored one
				Result loaded = run("<Placeholder><Group name=\"" + group + "\"><Key name=\"k\">process</Key></Group></Placeholder>",
						xadman(fa("process", "placeholder.ProcessPlaceholderAdapter"), "LoadFromXML"), xadman(url, "Encode"));
				assertTrue(text(loaded).startsWith("process="), text(loaded));
			} finally {
				// The group is removed in finally so a failed assertion does not leave the stored
				// key behind for later runs.
				run("<Groups><Group name=\"" + group + "\"/></Groups>", xadman(storage, "RemoveGroups"));
			}
			// After the removal, Get reports the group with no keys.
			assertEquals("<Placeholder><Group name=\"" + group + "\"/></Placeholder>", xml(run("<Groups><Group name=\"" + group + "\"/></Groups>", xadman(storage, "Get"))));
		}

		@Test
		void testHelperAnswersWithTheConfiguredSequenceOfStates() throws Exception {
			// With resultStates "3 5T|0" and two Execute calls, the second call answers status 5,
			// and its text reports count 2 and mode T.
			String helper = fa("helper", "testhelper.TestHelperAdapter", "resultStates", "3 5T|0", "keyGenerator", "CONFIG", "key", "k");

			Result result = run("in", xadman(helper, "Execute"), xadman(helper, "Execute"));

			assertEquals(5, result.getNumStatus());
			assertTrue(text(result).contains("Status: 5\nCount: 2\nMode: T\n"), text(result));
			// A resultStates value that cannot be read makes Execute answer -1.
			assertEquals(-1, run("in", xadman(fa("bad", "testhelper.TestHelperAdapter", "resultStates", "x"), "Execute")).getNumStatus());
		}

		@Test
		void urlTranslateEncodesAndDecodes() throws Exception {
			String url = fa("url", "urltranslate.URLTranslateAdapter", "encoding", "UTF-8");

			// Encode followed by Decode returns the input, including the non-ASCII "ä" under
			// UTF-8. Two newlines are appended, as the expected text shows.
			Result result = run("a b&ä", xadman(url, "Encode"), xadman(url, "Decode"));

			assertEquals(1, result.getNumStatus());
			assertEquals("a b&ä\n\n", text(result));
		}

		@Test
		void keyToolCreatesASelfSignedCertificateAndExportsItFromTheKeyStore() throws Exception {
			String keyTool = fa("keys", "keytool.KeyToolAdapter");

			Result created = run("<r><subjectCN>me</subjectCN><keyStorePassword>pw</keyStorePassword><keySize>1024</keySize></r>",
					xadman(keyTool, "CreateSelfSignedCertificate"));
			assertEquals(1, created.getNumStatus());
			// The created result is XML: X4Document subject and fingerprint elements under
			// Result/X509Cert, plus the key store under Result/PKCS12.
			Document certificate = DocumentHelper.parseText(text(created));
			assertEquals("O=Lanritro, CN=me", certificate.valueOf("/Result/X509Cert/subject"));

			// The PKCS12 content of the created result is fed back as keyStoreData, so the export
			// reads the store that was just made.
			String store = "<r><keyStoreType>PKCS12</keyStoreType><keyStorePassword>pw</keyStorePassword><keyStoreData>"
					+ certificate.valueOf("/Result/PKCS12") + "</keyStoreData><keyStoreAlias>";
			// The alias is the organisation name, " - " and the CN, matching the subject that the
			// create step wrote.
			Result exported = run(store + "Lanritro - me</keyStoreAlias></r>", xadman(keyTool, "ExportCertificate"));
			assertEquals(1, exported.getNumStatus());
			// Equal fingerprints show that the exported certificate is the one that was created.
			assertEquals(certificate.valueOf("/Result/X509Cert/fingerprint"), DocumentHelper.parseText(text(exported))
					.valueOf("/Result/X509Cert/fingerprint"));
			// an unknown alias, and a missing subject
			assertEquals(0, run(store + "other</keyStoreAlias></r>", xadman(keyTool, "ExportCertificate")).getNumStatus());
			// Without subjectCN, certificate creation fails with -1.
			assertEquals(-1, run("<r><keyStorePassword>pw</keyStorePassword></r>", xadman(keyTool, "CreateSelfSignedCertificate"))
					.getNumStatus());
			// a subject with a character that XML escapes still gives a well-formed result
			Result escaped = run("<r><subjectCN>R&amp;D</subjectCN><keyStorePassword>pw</keyStorePassword><keySize>1024</keySize></r>",
					xadman(keyTool, "CreateSelfSignedCertificate"));
			assertEquals(1, escaped.getNumStatus());
			assertEquals("O=Lanritro, CN=R&D", DocumentHelper.parseText(text(escaped)).valueOf("/Result/X509Cert/subject"));
		}

		@Test
		void debugSupportPassesTheInputOnOutsideTheDebugger() throws Exception {
			// Outside a debugger the input "in" comes back unchanged with status 1.
			Result result = run("in", xadman(fa("debug", "debugsupport.DebugSupport"), "ProcessInput"));

			assertEquals(1, result.getNumStatus());
			assertEquals("in", text(result));
		}
	}

	@Nested
	class Modules {

		@Test
		void xmapTransformsWithParametersAndTakesItsStatusFromTheOutput() throws Exception {
			// The stylesheet emits a ConditionState processing instruction with 7 and reads the
			// parameters p and USER_ID. USER_ID is never passed by the step.
			repository.write("map.xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
					+ "<xsl:param name=\"p\"/><xsl:param name=\"USER_ID\"/><xsl:template match=\"/\"><xsl:processing-instruction "
					+ "name=\"ConditionState\">7</xsl:processing-instruction><out p=\"{$p}\" user=\"{$USER_ID}\"><xsl:value-of "
					+ "select=\"/in\"/></out></xsl:template></xsl:stylesheet>");
			// The XSL path is the repository name, then "/P/", then the file name. The later tests
			// use the path that repository.write returns.
			String xsl = repository.name + "/P/map.xsl";

			// The processing instruction sets the status to 7. X4REMOVEPROCESSINGINSTRUCTIONS
			// strips it from the output, so the parsed root is just <out>.
			Result result = run("<in>x</in>", step("Xmap", "XSL", xsl, "p", "v", "X4REMOVEPROCESSINGINSTRUCTIONS", "true"));

			assertEquals(7, result.getNumStatus());
			// USER_ID is filled with the repository name although the step does not pass it.
			assertEquals("<out p=\"v\" user=\"" + repository.name + "\">x</out>", xml(result));
			// no stylesheet, no XML input
			assertEquals(-1, run("<in>x</in>", step("Xmap", "p", "v")).getNumStatus());
			assertEquals(-1, run("no xml", step("Xmap", "XSL", xsl)).getNumStatus());
		}

		@Test
		void xmapKeepsTheDataOfAnIXmapRootWhoseReturnComesFirst() throws Exception {
			// repository.write returns the stored path, which is used directly as the XSL
			// parameter.
			String xsl = repository.write("ret.xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
					+ "<xsl:template match=\"/\"><iXmap><Return><ConditionState>3</ConditionState></Return><Data><out><xsl:value-of "
					+ "select=\"/in\"/></out></Data></iXmap></xsl:template></xsl:stylesheet>");

			// The stylesheet wraps its output in iXmap with Return before Data. The status 3 comes
			// from Return/ConditionState, and only the content of Data is the result.
			Result result = run("<in>x</in>", step("Xmap", "XSL", xsl));

			assertEquals(3, result.getNumStatus());
			assertEquals("<out>x</out>", xml(result));
		}

		@Test
		void xmapPlaceholdersLeaveTheEntitiesOfTheOutputAlone() throws Exception {
			// The stylesheet output contains an escaped "&" and the placeholder %k%. The
			// placeholder's value R&amp;D is escaped again in the properties file.
			String xsl = repository.write("ph.xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
					+ "<xsl:template match=\"/\"><out>a &amp; b %k%</out></xsl:template></xsl:stylesheet>");
			repository.write("ph.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE properties SYSTEM "
					+ "\"http://java.sun.com/dtd/properties.dtd\"><properties><entry key=\"k\">R&amp;D</entry></properties>");
			// Placeholders are loaded from a file URI that points to the properties XML.
			String placeholders = repository.folder.resolve("P/ph.xml").toUri().toString();

			Result result = run("<in/>", step("Xmap", "XSL", xsl, "X4PlaceholderURL", placeholders));

			// The text "a & b R&D" can only come out of a successful parse if both ampersands
			// stayed escaped after the placeholder was replaced.
			assertEquals("a & b R&D", DocumentHelper.parseText(text(result)).getRootElement().getText());
		}

		@Test
		void xmapFollowsAReferenceRelativeToALoadedDocument() throws Exception {
			repository.write("a.xml", "<a ref=\"b.xml\"/>");
			repository.write("b.xml", "<b>ok</b>");
			// The inner document() loads a.xml. Its ref attribute "b.xml" must resolve against
			// a.xml's own location for the outer document() to find <b>.
			String xsl = repository.write("doc.xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
					+ "<xsl:template match=\"/\"><out><xsl:value-of select=\"document(document('a.xml')/a/@ref)/b\"/></out></xsl:template>"
					+ "</xsl:stylesheet>");

			Result result = run("<in/>", step("Xmap", "XSL", xsl));

			// The result text is the failure message, so an error result shows up in the report.
			assertEquals(1, result.getNumStatus(), text(result));
			assertEquals("<out>ok</out>", xml(result));
		}

		@Test
		void xmergeJoinsTheResultsOfItsPortsUnderOneRoot() throws Exception {
			// The context variable "other" is what the Xcontext get step in runJoin's second
			// branch answers with.
			Map<String, Object> context = new HashMap<>();
			context.put("other", "<b/>");

			// Port 1 receives the input <a/> through the Dummy step, and port 2 receives "<b/>"
			// from the context. Both end up under the configured root "All".
			Result result = runJoin("<a/>", "Xmerge", context, "rootElementName", "All");

			assertEquals(1, result.getNumStatus());
			assertEquals("<All><a/><b/></All>", xml(result));
			// a document without an encoding (text/xml without charset) counts as UTF-8
			X4Document noEncoding = X4DocumentFactory.createX4Document("<a/>".getBytes(StandardCharsets.UTF_8), null, "text/xml");
			assertEquals("<All><a/><b/></All>", xml(runJoin(noEncoding, "Xmerge", context, "rootElementName", "All")));
			// "1x" is not a valid XML element name because it starts with a digit, so the merge
			// fails with -1.
			assertEquals(-1, runJoin("<a/>", "Xmerge", context, "rootElementName", "1x").getNumStatus());
			// With a text port and no rootElementName, the results are joined as text, port 1
			// first.
			context.put("other", "text");
			assertEquals("<a/>text", text(runJoin("<a/>", "Xmerge", context)));
		}

		@Test
		void xvisionRendersTheReportOfAnFoStylesheet() throws Exception {
			// An XSL-FO stylesheet with one A4 page holding a bold block "Hello " followed by the
			// text of /in.
			repository.write("report.xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" "
					+ "xmlns:fo=\"http://www.w3.org/1999/XSL/Format\"><xsl:template match=\"/\"><fo:root><fo:layout-master-set>"
					+ "<fo:simple-page-master master-name=\"A4\" page-height=\"29.7cm\" page-width=\"21cm\"><fo:region-body/>"
					+ "</fo:simple-page-master></fo:layout-master-set><fo:page-sequence master-reference=\"A4\"><fo:flow "
					+ "flow-name=\"xsl-region-body\"><fo:block font-weight=\"bold\">Hello <xsl:value-of select=\"/in\"/></fo:block>"
					+ "</fo:flow></fo:page-sequence></fo:root></xsl:template></xsl:stylesheet>");
			String report = repository.name + "/P/report.xsl";

			// Without a type, the report is rendered as PDF. The engine status document then shows
			// BINARY DATA in place of the result.
			Result pdf = run("<in>x</in>", step("Xvision", "report", report));

			assertEquals(1, pdf.getNumStatus());
			assertEquals("application/pdf", pdf.getResult().getMimeType());
			assertTrue(text(pdf).startsWith("%PDF-"));
			assertTrue(pdf.getStatus().contains("<Result>BINARY DATA</Result>"));
			// The type "html" renders the same report as HTML, with the bold block as a styled
			// div.
			Result html = run("<in>x</in>", step("Xvision", "report", report, "type", "html"));
			assertEquals("text/html", html.getResult().getMimeType());
			assertTrue(text(html).contains("<div style=\"font-weight:bold;\">Hello x</div>"), text(html));
			// an unknown type, no report
			assertEquals(-1, run("<in>x</in>", step("Xvision", "report", report, "type", "doc")).getNumStatus());
			assertEquals(-1, run("<in>x</in>", step("Xvision", "type", "pdf")).getNumStatus());
		}

		@Test
		void xtransactionBeginsAndCommitsOrRollsBackTheTransactionOfTheHost() throws Exception {
			// TestNaming binds the JTA manager's UserTransaction under java:comp/UserTransaction, as jetty-env.xml does
			String joins = fa("joins", "AdapterJobsTest$JoinTransaction");
			// begin with a 5-second timeout, then join, then commit. The step answers with the
			// unchanged input, and JoinTransaction.outcome records the committed status.
			Result committed = run("<in/>", step("Xtransaction", "action", "begin", "timeout", "5"), xadman(joins, "join"),
					step("Xtransaction", "action", "commit"));

			assertEquals(1, committed.getNumStatus());
			assertEquals("<in/>", xml(committed));
			assertEquals(Status.STATUS_COMMITTED, JoinTransaction.outcome);
			// The same sequence ending in rollback leaves STATUS_ROLLEDBACK as the outcome, while
			// the step itself still answers 1.
			assertEquals(1, run("<in/>", step("Xtransaction", "action", "begin"), xadman(joins, "join"),
					step("Xtransaction", "action", "rollback")).getNumStatus());
			assertEquals(Status.STATUS_ROLLEDBACK, JoinTransaction.outcome);
			// a begin inside a transaction fails (-1, the exception as the result); the engine rolls the open one back at the end
			JoinTransaction.outcome = Status.STATUS_UNKNOWN;
			assertEquals(-1, run("<in/>", step("Xtransaction", "action", "begin"), xadman(joins, "join"),
					step("Xtransaction", "action", "begin")).getNumStatus());
			assertEquals(Status.STATUS_ROLLEDBACK, JoinTransaction.outcome);
			// commit or rollback without a transaction: -1 likewise
			Result commitAlone = run("<in/>", step("Xtransaction", "action", "commit"));
			assertEquals(-1, commitAlone.getNumStatus());
			// The result text starts with the exception's class name, as other failing modules in
			// these tests report.
			assertTrue(text(commitAlone).startsWith("java.lang.IllegalStateException"), text(commitAlone));
			assertEquals(-1, run("<in/>", step("Xtransaction", "action", "rollback")).getNumStatus());
			// an unknown action throws out of the module, which the engine reports as -998
			assertEquals(-998, run("<in/>", step("Xtransaction", "action", "suspend")).getNumStatus());
		}
	}

	@Nested
	class WebServices {

		@Test
		void xopPacksCandidatesIntoAMultipartAndUnpacksItAgain() throws Exception {
			// XOP packaging needs nothing configured beyond the adapter class.
			String xop = fa("xop", "xop.Adapter");
			// 500 repetitions give 2000 characters of element content.
			String data = "QUJD".repeat(500); // large enough to save more than a part costs

			// The xop-candidate processing instruction marks the content of data as a part with
			// mime type text/plain.
			Result packed = run("<doc><data><?xop-candidate text/plain?>" + data + "</data></doc>", xadman(xop, "MakeMultipart"));
			assertEquals(1, packed.getNumStatus());
			Document multipart = DocumentHelper.parseText(text(packed));
			// Two parts: the root document and the extracted candidate.
			assertEquals(2, multipart.selectNodes("/Multipart/Part").size());

			// Unpacking the packed text puts the data back inline and leaves out the candidate
			// processing instruction, as the expected document shows.
			Result unpacked = run(text(packed), xadman(xop, "UnpackMultipart"));
			assertEquals(1, unpacked.getNumStatus());
			assertEquals("<doc><data>" + data + "</data></doc>", xml(unpacked));
			// savings below the configured minimum leave a package of one part (status 0); a document that is no package
			String thresholds = fa("xopMin", "xop.Adapter", "RequiredMinimumTotalSavings", "100000");
			Result single = run("<doc><data><?xop-candidate text/plain?>" + data + "</data></doc>", xadman(thresholds, "MakeMultipart"));
			assertEquals(0, single.getNumStatus());
			assertEquals(1, DocumentHelper.parseText(text(single)).selectNodes("/Multipart/Part").size());
			// A document that is no Multipart package fails with -1.
			assertEquals(-1, run("<doc/>", xadman(xop, "UnpackMultipart")).getNumStatus());
			// a cookie header made from cookies
			assertEquals("a=1; b=\"x y\"", CookieHeader.of(Arrays.asList(Map.entry("a", "1"), Map.entry("b", "x y"))).getValue());
		}

		@Test
		void wsdlParserCreatesARequestTemplatePerSoapOperation(@TempDir Path folder) throws Exception {
			// A minimal document-literal WSDL with one SOAP operation, Ping, bound to the
			// soapAction urn:ping and the address localhost:9/ping.
			Path wsdl = Files.writeString(folder.resolve("ping.wsdl"), "<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" "
					+ "xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
					+ "xmlns:tns=\"urn:t\" targetNamespace=\"urn:t\"><types><xsd:schema targetNamespace=\"urn:t\" "
					+ "elementFormDefault=\"qualified\"><xsd:element name=\"Ping\"><xsd:complexType><xsd:sequence><xsd:element "
					+ "name=\"text\" type=\"xsd:string\"/></xsd:sequence></xsd:complexType></xsd:element></xsd:schema></types>"
					+ "<message name=\"In\"><part name=\"p\" element=\"tns:Ping\"/></message><portType name=\"PT\"><operation "
					+ "name=\"Ping\"><input message=\"tns:In\"/></operation></portType><binding name=\"B\" type=\"tns:PT\">"
					+ "<soap:binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"/><operation name=\"Ping\">"
					+ "<soap:operation soapAction=\"urn:ping\"/><input><soap:body use=\"literal\"/></input></operation></binding>"
					+ "<service name=\"S\"><port name=\"P\" binding=\"tns:B\"><soap:address location=\"http://localhost:9/ping\"/>"
					+ "</port></service></definitions>");

			// The WSDL is referenced by file URI through the wsdlUrl property.
			Result result = run("<x/>", xadman(fa("wsdl", "wsdl.WsdlParserAdapter", "wsdlUrl", wsdl.toUri().toString()),
					"GetRequestTemplate"));

			assertEquals(1, result.getNumStatus());
			Document templates = DocumentHelper.parseText(text(result));
			// The template for each operation carries its soapAction and url as attributes of an
			// Operation element titled after the operation.
			assertEquals("urn:ping", templates.valueOf("/root/Operation[@title='Ping']/@soapAction"));
			assertEquals("http://localhost:9/ping", templates.valueOf("/root/Operation/@url"));
			// The path Envelope/Body/Ping/text reaches the string field, which holds the ?XXX?
			// marker for the value the caller must fill in.
			assertEquals("?XXX?", templates.valueOf("/root/Operation/Request/*[local-name()='Envelope']/*/*/*").trim());
			// A wsdlUrl whose file does not exist fails with -1.
			String missing = fa("missing", "wsdl.WsdlParserAdapter", "wsdlUrl", folder.resolve("none.wsdl").toUri().toString());
			assertEquals(-1, run("<x/>", xadman(missing, "GetRequestTemplate")).getNumStatus());
		}
	}

	@Nested
	class Devices {

		@Test
		void ocrRecognizesTheTextOfTheInputImage() throws Exception {
			String ocr = fa("ocr", "ocr.OCRAdapter");
			// png draws the words as black bold text on white, which gives the recognizer clear
			// input.
			byte[] png = png("INVOICE 4711");

			// The PNG bytes are passed with a null encoding and the image/png mime type.
			Result result = run(X4DocumentFactory.createX4Document(png, null, "image/png"), xadman(ocr, "Recognize"));

			assertEquals(1, result.getNumStatus());
			assertEquals("text/plain", result.getResult().getMimeType());
			assertEquals("INVOICE 4711", text(result));
			// A second image with different words checks that the text is read from the image and
			// not fixed.
			assertEquals("ORDER 815", text(run(X4DocumentFactory.createX4Document(png("ORDER 815"), null, "image/png"), xadman(ocr, "Recognize"))));
			// a damaged image: status -1, the exception as text
			Result damaged = run(X4DocumentFactory.createX4Document(Arrays.copyOf(png, 40), null, "image/png"),
					xadman(ocr, "Recognize"));
			assertEquals(-1, damaged.getNumStatus());
			assertTrue(text(damaged).startsWith("javax.imageio.IIOException"), text(damaged));
		}

		@Test
		void twainSavesEachScannedPageIntoTheTempDirAndListsThem(@TempDir Path folder) throws Exception {
			// Two pages of different sizes are queued. The second page's height of 60 later
			// identifies its saved file.
			SourceManager.instance().getDefaultSource().feed(new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB));
			SourceManager.instance().getDefaultSource().feed(new BufferedImage(50, 60, BufferedImage.TYPE_INT_RGB));

			Result result = run("<x/>", xadman(fa("twain", "twain.TwainAdapter", "tempDir", folder.toString()), "Scan"));

			assertEquals(1, result.getNumStatus());
			Document pages = DocumentHelper.parseText(text(result));
			// Without barcode recognition, both pages land in a single Dokument.
			assertEquals(2, pages.selectNodes("/Dokumente/Dokument/Seite").size());
			String first = pages.valueOf("/Dokumente/Dokument/Seite[1]");
			// Page files are named as digits followed by _<page index>.jpg, starting at 0. The
			// second page's name differs only in that index.
			assertTrue(first.matches("\\d+_0\\.jpg"), first);
			assertEquals(first.replace("_0", "_1"), pages.valueOf("/Dokumente/Dokument/Seite[2]"));
			// Reading the second file back and finding height 60 shows that pages are saved in
			// scan order.
			assertEquals(60, ImageIO.read(folder.resolve(first.replace("_0", "_1")).toFile()).getHeight());
			// barcode recognition: a later page with a barcode starts the next Dokument, one without does not
			Source scanner = SourceManager.instance().getDefaultSource();
			// Two blank pages and then a QR code page: the blank second page joins the first
			// Dokument, and the barcode page opens a second one.
			scanner.feed(new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB));
			scanner.feed(new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB));
			scanner.feed(MatrixToImageWriter.toBufferedImage(new MultiFormatWriter().encode("DOC-2", BarcodeFormat.QR_CODE, 120, 120)));
			Result split = run("<x/>", xadman(fa("twainBarcode", "twain.TwainAdapter", "tempDir", folder.toString(), "barcodeRecognition", "true"), "Scan"));
			assertEquals(2, DocumentHelper.parseText(text(split)).selectNodes("/Dokumente/Dokument").size());
			// a temporary folder that is no folder: status -1, the exception as the result
			Result failed = run("<x/>", xadman(fa("twainFile", "twain.TwainAdapter", "tempDir", folder.resolve(first).toString()), "Scan"));
			assertEquals(-1, failed.getNumStatus());
			// The failure result is an Error element whose type attribute holds the exception
			// class name.
			assertEquals("javax.imageio.IIOException", DocumentHelper.parseText(text(failed)).valueOf("/Error/@type"));
		}
	}

	/** A legacy adapter that joins the running JTA transaction and keeps how it ended; answers with its input. */
	public static class JoinTransaction implements XadManInterface {

		/**
		 * static so the test can read it after the run, and volatile so a write from
		 * afterCompletion is visible to the reading thread.
		 */
		static volatile int outcome = Status.STATUS_UNKNOWN;

		@Override
		public void init(ProjectExplorer projectExplorer) {
		}

		@Override
		public X4Document execute(Hashtable params) {
			try {
				// Registers a callback on the transaction current at execution time.
				// afterCompletion stores the final JTA status in outcome.
				new UserTransactionManager().getTransaction().registerSynchronization(new Synchronization() {
					@Override
					public void beforeCompletion() {
					}

					@Override
					public void afterCompletion(int status) {
						outcome = status;
					}
				});
			} catch (Exception e) {
				// A failure to register is rethrown unchecked, which makes the step fail.
				throw new IllegalStateException(e);
			}
			// The input is returned unchanged, so the process result equals the input, as the
			// transaction test expects.
			return (X4Document) params.get("input");
		}

		@Override
		public int getStatus() {
			// Status 1 counts as success, so the final status of a run shows the outcome of the
			// Xtransaction step that follows.
			return 1;
		}

		@Override
		public boolean Activate() {
			return true;
		}

		@Override
		public boolean Passivate() {
			return true;
		}
	}

	/** A legacy (XadManInterface) adapter: answers with its parameters and status 7. */
	public static class LegacyEcho implements XadManInterface {

		/**
		 * Records whether the engine passed a project explorer to init. It appears as
		 * explorer=true in the echoed text.
		 */
		private boolean explorer;

		@Override
		public void init(ProjectExplorer projectExplorer) {
			explorer = projectExplorer != null;
		}

		@Override
		@SuppressWarnings("unchecked")
		public X4Document execute(Hashtable params) {
			// The TreeMap copy gives the printed map a fixed key order. The value of "input" is
			// replaced by the document's text so the printed map shows readable content.
			Map<Object, Object> sorted = new TreeMap<>(params);
			sorted.put("explorer", explorer);
			sorted.put("input", ((X4Document) params.get("input")).getAsString());
			return X4DocumentFactory.createX4Document(sorted.toString(), "UTF-8", "text/plain");
		}

		@Override
		public int getStatus() {
			return 7;
		}

		@Override
		public boolean Activate() {
			return true;
		}

		@Override
		public boolean Passivate() {
			return true;
		}
	}

	/** Writes P/&lt;name&gt;.fa for the adapter class (relative to this package unless qualified) and returns its path. */
	private String fa(String name, String adapterClass, String... properties) {
		// A name that does not start with "de." is prefixed with ADAPTER. For example,
		// "merge.Collector" becomes ADAPTER followed by "merge.Collector", and
		// "AdapterJobsTest$LegacyEcho" names the nested class by its binary name.
		StringBuilder xml = new StringBuilder("<adapter><properties><property name=\"Adapter\" value=\"" + (adapterClass.startsWith("de.") ? "" : ADAPTER)
				+ adapterClass + "\"/>");
		// properties holds name/value pairs and must have even length. Values go into the
		// attribute as given, so callers pass text that is already valid there.
		for (int p = 0; p < properties.length; p += 2) {
			xml.append("<property name=\"" + properties[p] + "\" value=\"" + properties[p + 1] + "\"/>");
		}
		repository.write(name + ".fa", xml.append("</properties></adapter>").toString());
		// The path is relative to the repository. The file is written into its P folder.
		return "P/" + name + ".fa";
	}

	/**
	 * The array is the module name "XadMan", then name/value pairs: adapter, action and any extra
	 * parameters. For example, xadman(f, "Get") gives {XadMan, adapter, f, action, Get}.
	 */
	private static String[] xadman(String fa, String action, String... parameters) {
		String[] step = { "XadMan", "adapter", fa, "action", action };
		String[] all = Arrays.copyOf(step, step.length + parameters.length);
		System.arraycopy(parameters, 0, all, step.length, parameters.length);
		return all;
	}

	/**
	 * Element 0 is the module name, and the rest are name/value pairs in the order given.
	 */
	private static String[] step(String module, String... parameters) {
		String[] all = new String[parameters.length + 1];
		all[0] = module;
		System.arraycopy(parameters, 0, all, 1, parameters.length);
		return all;
	}

	/** Start (0), the steps (1..n) one after the other, Stop (n+1). */
	private Result run(Object input, String[]... steps) throws Exception {
		// Transition i+1 leads from action i to action i+1. With two steps this gives 0→1, 1→2 and
		// 2→3, where 3 is Stop.
		StringBuilder actions = new StringBuilder(action(0, "Start"));
		StringBuilder transitions = new StringBuilder();
		for (int i = 0; i < steps.length; i++) {
			actions.append(action(i + 1, steps[i][0], Arrays.copyOfRange(steps[i], 1, steps[i].length)));
			transitions.append(transition(i + 1, "<From action=\"" + i + "\"/>", i + 1));
		}
		actions.append(action(steps.length + 1, "Stop"));
		transitions.append(transition(steps.length + 1, "<From action=\"" + steps.length + "\"/>", steps.length + 1));
		// Each run gets a new empty context, so context variables do not carry over between runs,
		// while placeholder storage does.
		return execute(actions.toString(), transitions.toString(), new HashMap<>(), input);
	}

	/** Start (0) to a Dummy (1) and to Xcontext get "other" (2), both joined into the module (3) on ports 1 and 2, Stop (4). */
	private Result runJoin(Object input, String module, Map<String, Object> context, String... parameters) throws Exception {
		// Start fans out to both a Dummy step and an Xcontext get of "other", so the module at 3
		// gets the input on one port and the context value on the other.
		String actions = action(0, "Start") + action(1, "Dummy") + action(2, "Xcontext", "action", "get", "key", "other")
				+ action(3, module, parameters) + action(4, "Stop");
		String transitions = "<Transition id=\"1\"><From action=\"0\"/><To action=\"1\"/><To action=\"2\"/></Transition>"
				+ transition(2, "<From action=\"1\"/><From action=\"2\"/>", 3) + transition(3, "<From action=\"3\"/>", 4);
		// The context is copied, so the engine's changes never reach the caller's map, and the
		// same map can be reused across runJoin calls.
		return execute(actions, transitions, new HashMap<>(context), input);
	}

	private Result execute(String actions, String transitions, Map<String, Object> context, Object input) throws Exception {
		// The "false" argument is the process's stopOnError setting.
		return iXserv.INSTANCE.executeWorkflow(repository.name, repository.process("false", actions, transitions), context, input);
	}

	private static String transition(int id, String from, int to) {
		return "<Transition id=\"" + id + "\">" + from + "<To action=\"" + to + "\"/></Transition>";
	}

	private static String text(Result result) {
		// The engine status is the assertion message, so a run without a result shows why.
		assertNotNull(result.getResult(), result.getStatus());
		return result.getResult().getAsString();
	}

	/** A PNG of the words in black on white. */
	private static byte[] png(String words) throws Exception {
		// The page is 400 by 80 pixels. The 36-point bold text sits on a baseline at y=55, so it
		// fits within the white background.
		BufferedImage image = new BufferedImage(400, 80, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 400, 80);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 36));
		g.drawString(words, 20, 55);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	private static String xml(Result result) throws Exception {
		// Parsing and serialising only the root element drops the XML declaration and prolog, so
		// comparisons see just the element markup.
		return DocumentHelper.parseText(text(result)).getRootElement().asXML();
	}
}
