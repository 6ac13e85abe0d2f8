/*
 * Turns adapter projects into deployable and describable artifacts. It loads every
 * "NativeAdapter.zip" found on the class path as an in-memory repository, but only when an ADK key
 * is present. It exports an adapter project as a zipped WildFly module: a jar plus a module.xml,
 * built after license checks on every .fa file in the project. It also converts each adapter
 * project's .nad definition into an AdapterDefinition and its icons inside an AdaptersResponse.
 * One JAXB context and one generated schema, both built in the constructor, serve all reads and
 * writes.
 */
package de.lanritro.x4.server.adapter;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;

import de.lanritro.integration.nativeadapter.NativeAdapter;
import de.lanritro.integration.server.license.LicenseManagement;
import de.lanritro.integration.server.license.model.AdapterFeature;
import de.lanritro.integration.util.StringUtils;
import de.lanritro.x4.server.adapter.beans.WildflyModule;
import de.lanritro.x4.server.adapter.beans.WildflyModuleResource;
import de.lanritro.x4.server.exceptions.ProjectException;
import de.lanritro.x4.server.exceptions.RepositoryException;
import de.lanritro.x4.server.exceptions.RepositoryNotFoundException;
import de.lanritro.x4.server.project.ProjectExplorer;
import de.lanritro.x4.server.project.ProjectPath;
import de.lanritro.x4.server.project.repository.InMemoryAdapterRepository;
import de.lanritro.x4.server.project.repository.InternalProjectExplorer;
import de.lanritro.x4.server.project.repository.ProjectExporter;
import de.lanritro.x4.server.project.repository.Projects;
import de.lanritro.x4.server.project.repository.Repository;
import de.lanritro.x4.server.project.repository.RepositoryRegistry;
import de.lanritro.x4.server.project.repository.exception.UnsupportedProjectOperationException;
import de.lanritro.x4.server.project.repository.internal.InternalInMemoryProjectExplorer;
import de.lanritro.x4.server.shared.adapters.beans.EnumProperty;
import de.lanritro.x4.server.shared.adapters.beans.EnumPropertyValue;
import de.lanritro.x4.server.shared.adapters.beans.NativeAdapterDefinition;
import de.lanritro.x4.server.shared.adapters.beans.Operation;
import de.lanritro.x4.server.shared.adapters.beans.PasswordProperty;
import de.lanritro.x4.server.shared.adapters.beans.Property;
import de.lanritro.x4.server.shared.adapters.rest.AdaptersResponse;
import de.lanritro.x4.server.shared.adapters.rest.beans.AdapterAction;
import de.lanritro.x4.server.shared.adapters.rest.beans.AdapterDefinition;
import de.lanritro.x4.server.shared.adapters.rest.beans.AdapterIcon;
import de.lanritro.x4.server.shared.adapters.rest.beans.AdapterProperty;
import de.lanritro.x4.server.shared.adapters.rest.beans.AdapterPropertyValue;
import de.lanritro.x4.server.shared.project.beans.FileType;
import de.lanritro.x4.server.shared.project.beans.Project;
import de.lanritro.x4.server.shared.project.beans.ProjectType;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;
import de.lanritro.x4.server.shared.xml.schema.SchemaFromJaxb;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.validation.Schema;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class NativeAdapterController {

	private static final Logger LOGGER = LoggerFactory.getLogger(NativeAdapterController.class);

	private static final String RESOURCE_NAME = "NativeAdapter.zip";

	/**
	 * Export needs both this feature and an ADK key to be present.
	 */
	private static final AdapterFeature REQUIRES_LICENSE = new AdapterFeature("ADK");

	/**
	 * Name of the property that carries the adapter project's id; usedNativeAdapterLicenced reads
	 * the same name back from .fa files as the literal "Repository".
	 */
	public static final String ADAPTER_ID = "Repository";

	private final JAXBContext jaxb;
	/**
	 * Generated from the JAXB context. It validates .fa files on unmarshal and module.xml on
	 * marshal; .nad files are read without it.
	 */
	private final Schema schema;

	/**
	 * Static, so it is shared by all instances, and entries are never removed: each duplicate
	 * project name is warned about once for the life of the class.
	 */
	private static HashSet<String> alreadyValidatedProjects = new HashSet<>();


	public NativeAdapterController() {
		try {
			// The context must know all three root types, because the same unmarshaller and
			// marshaller handle .nad files, .fa files and module.xml.
			jaxb = JAXBContext.newInstance(NativeAdapterDefinition.class, WildflyModule.class, AdapterDefinition.class);
			SchemaFromJaxb generator = new SchemaFromJaxb();
			schema = generator.generateSchema(jaxb);
		}
		catch (JAXBException | SAXException e) {
			// Any failure to build the context or the schema makes the controller unusable, so
			// construction fails.
			throw new RepositoryException("Could not create JAXB context.", e);
		}
	}

	/**
	 * Finds all zip files named "NativeAdapter.zip" in the class path and returns them as in-memory adapter repositories.
	 */
	public List<InMemoryAdapterRepository> getNativeAdapterRepositories() {
		List<InMemoryAdapterRepository> repositories = new ArrayList<>();
		// Without a key the method returns an empty list and only logs a warning; with a key, that
		// key is handed to every repository it builds.
		Optional<String> key = LicenseManagement.INSTANCE.getADKKey();
		if(key.isPresent()) {
			try {
				// getResources returns every match on the class path, for example one per jar that
				// contains the zip, so several repositories can result.
				Enumeration<URL> resources = getClass().getClassLoader().getResources(RESOURCE_NAME);
				while (resources.hasMoreElements()) {
					URL resource = resources.nextElement();
					try {
						repositories.add(new InMemoryAdapterRepository(resource, key.get()));
					}
					catch (RuntimeException e) {
						// A resource that fails to load is logged and skipped, so the other
						// adapters still load.
						LOGGER.error("Could not load native adapter from " + resource.getFile(), e);
					}
				}
			}
			catch (IOException e) {
				// Only a failure of the class path scan itself aborts the whole call.
				throw new RepositoryException("Could not scan classpath for native X4 adapters.", e);
			}
		} else {
			LOGGER.warn("Invalid Licence for X4 Adapter execution");
		}

		return repositories;
	}


	/**
	 * Returns the finished module zip as an in-memory stream; the whole archive is built in a byte
	 * array before anything is returned.
	 */
	public InputStream exportAsWildflyModule(String repositoryName, String projectName) {
		Optional<String> adkKey = LicenseManagement.INSTANCE.getADKKey();
		if (!LicenseManagement.INSTANCE.isFeature(REQUIRES_LICENSE) || ! adkKey.isPresent()) {
			throw new UnsupportedProjectOperationException("ADK license is required to export adapter projects.");
		}
		Repository repositoryController = RepositoryRegistry.getInstance().getRepository(repositoryName);
		// Fails when the project is missing or is not of type ADAPTER; getProject is called only
		// after existsProject has confirmed the project exists.
		if (!repositoryController.existsProject(projectName) || repositoryController.getProject(projectName).getProjectType() != ProjectType.ADAPTER) {
			throw new UnsupportedProjectOperationException("Project is not an adapter project: " + projectName);
		}
		// Filled by isAdapterLicenced with the paths of .fa files that could not be parsed or have
		// no "Adapter" property.
		List<String> brokenFaFiles = Lists.newArrayList();
		if (! allAdaptersLicenced(repositoryController, projectName, brokenFaFiles)) {
			// If any file is broken, that message wins, even when other adapters are also
			// unlicensed.
			if (! brokenFaFiles.isEmpty()) {
				throw new UnsupportedProjectOperationException("Broken .fa files were read: \n"
						+ brokenFaFiles.stream().collect(Collectors.joining(", "))
						+ "\nTry recreating the adapters to solve the issue.\n");
			} else {
				throw new UnsupportedProjectOperationException("All used adapters must be licenced!");
			}

		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The ADK key becomes the password for the exported project inside the module jar.
		return writeWildflyModule(repositoryController, projectName, baos, adkKey.get());
	}

	/**
	 * Adds one definition and its icons to the response for every adapter project that has a
	 * distinct project id.
	 */
	public void getAdapterDefinitionsFromProjects(AdaptersResponse response) {
		List<InternalProjectExplorer> adapterProjects = Projects.getProjects().stream()
				.filter(p -> p.getProject().getProjectType() == ProjectType.ADAPTER)
				.collect(Collectors.toList());
		final HashSet<UUID> projectIds = new HashSet<>();
		// in-memory (deployed) projects go last, so a duplicate deployed adapter is the one ignored
		adapterProjects.sort((a,b)-> Boolean.compare(a instanceof InternalInMemoryProjectExplorer, b instanceof InternalInMemoryProjectExplorer));
		for (InternalProjectExplorer adapterProject : adapterProjects) {
			// The first project seen with a given id wins; a later one with the same id is
			// skipped.
			if (!projectIds.add(adapterProject.getProject().getProjectId())) {
				// The warning is logged only the first time a given project name is skipped.
				if (!alreadyValidatedProjects.contains(adapterProject.getProjectName())) {
					alreadyValidatedProjects.add(adapterProject.getProjectName());
					LOGGER.warn("An Adapter is not allowed to be deployed and present in the X4DB."
									+ " Name of AdapterProject: {} \n"
									+ "The deployed adapter has been ignored."
									+ " To resolve the conflict, please remove either one of them and restart your X4 Server.",
							adapterProject.getProjectName());
				}
				continue;
			}
			createAdapterDefinitionAndAdapterIcons(response, adapterProject);
		}
	}

	/**
	 * Looks up the project's .nad configuration and throws ProjectException when the project has
	 * none.
	 */
	public NativeAdapterDefinition readNativeAdapterDefinition(InternalProjectExplorer projectExplorer) {
		Optional<ProjectPath> nativeAdapterDefinition = projectExplorer.findProjectConfiguration(FileType.nad);
		if (nativeAdapterDefinition.isPresent()) {
			return readNad(projectExplorer, nativeAdapterDefinition.get());
		}
		throw new ProjectException("Adapter project has no Native Adapter Definition.");
	}

	private NativeAdapterDefinition readNad(InternalProjectExplorer projectExplorer, ProjectPath projectPath) {
		try (InputStream is = projectExplorer.read(projectPath)) {
			// Unlike .fa reads, no schema is set here, so the .nad content is not validated
			// against the generated schema.
			return (NativeAdapterDefinition) jaxb.createUnmarshaller().unmarshal(is);
		}
		catch (IOException | JAXBException e) {
			throw new ProjectException("Could not read Native Adapter Definition.", e);
		}
	}

	/**
	 * Maps every .fa file to its license result and returns false if any result is false. There is
	 * no short-circuit, so every broken file is recorded. A project with no .fa files yields an
	 * empty set and therefore true.
	 */
	private boolean allAdaptersLicenced(Repository repositoryController, String projectName, List<String> brokenFaFiles) {
		ProjectExplorer projectExplorer = repositoryController.getProjectExplorer(projectName);
		return ! projectExplorer.getProjectContent().stream()
				.filter(p -> FileType.fa.name().equalsIgnoreCase(p.getFileEnding()))
				.map(p -> isAdapterLicenced(p, projectExplorer, repositoryController, brokenFaFiles))
				.collect(Collectors.toSet())
				.contains(false);
	}

	/**
	 * The licence key is the first allowed value of the .fa property named "Adapter". A missing
	 * property, an IO error or a parse or validation error adds the path to brokenFaFiles and
	 * returns false.
	 */
	public boolean isAdapterLicenced(ProjectPath faPath,
			ProjectExplorer projectExplorer,
			Repository repositoryController,
			List<String> brokenFaFiles) {
		try (InputStream is = projectExplorer.read(faPath)) {
			Unmarshaller unmarshaller = jaxb.createUnmarshaller();
			unmarshaller.setSchema(schema);
			AdapterDefinition definition = (AdapterDefinition) unmarshaller.unmarshal(is);
			Optional<String> licenceKey = definition.getProperties().stream()
			.filter(e -> e.getName().equals("Adapter")).flatMap(e -> e.getAllowedValues().stream()).findFirst().map(AdapterPropertyValue::getValue);
			if(licenceKey.isPresent()) {
				// An .fa that uses the generic native adapter implementation is judged by the
				// license of the native adapter project it points to, not by the class name.
				if(NativeAdapter.class.getCanonicalName().equals(licenceKey.get())) {
					return usedNativeAdapterLicenced(definition, repositoryController);
				}
				// Any other implementation class name is checked directly as an adapter license
				// key.
				return LicenseManagement.INSTANCE.isAdapterLicensed(licenceKey.get());
			} else {
				brokenFaFiles.add(faPath.toProjectPath());
				return false;
			}
		}
		catch (IOException | JAXBException e) {
			LOGGER.warn("could not parse fa: " + faPath.toProjectPath());
			brokenFaFiles.add(faPath.toProjectPath());
			return false;
		}
	}

	/**
	 * Resolves the "Repository" value of the .fa as a project id. That id is used both as a
	 * repository name and as the project id inside that repository.
	 */
	private boolean usedNativeAdapterLicenced(AdapterDefinition nativeAdapterFa, Repository repositoryController) {
		String nadProjectId = nativeAdapterFa.getProperties().stream().filter(e -> "Repository".equals(e.getName())).flatMap(e -> e.getAllowedValues().stream())
				.map(AdapterPropertyValue::getValue).findFirst().orElseThrow(() -> new RuntimeException("No repository declaration found"));
		UUID nadProjectUuid = UUID.fromString(nadProjectId);
		try {
			Repository nadRepository = RepositoryRegistry.getInstance().getRepository(nadProjectId);
			Optional<Project> adapterProject = nadRepository.getProjects().stream()
					.filter(project -> project.getProjectId().equals(nadProjectUuid)).findFirst();
			// A repository that exists but lacks the project counts as unlicensed.
			if (!adapterProject.isPresent()) {
				return false;
			}
			// The definition file must be a .nad whose file name equals the project name;
			// otherwise IllegalStateException is thrown.
			RepositoryPath nadPath = adapterProject.get().getAllFilesAndEmptyDirectories().stream()
					.filter(e -> adapterProject.get().getName().equals(e.getFileName())
							&& FileType.nad.name().equalsIgnoreCase(e.getFileEnding()))
					.findFirst().orElseThrow(() -> new IllegalStateException("adapter description missing"));
			try (InputStream is = nadRepository.read(nadPath)) {
				NativeAdapterDefinition nad = (NativeAdapterDefinition) jaxb.createUnmarshaller().unmarshal(is);
				String licenceKey = determineLicenceKey(nad);
				return LicenseManagement.INSTANCE.isAdapterLicensed(licenceKey);
			} catch (IOException | JAXBException e) {
				throw new ProjectException("Could not read Native Adapter Definition.", e);
			}
		}
		catch (RepositoryNotFoundException e) {
			// When no repository is registered under that id, the .fa passes only if the
			// referenced project lives in the repository being exported. No license key is checked
			// in that case.
			return repositoryController.getProjects().stream().anyMatch(p -> p.getProjectId().equals(nadProjectUuid));
		}
	}

	private String determineLicenceKey(NativeAdapterDefinition nad) {
		// Example: license key "Ftp" gives "X4-Adapter-Ftp"; a null or empty key falls back to the
		// plain ADK feature name.
		return Strings.isNullOrEmpty(nad.getLicenseKey()) ? "ADK" : ("X4-Adapter-" + nad.getLicenseKey());
	}

	private InputStream writeWildflyModule(Repository repositoryController, String projectName, ByteArrayOutputStream baos, String password) {
		try {
			ZipOutputStream zos = new ZipOutputStream(baos);
			InternalProjectExplorer project = repositoryController.getProjectExplorer(projectName);
			NativeAdapterDefinition nativeAdapterDefinition = readNativeAdapterDefinition(project);
			String modulePackage;
			// Accepts only dot-separated word groups. For example, "org.example" with project
			// "Ftp" gives "org.example.Ftp", while "a..b" or a trailing dot falls back to the
			// default prefix.
			if ( !StringUtils.isEmpty(nativeAdapterDefinition.getPackageName())
					&&  nativeAdapterDefinition.getPackageName().matches("^(\\w+\\.)*\\w+")) {
				modulePackage = nativeAdapterDefinition.getPackageName() + "." + projectName;
			} else {
				modulePackage =  "de.lanritro.x4.adapter." + projectName;
			}

			// Example: "org.example.Ftp" becomes "org/example/Ftp/main/", the module directory
			// layout that WildFly expects.
			String modulePath = modulePackage.replace('.', '/') + "/main/";
			// Both entries go into the same zip under the same directory, and each one opens and
			// closes its own entry.
			writeWildflyModuleJar(modulePath, repositoryController, project, zos, password);
			writeWildflyModuleXml(modulePackage, modulePath, projectName, zos);
			// Closing writes the zip's central directory; reading the byte array before this would
			// give an incomplete archive.
			zos.close();
			return new ByteArrayInputStream(baos.toByteArray());
		}
		catch (IOException | JAXBException e) {
			throw new ProjectException("Could not create wildfly adapter module for project: " + projectName, e);
		}
	}

	/**
	 * The jar entry holds a zip whose single entry is the password-protected project export.
	 */
	private void writeWildflyModuleJar(String modulePath, Repository repositoryController, InternalProjectExplorer project, ZipOutputStream zos, String password) throws IOException {
		String projectName = project.getProjectName();
		ZipEntry jarEntry = new ZipEntry(modulePath + projectName + ".jar");
		zos.putNextEntry(jarEntry);
		// A fresh explorer is fetched by name from the repository for the exporter instead of
		// reusing the one passed in.
		ProjectExporter projectExporter = new ProjectExporter(repositoryController.getProjectExplorer(projectName));
		try (InputStream is = projectExporter.export(password)) {
			ByteStreams.copy(wrapNativeAdapterIntoAnotherZip(is), zos);
		}
		zos.closeEntry();
	}

	private void writeWildflyModuleXml(String modulePackage, String modulePath, String projectName, ZipOutputStream zos) throws IOException, JAXBException {
		ZipEntry xmlEntry = new ZipEntry(modulePath + "module.xml");
		zos.putNextEntry(xmlEntry);
		WildflyModule wildflyModule = new WildflyModule(modulePackage);
		// The resource path is relative to the module directory, so it names only the jar that
		// writeWildflyModuleJar placed there.
		wildflyModule.getResources().add(new WildflyModuleResource(projectName + ".jar"));
		Marshaller marshaller = jaxb.createMarshaller();
		// The schema also checks the outgoing module.xml, so an invalid module raises
		// JAXBException and fails the export.
		marshaller.setSchema(schema);
		marshaller.marshal(wildflyModule, zos);
		zos.closeEntry();
	}

	/**
	 * Calls the consumer only when the path has segments and exists. Otherwise the icon size stays
	 * unset and nothing is thrown.
	 */
	private void loadIcon(ProjectExplorer projectExplorer, String path, Consumer<byte[]> consumer) throws IOException {
		ProjectPath projectPath = new ProjectPath(false, path);
		if (!projectPath.getProjectSegments().isEmpty() && projectExplorer.exists(projectPath) ) {
			try (InputStream is = projectExplorer.read(projectPath)) {
				consumer.accept(ByteStreams.toByteArray(is));
			}
		}
	}

	private void createAdapterDefinitionAndAdapterIcons(AdaptersResponse response, InternalProjectExplorer projectExplorer) {
		NativeAdapterDefinition nativeAdapter = readNativeAdapterDefinition(projectExplorer);
		AdapterDefinition adapterDefinition = new AdapterDefinition();
		// When the .nad has no uuid, the project id is written back into the definition, so the
		// icon key and the "Repository" property below use the same value.
		if(nativeAdapter.getUuid() != null ) {
			adapterDefinition.setName(nativeAdapter.getUuid().toString());
		} else {
			nativeAdapter.setUuid(projectExplorer.getProject().getProjectId());
			adapterDefinition.setName(projectExplorer.getProject().getProjectId().toString());
		}
		adapterDefinition.setiXname(nativeAdapter.getName());
		adapterDefinition.setDescription(nativeAdapter.getDescription());
		adapterDefinition.setVersion(nativeAdapter.getVersion());
		// The code is the same license key string that isAdapterLicenced later checks through
		// determineLicenceKey.
		adapterDefinition.setCode(determineLicenceKey(nativeAdapter));

		try {
			AdapterIcon adapterIcon = new AdapterIcon();
			adapterDefinition.setIconKey(nativeAdapter.getUuid().toString());
			adapterIcon.setKey(nativeAdapter.getUuid().toString());
			loadIcon(projectExplorer, nativeAdapter.getIcon16(), adapterIcon::setValue16);
			loadIcon(projectExplorer, nativeAdapter.getIcon24(), adapterIcon::setValue24);
			loadIcon(projectExplorer, nativeAdapter.getIcon32(), adapterIcon::setValue32);
			loadIcon(projectExplorer, nativeAdapter.getIcon48(), adapterIcon::setValue48);
			response.getIcons().add(adapterIcon);
		}
		catch (ProjectException| IOException | NullPointerException e) {
			adapterDefinition.setIconKey("function.adapter.icon");
		}
		adapterDefinition.setType("native");
		adapterDefinition.setCategory(nativeAdapter.getCategory());
		adapterDefinition.setActions(toAdapterActions(nativeAdapter.getOperations()));
		// The two fixed properties come first, followed by the properties the .nad declares.
		adapterDefinition.getProperties().addAll(getDefaultAdapterProperty(projectExplorer, nativeAdapter));
		adapterDefinition.getProperties().addAll(toAdapterProperties(nativeAdapter.getProperties()));
		response.getAdapters().add(adapterDefinition);
	}

	private List<AdapterProperty> getDefaultAdapterProperty(InternalProjectExplorer projectExplorer, NativeAdapterDefinition nativeAdapter) {
		List<AdapterProperty> defaultAdapterProperties = new ArrayList<AdapterProperty>();
		defaultAdapterProperties.add(getImplementationClassAdapterProperty());
		defaultAdapterProperties.add(getProjectIdAdapterProperty(projectExplorer, nativeAdapter));
		return defaultAdapterProperties;
	}

	private AdapterProperty getImplementationClassAdapterProperty() {
		AdapterProperty adapterProperty = new AdapterProperty();
		adapterProperty.setName("Adapter");
		adapterProperty.setiXname("Adapter");
		adapterProperty.setComment("Implementation class");
		adapterProperty.setDataType("array");
		adapterProperty.setDefaultValue("de.lanritro.integration.nativeadapter.NativeAdapter");
		// This value equals the canonical name of NativeAdapter, so .fa files built from these
		// definitions are routed to usedNativeAdapterLicenced during export.
		adapterProperty.setAllowedValues(Collections.singletonList(new AdapterPropertyValue("de.lanritro.integration.nativeadapter.NativeAdapter")));
		return adapterProperty;
	}

	private AdapterProperty getProjectIdAdapterProperty(InternalProjectExplorer projectExplorer, NativeAdapterDefinition nativeAdapter) {
		AdapterProperty adapterProperty = new AdapterProperty();
		adapterProperty.setName(ADAPTER_ID);
		adapterProperty.setiXname(ADAPTER_ID);
		adapterProperty.setComment("The Virtual Repository of the Adapter Project");
		adapterProperty.setDataType("array");
		// Uses the same id rule as the definition name, so the value later read back from an .fa
		// matches the adapter project's id.
		if(nativeAdapter.getUuid() != null ) {
			adapterProperty.setDefaultValue(nativeAdapter.getUuid().toString());
			adapterProperty.setAllowedValues(Collections.singletonList(new AdapterPropertyValue(nativeAdapter.getUuid().toString())));
		} else {
			adapterProperty.setDefaultValue(projectExplorer.getProject().getProjectId().toString());
			adapterProperty.setAllowedValues(Collections.singletonList(new AdapterPropertyValue(projectExplorer.getProject().getProjectId().toString())));
		}
		return adapterProperty;
	}


	private List<AdapterAction> toAdapterActions(List<Operation> opertions) {
		// Each operation's name serves as both the action's name and its second constructor
		// argument.
		return opertions.stream().map(o -> new AdapterAction(o.getName(), o.getName())).collect(Collectors.toList());
	}

	private List<AdapterProperty> toAdapterProperties(List<Property<?>> properties) {
		return properties.stream().map(this::toAdapterProperty).collect(Collectors.toList());
	}

	/**
	 * Copies name, description and default. "Optional" is the inverse of required, as a string.
	 * Password properties are marked for encryption. Enum properties become "array" with allowed
	 * values. Every other type uses its lower-cased simple class name, for example String gives
	 * "string".
	 */
	private AdapterProperty toAdapterProperty(Property<?> property) {
		AdapterProperty adapterProperty = new AdapterProperty();
		adapterProperty.setName(property.getName());
		adapterProperty.setiXname(property.getName());
		adapterProperty.setDescription(property.getDescription());
		adapterProperty.setDefaultValue(property.getDefaultValueAsString());
		adapterProperty.setOptional(Boolean.toString(!property.getRequired()));
		if (property instanceof PasswordProperty) {
			adapterProperty.setEncrypt("*");
		}
		if (property instanceof EnumProperty) {
			Optional<String> value = getValueFromDefault((EnumProperty) property);
			if(value.isPresent()) {
				adapterProperty.setValue(value.get());
			}
			adapterProperty.setDataType("array");
			adapterProperty.setAllowedValues(toAdapterPropertyValues(((EnumProperty) property).getPossibleValues()));
		}
		else {
			adapterProperty.setDataType(property.getPropertyType().getSimpleName().toLowerCase());
		}
		return adapterProperty;
	}

	/**
	 * Finds the enum entry whose name equals the default and returns that entry's value. Example:
	 * entries Fast→"1" and Slow→"2" with default "Fast" give "1"; no matching name gives empty.
	 */
	private Optional<String> getValueFromDefault(EnumProperty property) {
		for (EnumPropertyValue value : property.getPossibleValues()) {
			if (value.getName().contentEquals(property.getDefaultValueAsString())) {
				return Optional.of(value.getValue());
			}
		}
		return Optional.empty();
	}

	/**
	 * Each enum entry keeps both its name and its value in the allowed value.
	 */
	private  List<AdapterPropertyValue> toAdapterPropertyValues(List<EnumPropertyValue> values) {
		return values.stream().map(v -> new AdapterPropertyValue(v.getName(), v.getValue())).collect(Collectors.toList());
	}

	/**
	 * Names the single entry "NativeAdapter.zip", the same resource name
	 * getNativeAdapterRepositories searches the class path for. Once the jar is deployed, the
	 * export can be found that way.
	 */
	private InputStream wrapNativeAdapterIntoAnotherZip(InputStream inputStream) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// try-with-resources finishes the inner zip before its bytes are copied out.
		try (ZipOutputStream zos = new ZipOutputStream(baos)) {
			ZipEntry jarEntry = new ZipEntry(RESOURCE_NAME);
			zos.putNextEntry(jarEntry);
			ByteStreams.copy(inputStream, zos);
			zos.closeEntry();
		}
		return new ByteArrayInputStream(baos.toByteArray());
	}
}
