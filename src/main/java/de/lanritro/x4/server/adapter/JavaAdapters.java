/*
 * Finds every class on the classpath that carries AdapterDescription, except those also marked
 * SystemAdapter, and turns each into a JavaAdapterDefinition that describes its properties,
 * operations and icon. A single scan runs, either on a daemon thread when the server starts or
 * synchronously on the first request, whichever comes first. The scan fills the shared adapters
 * list, registers the operation types it finds with ActionExecutor, and then opens a latch so that
 * callers waiting for the result can continue. Problems found along the way are gathered in
 * scanErrors and logged together under a banner once the scan ends.
 */
package de.lanritro.x4.server.adapter;

import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import de.lanritro.integration.adapter.SystemAdapter;
import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterIcon;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.annotations.AdapterParameterIdOverride;
import de.lanritro.integration.adapter.annotations.AllowedPropertiesValue;
import de.lanritro.integration.adapter.annotations.AllowedPropertyValue;
import de.lanritro.integration.adapter.annotations.ConnectorIcon;
import de.lanritro.integration.adapter.annotations.ConverterIcon;
import de.lanritro.integration.adapter.annotations.TransferAdapterIcon;
import de.lanritro.integration.adapter.core.ActionExecutor;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;
import de.lanritro.x4.server.bootstrap.BootstrapListenerAdapter;
import de.lanritro.x4.server.shared.adapters.rest.beans.AdapterAction;
import de.lanritro.x4.server.shared.adapters.rest.beans.AdapterDefinition;
import de.lanritro.x4.server.shared.adapters.rest.beans.AdapterProperty;
import de.lanritro.x4.server.shared.adapters.rest.beans.AdapterPropertyValue;
import de.lanritro.x4.shared.classscanner.ClassPathScan;
import de.lanritro.x4.shared.classscanner.ClassPathScanRequest;

import io.github.classgraph.AnnotationInfo;
import io.github.classgraph.BaseTypeSignature;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.ClassRefTypeSignature;
import io.github.classgraph.MethodInfo;
import io.github.classgraph.MethodParameterInfo;
import io.github.classgraph.TypeSignature;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaAdapters extends BootstrapListenerAdapter {
	private static final Logger LOGGER = LoggerFactory.getLogger(JavaAdapters.class);
	/**
	 * Single shared instance; the constructor is private, so all scan state below belongs to this
	 * one object.
	 */
	public static final JavaAdapters INSTANCE = new JavaAdapters();
	
	/**
	 * Opened once, at the end of scan(), so readers block until the list is complete.
	 */
	private CountDownLatch initLatch = new CountDownLatch(1);
	/**
	 * Set by whichever of the two entry points runs first, so scan() runs at most once per
	 * instance.
	 */
	private AtomicBoolean initialized = new AtomicBoolean();
	private List<JavaAdapterDefinition> adapters = new ArrayList<JavaAdapterDefinition>();
	/**
	 * Each entry is a ready-to-log message built by buildErrorMessage; none of them stops the
	 * scan.
	 */
	private List<String> scanErrors = new ArrayList<String>();
	/**
	 * Holds the canonical names of the four icon annotations, so readIconMetadata can count how
	 * many of them a class carries.
	 */
	private Set<String> adapterIconAnnotationTypes = new HashSet<String>();

	private JavaAdapters() {
		adapterIconAnnotationTypes.add(AdapterIcon.class.getCanonicalName());
		adapterIconAnnotationTypes.add(ConnectorIcon.class.getCanonicalName());
		adapterIconAnnotationTypes.add(ConverterIcon.class.getCanonicalName());
		adapterIconAnnotationTypes.add(TransferAdapterIcon.class.getCanonicalName());
	}
	
	/**
	 * If the scan has not started yet, the calling thread runs it itself; otherwise it waits for
	 * the thread started in serverStarted. Either way the latch ensures the returned list is
	 * complete. The live list is returned, not a copy.
	 */
	public List<JavaAdapterDefinition> getAdapterDefinitionsFromAnnotations() {
		if (!this.initialized.getAndSet(true)) {
			scan();
		}
		
		try {
			initLatch.await();
		} catch (InterruptedException e) {
			// The interrupt flag is restored and the method falls through, so an interrupted
			// caller may receive a list that is still being filled.
			Thread.currentThread().interrupt();
		}
		
		return adapters;
	}
	
	@Override
	public void serverStarted() {
		// The same flag as in getAdapterDefinitionsFromAnnotations, so a request that arrives
		// earlier has already done the scan and no thread is started.
		if (!this.initialized.getAndSet(true)) {
			Thread thread = new Thread() {
				@Override
				public void run() {
					Stopwatch sw = Stopwatch.createStarted();
					scan();
					LOGGER.debug("adapter scan took {}", sw.elapsed(TimeUnit.MILLISECONDS));
				}
			};
			
			// As a daemon thread, the scan does not keep the JVM alive if shutdown begins while it
			// is still running.
			thread.setDaemon(true);
			thread.start();
		}
	}
	
	private void scan() {
		// Clearing first makes the list hold only the results of this scan.
		adapters.clear();
		try (ClassPathScanRequest request = ClassPathScan.INSTANCE.doClassPathScan();) {
			// Collects, for each adapter class, the non-void return types and parameter types of
			// its operations. It is shared by all adapters and handed over in one call after the
			// loop.
			Multimap<Class<?>, Class<?>> operationTypesByAdapter = HashMultimap.<Class<?>, Class<?>>create();
			for (ClassInfo classInfo : request.getScanResult().getClassesWithAnnotation(AdapterDescription.class.getCanonicalName())) {
				// system adapters are skipped
				if (classInfo.hasAnnotation(SystemAdapter.class.getCanonicalName())) {
					continue;
				}
				
				JavaAdapterDefinition javaAdapterDefinition = new JavaAdapterDefinition();
				try {
					readAdapterMetadata(javaAdapterDefinition, classInfo, operationTypesByAdapter);
					adapters.add(javaAdapterDefinition);
				} catch (Throwable e) {
					LOGGER.warn("could not read adapter metadata: {} error: {}", classInfo.getName(), e.getMessage());
				}
			}

			ActionExecutor.INSTANCE.registerOperationTypes(operationTypesByAdapter);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			// A failure of the scan as a whole is recorded alongside the per-adapter messages, so
			// it is printed under the banner below.
			scanErrors.add(e.getMessage());
		}

		if (!scanErrors.isEmpty()) {
			LOGGER.error(getBrokenAdapterAsciiArt());
			scanErrors.forEach(LOGGER::error);
		}

		// Reached whether the try block finished or threw an Exception, which releases every
		// thread waiting in getAdapterDefinitionsFromAnnotations.
		initLatch.countDown();
	}

	private String getBrokenAdapterAsciiArt() {
		return "\r\n" + 
				"    ____            _                            _             _            \r\n" + 
				"   |  _ \\          | |                  /\\      | |           | |           \r\n" + 
				"   | |_) |_ __ ___ | | _____ _ __      /  \\   __| | __ _ _ __ | |_ ___ _ __ \r\n" + 
				"   |  _ <| '__/ _ \\| |/ / _ \\ '_ \\    / /\\ \\ / _` |/ _` | '_ \\| __/ _ \\ '__|\r\n" + 
				"   | |_) | | | (_) |   <  __/ | | |  / ____ \\ (_| | (_| | |_) | ||  __/ |   \r\n" + 
				"   |____/|_|  \\___/|_|\\_\\___|_| |_| /_/    \\_\\__,_|\\__,_| .__/ \\__\\___|_|   \r\n" + 
				"                                                        | |                 \r\n" + 
				"                                                        |_|                 \r\n" + 
				"                    _____        __ _       _ _   _           \r\n" + 
				"                   |  __ \\      / _(_)     (_) | (_)            \r\n" + 
				"                   | |  | | ___| |_ _ _ __  _| |_ _  ___  _ __  \r\n" + 
				"                   | |  | |/ _ \\  _| | '_ \\| | __| |/ _ \\| '_ \\ \r\n" + 
				"                   | |__| |  __/ | | | | | | | |_| | (_) | | | |\r\n" + 
				"                   |_____/ \\___|_| |_|_| |_|_|\\__|_|\\___/|_| |_|\r\n" + 
				"" + 
				"\r\n";
	}
	
	@SuppressWarnings("rawtypes")
	private void readAdapterMetadata(JavaAdapterDefinition javaAdapterDefinition, ClassInfo classInfo,
			Multimap<Class<?>, Class<?>> operationTypesByAdapter) {
		// Loading the class is needed because the annotation attributes are read by reflection
		// rather than from the scan's metadata.
		Class<?> adapterClass = classInfo.loadClass();
		AdapterDescription adapterAnnotation = adapterClass.getAnnotation(AdapterDescription.class);
		AdapterDefinition adapterDefinition = new AdapterDefinition();
		String className = classInfo.getName();
		adapterDefinition.setCategory(adapterAnnotation.category());
		adapterDefinition.setDescription(adapterAnnotation.description());
		// Code and name are both the fully qualified class name; readIconMetadata later reuses the
		// code as the icon key.
		adapterDefinition.setCode(className);
		adapterDefinition.setName(className);
		adapterDefinition.setiXname(adapterAnnotation.displayName());
		adapterDefinition.setStandard("true");
		adapterDefinition.setTransfer(false);
		adapterDefinition.setVersion(adapterAnnotation.version());
		addAdapterClassProperty(className, adapterDefinition);
		
		// The annotation uses Object.class to mean that no separate bean is given; in that case
		// the adapter class's own fields describe its configuration.
		Class confBeanClass = adapterAnnotation.configurationBeanClass();
		if (confBeanClass != Object.class) {
			readConfigurationBeanMetadata(adapterDefinition, confBeanClass);
		} else {
			readConfigurationBeanMetadata(adapterDefinition, adapterClass);
		}

		readActionMetadata(classInfo, adapterDefinition, operationTypesByAdapter);
		readIconMetadata(javaAdapterDefinition, adapterClass, adapterDefinition);
		javaAdapterDefinition.setDefintion(adapterDefinition);
	}

	private void readIconMetadata(JavaAdapterDefinition javaAdapterDefinition, Class<?> adapterClass,
			AdapterDefinition adapterDefinition) {
		// Annotations are counted by name so that any pair of icon annotations can be detected,
		// whichever two are combined.
		int annotationCount = 0;
		for (Annotation annotation : adapterClass.getAnnotations()) {
		
			if (adapterIconAnnotationTypes.contains(annotation.annotationType().getName())) {
				annotationCount++;
			}

		}
		
		if (annotationCount > 1) {
			adapterDefinition.setIconKey("function.adapter.icon");
			scanErrors.add(buildErrorMessage(adapterDefinition, "Multiple icons defined in Adapter, default icon is set."));
			return;
		}
		
		if (adapterClass.isAnnotationPresent(AdapterIcon.class)) {
			AdapterIcon iconAnnotationInfo = adapterClass.getAnnotation(AdapterIcon.class);
			
			try {
				// The default key is set first, so if scaling fails the adapter keeps the default
				// icon and only a scan error is added.
				adapterDefinition.setIconKey("function.adapter.icon");
				IconScaler scaler = new IconScaler(adapterDefinition.getCode(), iconAnnotationInfo);
				de.lanritro.x4.server.shared.adapters.rest.beans.AdapterIcon icon = scaler.fillIcon(new de.lanritro.x4.server.shared.adapters.rest.beans.AdapterIcon());
				javaAdapterDefinition.setIcon(icon);
				// Only after the icon is built does the key switch to the adapter's code, so the
				// key points to the icon attached to this definition.
				adapterDefinition.setIconKey(adapterDefinition.getCode());
			} catch (Exception e) {
				scanErrors.add(buildErrorMessage(adapterDefinition, "Error loading icon data for Adapter, default icon is set."));
			}
		} else if (adapterClass.isAnnotationPresent(ConnectorIcon.class)) {
			adapterDefinition.setIconKey("connector.adapter.icon");
		} else if (adapterClass.isAnnotationPresent(ConverterIcon.class)) {
			adapterDefinition.setIconKey("converter.adapter.icon");
		} else if (adapterClass.isAnnotationPresent(TransferAdapterIcon.class)) {
			adapterDefinition.setIconKey("transfer.adapter.icon");
		} else {
			adapterDefinition.setIconKey("function.adapter.icon");
		}
	}

	private void readActionMetadata(ClassInfo classInfo, AdapterDefinition adapterDefinition,
			Multimap<Class<?>, Class<?>> operationTypesByAdapter) {
		// Only methods that carry AdapterOperation become actions; all other methods of the class
		// are ignored.
		List<MethodInfo> actionMethods = classInfo.getMethodInfo()
				.stream()
				.filter( e -> e.getAnnotationInfo(AdapterOperation.class.getCanonicalName()) != null )
				.collect(Collectors.toList());
		
		Class<?> adapterClass = classInfo.loadClass();
		for (MethodInfo adapterMethod : actionMethods) {
			AnnotationInfo actionDefinition = adapterMethod.getAnnotationInfo(AdapterOperation.class.getCanonicalName());

			AdapterAction action = new AdapterAction();
			// The annotation's name attribute serves as both the action name and its value.
			String name = (String) actionDefinition.getParameterValues().get("name").getValue();
			action.setName(name);
			action.setValue(name);

			adapterDefinition.getActions().add(action);

			gatherReturnType(adapterDefinition, adapterMethod)
			.ifPresent( e -> operationTypesByAdapter.put(adapterClass, e) );
			
			gatherParameterTypes(adapterDefinition, adapterMethod)
			.forEach(e -> operationTypesByAdapter.put(adapterClass, e));
		}

		// Collections.frequency compares actions with AdapterAction's own equality. When two
		// operations count as equal under it, for example two both named "send", the result is
		// {send} and one message lists [send].
		Set<String> duplicateActions = adapterDefinition.getActions().stream()
				.filter( e -> Collections.frequency(adapterDefinition.getActions(), e) > 1 )
				.map(AdapterAction::getName)
				.collect(Collectors.toSet());

		if (!duplicateActions.isEmpty()) {
			this.scanErrors.add(buildErrorMessage(adapterDefinition, "Duplicate operations found. Operation " + duplicateActions.toString() + " will not work properly."));
		}
		
	}

	private Optional<Class<?>> gatherReturnType(AdapterDefinition adapterDefinition, MethodInfo adapterMethod) {
		// The result is a class-reference type (which also covers parameterised classes), a
		// primitive type such as void or int, or anything else, such as an array or a type
		// variable.
		TypeSignature resultType = adapterMethod.getTypeDescriptor().getResultType();
		if (resultType instanceof ClassRefTypeSignature) {
			ClassRefTypeSignature classRef = (ClassRefTypeSignature)resultType;
			return Optional.of(classRef.loadClass());
		} else if (resultType instanceof BaseTypeSignature) {
			BaseTypeSignature baseType = (BaseTypeSignature)resultType;
			// A void operation produces no type and no error; any other primitive, such as int, is
			// reported and also produces no type.
			if (!"void".equals(baseType.getTypeStr())) {
				scanErrors.add(buildErrorMessage(adapterDefinition, "Base types are not allowed as return values for operations. Occured in mehtod " + adapterMethod.getName()));
			}
		} else { 
			scanErrors.add(buildErrorMessage(adapterDefinition, "Generic return types are not supported for adapter operations. Occured in method: " + adapterMethod.getName()));
		}

		return Optional.empty();
	}

	private Set<Class<?>> gatherParameterTypes(AdapterDefinition adapterDefinition, MethodInfo adapterMethod) {
		
		//FIXME! Multiple parameter not supported
		if (adapterMethod.getParameterInfo().length > 1) {
			String operationName = (String) adapterMethod.getAnnotationInfo(AdapterOperation.class.getCanonicalName()).getParameterValues().get("name").getValue();
			scanErrors.add(buildErrorMessage(adapterDefinition, "More than one parameter found for Operation " + operationName + ". > 1 parameters not supported."));
			return Collections.emptySet();
		}

		Set<Class<?>> result = new HashSet<Class<?>>();
		for (MethodParameterInfo param: adapterMethod.getParameterInfo()) {
			// A primitive parameter also falls into the else branch, so it is reported with the
			// generic-type message.
			if (param.getTypeDescriptor() instanceof ClassRefTypeSignature) {
				Class<?> paramType = ((ClassRefTypeSignature)param.getTypeDescriptor()).getClassInfo().loadClass();
				result.add(paramType);
			} else {
				scanErrors.add(buildErrorMessage(adapterDefinition,
						"Generic parameter types are not supported for adapter operations in method " + adapterMethod.getName()));
			}
		}
		
		return result;
	}

	private void readConfigurationBeanMetadata(AdapterDefinition adapterDefinition, Class<?> configurationBeanClass) {
		// Fields of superclasses are included, so a configuration bean can inherit annotated
		// parameters.
		List<Field> configBeanFields = getAllFields(configurationBeanClass);
		
		// filter all fields that are no adapter parameters
		configBeanFields = configBeanFields.stream()
				.filter(e -> e.isAnnotationPresent(AdapterParameter.class))
				.collect(Collectors.toList());
		
		// getMethods returns the public methods, inherited ones included, lower-cased so that the
		// setter check in validateAdapterProperty ignores case.
		Set<String> lowerCaseMethods = Arrays.stream(configurationBeanClass.getMethods()).map( e -> e.getName().toLowerCase() ).collect(Collectors.toSet());
		
		for (Field configField : configBeanFields) {
			AdapterParameter parameter = configField.getAnnotation(AdapterParameter.class);

			AdapterProperty propertyDefinition = new AdapterProperty();
			AdapterParameterIdOverride nameOverride = configField.getAnnotation(AdapterParameterIdOverride.class);
			if (nameOverride != null) {
				propertyDefinition.setName(nameOverride.value());
			} else {
				// The override changes only the property name; the fallback display name below
				// still uses the Java field name.
				propertyDefinition.setName(configField.getName()); 
			}
			
			if (!Strings.isNullOrEmpty(parameter.displayName())) {
				propertyDefinition.setiXname(parameter.displayName());
			} else {
				propertyDefinition.setiXname(configField.getName());
			}
			
			propertyDefinition.setCode("");
			propertyDefinition.setDescription(parameter.description());
			propertyDefinition.setBasicProperty("true");
			propertyDefinition.setDataType(parameter.dataType().getLabel());
			propertyDefinition.setOptional(Boolean.toString(parameter.optional()));
			propertyDefinition.setDefaultValue(parameter.defaultValue());
			// Only PASSWORD parameters are marked for encryption; for every other data type the
			// value is null.
			propertyDefinition.setEncrypt(parameter.dataType() == AdapterParameterDataType.PASSWORD ? "*" : null);

			if (configField.isAnnotationPresent(AllowedPropertiesValue.class)) {
				AllowedPropertiesValue allowedValuesAnnotations = configField.getAnnotation(AllowedPropertiesValue.class);

				for (AllowedPropertyValue valueAnnotation : allowedValuesAnnotations.value()) {
					AdapterPropertyValue allowedValue = new AdapterPropertyValue();
					allowedValue.setName(valueAnnotation.displayName());
					allowedValue.setValue(valueAnnotation.value());
					propertyDefinition.getAllowedValues().add(allowedValue);
				}
			}
			
			// A property that fails the check is still added; the problem is only recorded in
			// scanErrors.
			validateAdapterProperty(lowerCaseMethods, propertyDefinition, adapterDefinition);
			adapterDefinition.getProperties().add(propertyDefinition);
		}
	}


	private void validateAdapterProperty(Set<String> lowerCaseMethods, AdapterProperty propertyDefinition, AdapterDefinition adapterDefinition) {
		// Only a setter is looked for, even though the message mentions getters. For example, the
		// name "hostName" becomes "sethostname", which matches setHostName. An overridden name has
		// to follow the same pattern to pass.
		if (!lowerCaseMethods.contains("set" + propertyDefinition.getName().toLowerCase())) {
			scanErrors.add(buildErrorMessage(adapterDefinition, "No getter/setter methods found for property " + propertyDefinition.getName()));
		}
	}

	private void addAdapterClassProperty(String className, AdapterDefinition adapterDefinition) {
		// Added before any configuration property, so "Adapter" always comes first in the property
		// list. Its single allowed value and its default are both the implementation class name.
		AdapterProperty adapterProperty = new AdapterProperty();
		adapterProperty.setName("Adapter");
		adapterProperty.setiXname("Adapter");
		adapterProperty.setCode("");
		adapterProperty.setComment("Implementation class");
		adapterProperty.setBasicProperty("true");
		adapterProperty.setDataType(AdapterParameterDataType.ARRAY.getLabel());
		adapterProperty.setOptional("true");
		adapterProperty.setValue("");
		adapterProperty.setDefaultValue(className);
		adapterProperty.setAllowedValues(Lists.newArrayList(new AdapterPropertyValue(className, className)));
		adapterProperty.setDescription(adapterDefinition.getDescription());
		
		adapterDefinition.getProperties().add(adapterProperty);
	}

	private List<Field> getAllFields(Class<?> clazz)
	{
		return getAllFieldsRecursive(clazz, new ArrayList<Field>());
	}

	private List<Field> getAllFieldsRecursive(Class<?> clazz, List<Field> foundFields)
	{
		// The superclass is handled before this class's own fields are added, so inherited fields
		// come first in the list. Recursion stops below Object, so Object's fields are never
		// included.
		Class<?> superClazz = clazz.getSuperclass();
		if (superClazz != Object.class) {
			getAllFieldsRecursive(superClazz, foundFields);
		}

		foundFields.addAll(Lists.newArrayList(clazz.getDeclaredFields()));

		return foundFields;
	}
	
	private String buildErrorMessage(AdapterDefinition adapterDefinition, String aMessage) {
		// Produces, for example, "Mail Sender [com.example.MailAdapter]. Duplicate operations
		// found. …", with the display name first and the class name in brackets.
		return adapterDefinition.getiXname() + " [" + adapterDefinition.getName() + "]. " + aMessage;
	}
}
