/*
 * Builds the license report handed to callers from the current license management state, and
 * installs new licenses. getLicenseInformation always sets the status and, when a date is known,
 * the validity end. Only when a license is present does it add the designer features, the licensed
 * adapters, the customer data and one license detail entry. updateLicense installs the license
 * bytes and notifies the server only on success. It then returns the same report, or a bare ERROR
 * report when the stream cannot be read.
 */
package de.lanritro.integration.server.license;

import com.google.common.io.ByteStreams;

import de.lanritro.integration.server.iXserv;
import de.lanritro.integration.server.license.model.AbstractClassBasedLicenseFeature;
import de.lanritro.integration.server.license.model.AdapterFeature;
import de.lanritro.integration.server.license.model.DesignerFeature;
import de.lanritro.x4.server.adapter.AdapterController;
import de.lanritro.x4.server.shared.adapters.rest.beans.AdapterDefinition;
import de.lanritro.x4.server.shared.adapters.rest.beans.AdapterProperty;
import de.lanritro.x4.server.shared.adapters.rest.beans.AdapterPropertyValue;
import de.lanritro.x4.server.shared.license.beans.LicenseCustomerInformation;
import de.lanritro.x4.server.shared.license.beans.LicenseDetail;
import de.lanritro.x4.server.shared.license.beans.LicenseFeature;
import de.lanritro.x4.server.shared.license.beans.LicenseInformation;
import de.lanritro.x4.server.shared.license.beans.LicenseStatus;
import de.lanritro.x4.server.shared.license.beans.LicensedAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseController {

  private static final Logger LOGGER = LoggerFactory.getLogger(LicenseController.class);
  /**
   * Shared instance. The class holds no state of its own, so every call reads the license
   * management state anew.
   */
  public static final LicenseController INSTANCE = new LicenseController();


  public LicenseInformation updateLicense(final InputStream licenseInputStream) {
    try {
      // The whole stream is read into memory first; the loaded notification is sent only when
      // the license was installed.
      if (LicenseStatus.OK.name().equals(LicenseManagement.INSTANCE.installLicense(ByteStreams.toByteArray(licenseInputStream)))) {
        iXserv.INSTANCE.sendLicenceLoaded();
      }
      // A result other than OK skips the notification but still returns the report built from the
      // current management state.
      return getLicenseInformation();
    } catch (IOException e) {
      LOGGER.error(e.getMessage(), e);
    }
    // Reached only when reading the stream fails; the report then carries nothing beyond the ERROR
    // status.
    final LicenseInformation info = new LicenseInformation();
    info.setStatus(LicenseStatus.ERROR);
    return info;
  }

  public LicenseInformation getLicenseInformation() {
    final LicenseInformation info = new LicenseInformation();
    final ManagementState license = LicenseManagement.INSTANCE.getManagementState();
    info.setStatus(license.status);
    setVaildUntil(info);
    // With NO_LICENSE the report keeps only the status and the validity date.
    if (!license.getStatus().equals(LicenseStatus.NO_LICENSE.name())) {
      addFeatureInformation(info, license);
      addAdapterInformation(info, license);
      addCustomerInformation(info, license);
      addLicenseDetail(info, license);
    }
    return info;
  }

  private void addLicenseDetail(final LicenseInformation info, final ManagementState license) {
    // Exactly one detail entry is added per report. The in-use figure is whatever
    // ProcessCounter.count() reports at the moment of the call.
    info.getLicenseDetails().add(
      new LicenseDetail(
        license.license.id,
        license.license.createdOn,
        license.license.validUntil,
        license.license.supportUntil,
        license.license.updateUntil,
        license.license.serverVersion.toString(),
        license.license.processCountLimit,
        license.license.adkKey,
        license.license.type.toString(),
        ProcessCounter.count().inUse
      )
    );
  }

  private void addCustomerInformation(final LicenseInformation info, final ManagementState license) {
    final LicenseCustomerInformation customerInfo = new LicenseCustomerInformation();

    // Only the four customer keys are copied, and every other license property is ignored. The
    // customer entry is added even when none of them is present, leaving its fields unset.
    for (final Map.Entry<String, String> customerEntry : license.license.properties.entrySet()) {
      switch (customerEntry.getKey()) {
      case "customer.no":
        customerInfo.setCustomerNumber(customerEntry.getValue());
        break;
      case "customer.name":
        customerInfo.setCustomerName(customerEntry.getValue());
        break;
      case "customer.contact.name":
        customerInfo.setCustomerContactName(customerEntry.getValue());
        break;
      case "customer.contact.email":
        customerInfo.setCustomerEmail(customerEntry.getValue());
        break;
      default:
        break;
      }
    }
    info.getCustomerInformation().add(customerInfo);
  }

  private void addAdapterInformation(final LicenseInformation info, final ManagementState license) {
    // The class names of all adapter features form the set against which every adapter known to
    // the AdapterController is checked.
    final List<AdapterFeature> adapterLicense = license.license.features.stream()
      .filter(AdapterFeature.class::isInstance).map(AdapterFeature.class::cast).collect(Collectors.toList());
    final Set<String> licensedAdapters = adapterLicense.stream().map(AbstractClassBasedLicenseFeature::getClassname)
      .collect(Collectors.toSet());
    final List<AdapterDefinition> allAdapters = AdapterController.INSTANCE.getAdapters().getAdapters();
    for (final AdapterDefinition adapter : allAdapters) {
      this.checkIfAdapterIsLicensed(info, license, licensedAdapters, adapter);
    }
  }

  private void checkIfAdapterIsLicensed(final LicenseInformation info, final ManagementState licenseState,
    final Set<String> licensedAdapters, final AdapterDefinition adapter) {
    // Adapters are told apart by code prefix. Codes starting with X4-Adapter- must be in the set
    // themselves, route_ codes are checked through their transfer type, and all others are treated
    // as Java adapters. For example, a route_ adapter whose transfer type is a licensed adapter
    // feature name is listed, while one with no transfer type is not.
    if (adapter.getCode().startsWith("X4-Adapter-")) {
      if (licensedAdapters.contains(adapter.getCode())) {
        info.getAdapters().add(new LicensedAdapter(adapter.getiXname(), adapter.getCode(), adapter.getVersion()));
      }
    } else if (adapter.getCode().startsWith("route_")) {
      final Optional<String> transferType = AdapterController.INSTANCE.getTransferType(adapter.getCode());
      if (transferType.isPresent() && licensedAdapters.contains(transferType.get())) {
        info.getAdapters().add(new LicensedAdapter(adapter.getiXname(), adapter.getCode(), adapter.getVersion()));
      }

    } else {
      this.checkJavaAdapterLicense(info, licenseState, licensedAdapters, adapter);
    }
  }

  private void checkJavaAdapterLicense(final LicenseInformation info, final ManagementState licenseState,
    final Set<String> licensedAdapters, final AdapterDefinition adapter) {
    // A Java adapter is listed when its code is licensed directly. Otherwise the class named by
    // its Adapter property is loaded, and the adapter is listed only if the management state's
    // decision for that class is Execute.
    if (licensedAdapters.contains(adapter.getCode())) {
      info.getAdapters().add(new LicensedAdapter(adapter.getiXname(), adapter.getCode(), adapter.getVersion()));

    } else {
      try {
        final Decision decision = licenseState.getDecisionForClass(
          this.getClass().getClassLoader().loadClass(this.getAdapterJavaClass(adapter)));
        if (decision.reaction == Reaction.Execute) {
          info.getAdapters().add(new LicensedAdapter(adapter.getiXname(), adapter.getCode(), adapter.getVersion()));
        }
      } catch (final ClassNotFoundException e) {
        // An adapter whose class cannot be loaded is left out of the report with a warning. A
        // RuntimeException from getAdapterJavaClass is not caught here and ends the whole report
        // call.
        LOGGER.warn("adapter class not found: {}", adapter.getCode());
      }
    }
  }

  private String getAdapterJavaClass(final AdapterDefinition adapter) {
    // The first allowed value of a property named Adapter wins. Without any, the first non-null
    // default of such a property is used, and if neither exists a RuntimeException is thrown.
    final Optional<String> adapterProperty = adapter.getProperties().stream()
      .filter(e -> e.getName().equals("Adapter")).flatMap(e -> e.getAllowedValues().stream())
      .map(AdapterPropertyValue::getValue).findFirst();
    if (adapterProperty.isPresent()) {
      return adapterProperty.get();
    }
    return adapter.getProperties().stream().filter(e -> e.getName().equals("Adapter"))
      .map(AdapterProperty::getDefaultValue).filter(Objects::nonNull).findFirst().orElseThrow(
        () -> new RuntimeException("no Adapter property found in definition: " + adapter.getCode()));
  }

  private void addFeatureInformation(final LicenseInformation info, final ManagementState license) {
    final List<DesignerFeature> featureElements = license.license.features.stream()
      .filter(DesignerFeature.class::isInstance).map(DesignerFeature.class::cast).collect(Collectors.toList());
    for (final DesignerFeature featureElement : featureElements) {
      // valueOf needs the class name to match a LicenseFeature constant exactly, including letter
      // case.
      final String feature = featureElement.getClassname();
      try {
        info.getFeatures().add(LicenseFeature.valueOf(feature));
      } catch (final IllegalArgumentException e) {
        // features without a matching LicenseFeature constant are skipped
      }
    }
  }

  private void setVaildUntil(final LicenseInformation info) {
    // Without a known end date, the report's validity stays unset. The date is converted through a
    // GregorianCalendar in the default time zone. If DatatypeFactory cannot be created, the error
    // is logged and the validity also stays unset.
    final Date validUntil = LicenseManagement.INSTANCE.getValidUntil();
    if (validUntil != null) {
      final GregorianCalendar c = new GregorianCalendar();
      c.setTime(validUntil);
      try {
        info.setValidUntil(DatatypeFactory.newInstance().newXMLGregorianCalendar(c));
      } catch (final DatatypeConfigurationException e) {
        LOGGER.error(e.getMessage(), e);
      }
    }
  }

}
