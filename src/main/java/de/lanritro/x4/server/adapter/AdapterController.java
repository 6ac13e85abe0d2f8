/*
 * Builds the complete list of adapter definitions and icons returned to clients. A single
 * instance, created when the class loads, prepares the standard icons, the table that maps
 * transfer codes to class names, and a JAXB context plus a schema generated from the Adapters
 * bean. getAdapters merges definitions from four sources: repository files listed in
 * ServerConfiguration, transferAdapterDefinition.xml resources on the class path, annotated Java
 * adapters, and projects. It rejects the result if two definitions share a name. XML definitions
 * are checked against the schema as they are unmarshalled.
 */
package de.lanritro.x4.server.adapter;

import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;

import de.lanritro.x4.server.project.repository.ServerConfiguration;
import de.lanritro.x4.server.project.repository.internal.beans.RepositoryRelativeFilePath;
import de.lanritro.x4.server.shared.adapters.rest.AdaptersResponse;
import de.lanritro.x4.server.shared.adapters.rest.beans.AdapterDefinition;
import de.lanritro.x4.server.shared.adapters.rest.beans.AdapterIcon;
import de.lanritro.x4.server.shared.adapters.rest.beans.Adapters;
import de.lanritro.x4.server.shared.xml.schema.SchemaFromJaxb;
import de.lanritro.x4.shared.classscanner.ClassPathScan;
import de.lanritro.x4.shared.classscanner.ClassPathScanRequest;

import io.github.classgraph.Resource;
import io.github.classgraph.ResourceList;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.validation.Schema;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class AdapterController {

	/**
	 * Icon files are looked up here by the name pattern <type>-<size>.png, for example
	 * Converter-24.png.
	 */
	private static final String DEFAULT_ADAPTER_ICON_RESOURCE_FOLDER = "/adapterIcon/";

	private static final Logger LOGGER = LoggerFactory.getLogger(AdapterController.class);

	/**
	 * Eager singleton: a missing standard icon or a JAXB error surfaces as an exception when the
	 * class is initialised.
	 */
	public static final AdapterController INSTANCE = new AdapterController();

	/**
	 * The context and the schema generated from it are shared by every unmarshaller that
	 * unmarshallDefinitions creates.
	 */
	private JAXBContext jaxb;

	private Schema schema;

	/**
	 * Holds four icons whose keys are exactly the values determineIconKey can return.
	 */
	private List<AdapterIcon> standard = new ArrayList<>();

	private NativeAdapterController nativeAdapterController = new NativeAdapterController();

	private Map<String, String> transferAdapterCodeToClass = new HashMap<>();

	private AdapterController() {
		// Icons and the code table are set up before JAXB, so an icon failure is thrown as
		// AdapterIconNotLoadedException and not wrapped in RuntimeException.
		initStandardIcons();
		initTransferAdapterCodeClasses();
		try {
			jaxb = JAXBContext.newInstance(Adapters.class);
			schema = new SchemaFromJaxb().generateSchema(jaxb);
		} catch (JAXBException | SAXException e) {
			throw new RuntimeException(e);
		}
	}

	public AdaptersResponse getAdapters() {
		AdaptersResponse response = new AdaptersResponse();

		// add standard icons
		response.getIcons().addAll(standard);

		// add repository and transfer adapters
		readAdapterDefinitionsFromX4DB(response.getAdapters());
		// Both XML sources are read before icon keys are assigned, and the assignment afterwards
		// overwrites any key these definitions carried. Annotation and project adapters are added
		// after that step, so they keep their own keys.
		readTranfserAdapterDefinitions(response.getAdapters());

		// set icon key
		response.getAdapters().stream().forEach(e -> e.setIconKey(determineIconKey(e)));

		// add annotation based adapters
		getAdapterDefinitionsFromAnnotations(response.getAdapters(), response.getIcons());

		// add adapters from projects
		nativeAdapterController.getAdapterDefinitionsFromProjects(response);

		// check that no two names are equal
		validate(response);

		return response;
	}

	/**
	 * Names are compared in insertion order, and the first repeat throws with that name. A second
	 * definition with a null name also counts as a duplicate.
	 */
	private void validate(AdaptersResponse response) {
		Set<String> uniqueNames = new HashSet<>();
		for (AdapterDefinition definition : response.getAdapters()) {
			if (uniqueNames.contains(definition.getName())) {
				throw new IllegalStateException("two adapters with the same name registered: " + definition.getName());
			}
			uniqueNames.add(definition.getName());
		}

	}

	/**
	 * Returns empty for codes missing from the table. For example, "route_001" yields the
	 * XrouteFTP class name, while "route_004" yields empty.
	 */
	public Optional<String> getTransferType(String code) {
		return Optional.ofNullable(transferAdapterCodeToClass.get(code));
	}

	private void getAdapterDefinitionsFromAnnotations(List<AdapterDefinition> adapters, List<AdapterIcon> icons) {
		for (JavaAdapterDefinition javaAdapter : JavaAdapters.INSTANCE.getAdapterDefinitionsFromAnnotations()) {
			// add definitions
			AdapterDefinition definition = javaAdapter.getDefintion();
			// An icon key set by the annotation is kept, and determineIconKey fills only an empty
			// one.
			if (Strings.isNullOrEmpty(definition.getIconKey())) {
				definition.setIconKey(determineIconKey(definition));
			}
			adapters.add(definition);

			// add icons
			javaAdapter.getIcon().ifPresent(icons::add);
		}
	}

	private void readAdapterDefinitionsFromX4DB(List<AdapterDefinition> adapters) {
		// Each configured file is read in its own call, so a broken file only loses its own
		// definitions and is logged.
		ServerConfiguration.INSTANCE.getAdapterDefinitions().stream().forEach(e -> readAdapterDefinitionsFromFile(e, adapters));
	}

	private void readTranfserAdapterDefinitions(List<AdapterDefinition> adapters) {
		// try-with-resources closes the scan request once all matching resources are read.
		try (ClassPathScanRequest request = ClassPathScan.INSTANCE.doClassPathScan()) {
			ResourceList transferAdapterDefinitions = request.getScanResult().getResourcesWithLeafName("transferAdapterDefinition.xml");
			List<AdapterDefinition> transferAdapters = new ArrayList<>();
			for (Resource r : transferAdapterDefinitions) {
				try (InputStream in = r.open()) {
					transferAdapters.addAll(unmarshallDefinitions(in));
				} finally {
					r.close();
				}
			}
			// Marking them as transfer makes determineIconKey return the transfer icon whatever
			// their type says.
			transferAdapters.forEach(tra -> tra.setTransfer(true));
			// Definitions are added only after every resource was read. A failure in any one
			// resource skips all transfer adapters and is only logged.
			adapters.addAll(transferAdapters);
		} catch (IOException | JAXBException | FactoryConfigurationError | XMLStreamException e) {
			LOGGER.error(e.getMessage(), e);
		}

	}

	private void readAdapterDefinitionsFromFile(RepositoryRelativeFilePath path, List<AdapterDefinition> result) {
		try (InputStream inputStream = ServerConfiguration.INSTANCE.read(path)) {
			result.addAll(unmarshallDefinitions(inputStream));
		} catch (JAXBException | XMLStreamException | IOException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * Unmarshals one Adapters document through a StAX reader and validates it against the schema
	 * generated from the same JAXB context.
	 */
	private List<AdapterDefinition> unmarshallDefinitions(InputStream inputStream) throws JAXBException, FactoryConfigurationError, XMLStreamException {
		List<AdapterDefinition> adapterDefinitions = new ArrayList<>();

		Unmarshaller unmarschaller = jaxb.createUnmarshaller();
		unmarschaller.setSchema(schema);
		XMLInputFactory inputFactory = XMLInputFactory.newInstance();
		XMLStreamReader reader = inputFactory.createXMLStreamReader(inputStream);
		Adapters adapters = unmarschaller.unmarshal(reader, Adapters.class).getValue();
		adapterDefinitions.addAll(adapters.getAdapters());
		// The list above holds the same objects, so the default names set here appear in the
		// returned list.
		for (AdapterDefinition adapter : adapters.getAdapters()) {
			if (Strings.isNullOrEmpty(adapter.getName())) {
				// A missing or empty name falls back to the code, which keeps validate from seeing
				// many empty names.
				adapter.setName(adapter.getCode());
			}
		}
		return adapterDefinitions;
	}

	/**
	 * The transfer flag wins over the type. Otherwise "Connector", "Converter" and "Transfer"
	 * select their own icons, and an empty or any other type falls back to the function icon.
	 */
	private String determineIconKey(AdapterDefinition e) {
		if (e.isTransfer()) return "transfer.adapter.icon";
		if (Strings.isNullOrEmpty(e.getType())) return "function.adapter.icon";
		switch (e.getType()) {
		case "Connector":
			return "connector.adapter.icon";
		case "Converter":
			return "converter.adapter.icon";
		case "Transfer":
			return "transfer.adapter.icon";
		default:
			return "function.adapter.icon";
		}
	}

	private void initStandardIcons() {
		initStandardIcon("function.adapter.icon", "Function");
		initStandardIcon("converter.adapter.icon", "Converter");
		initStandardIcon("connector.adapter.icon", "Connector");
		initStandardIcon("transfer.adapter.icon", "Transfer");
	}

	private void initStandardIcon(String key, String type) {
		AdapterIcon icon = new AdapterIcon();
		icon.setKey(key);
		loadIconData(icon, type);
		standard.add(icon);
	}

	/**
	 * Loads the 16, 24, 32 and 48 pixel PNGs for one type. Any failure, such as a missing
	 * resource, is wrapped in AdapterIconNotLoadedException.
	 */
	private void loadIconData(AdapterIcon icon, String type) {
		try {
			icon.setValue16(ByteStreams.toByteArray(getClass().getResourceAsStream(DEFAULT_ADAPTER_ICON_RESOURCE_FOLDER + type + "-16.png")));
			icon.setValue24(ByteStreams.toByteArray(getClass().getResourceAsStream(DEFAULT_ADAPTER_ICON_RESOURCE_FOLDER + type + "-24.png")));
			icon.setValue32(ByteStreams.toByteArray(getClass().getResourceAsStream(DEFAULT_ADAPTER_ICON_RESOURCE_FOLDER + type + "-32.png")));
			icon.setValue48(ByteStreams.toByteArray(getClass().getResourceAsStream(DEFAULT_ADAPTER_ICON_RESOURCE_FOLDER + type + "-48.png")));
		} catch (Exception e) {
			throw new AdapterIconNotLoadedException(e);
		}
	}

	/**
	 * Fixed map from transfer adapter code to the adapter class name that getTransferType returns.
	 */
	private void initTransferAdapterCodeClasses() {
		transferAdapterCodeToClass.put("route_001", "de.lanritro.integration.adapter.XrouteFTP");
		transferAdapterCodeToClass.put("route_002", "de.lanritro.integration.adapter.XrouteMail");
		transferAdapterCodeToClass.put("route_003", "de.lanritro.integration.adapter.XrouteHTTP");
		transferAdapterCodeToClass.put("route_005", "de.lanritro.integration.adapter.XrouteJMSqueue");
		transferAdapterCodeToClass.put("route_006", "de.lanritro.integration.adapter.XrouteFilesystem");
		transferAdapterCodeToClass.put("route_007", "de.lanritro.integration.adapter.XrouteSMS");
		transferAdapterCodeToClass.put("route_008", "de.lanritro.integration.adapter.XrouteSFTP");
		transferAdapterCodeToClass.put("route_010", "de.lanritro.integration.adapter.XrouteRequestReply");
		transferAdapterCodeToClass.put("route_011", "de.lanritro.integration.adapter.XrouteMQ");
	}
}
