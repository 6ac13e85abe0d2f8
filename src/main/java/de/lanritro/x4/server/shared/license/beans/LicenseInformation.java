/*
 * Collects what is reported about the licence: a status and an end date set through setters, and
 * four lists of details, holders, adapters and features. The lists are final, start empty and are
 * returned live, so callers fill them through the getters and can never replace them.
 */
package de.lanritro.x4.server.shared.license.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * What the server tells about its licence: status, end of validity and, with a licence, its
 * details, holder, licensed adapters and designer features.
 */
public class LicenseInformation {

  private LicenseStatus status;
  /**
   * null until set; the type is XMLGregorianCalendar, unlike the Date fields of LicenseDetail.
   */
  private XMLGregorianCalendar validUntil;
  private final List<LicenseDetail> licenseDetails = new ArrayList<>();
  private final List<LicenseCustomerInformation> customerInformation = new ArrayList<>();
  private final List<LicensedAdapter> adapters = new ArrayList<>();
  private final List<LicenseFeature> features = new ArrayList<>();

  public LicenseStatus getStatus() {
    return status;
  }

  public void setStatus(LicenseStatus status) {
    this.status = status;
  }

  public XMLGregorianCalendar getValidUntil() {
    return validUntil;
  }

  public void setValidUntil(XMLGregorianCalendar validUntil) {
    this.validUntil = validUntil;
  }

  public List<LicenseDetail> getLicenseDetails() {
    return licenseDetails;
  }

  public List<LicenseCustomerInformation> getCustomerInformation() {
    return customerInformation;
  }

  public List<LicensedAdapter> getAdapters() {
    return adapters;
  }

  public List<LicenseFeature> getFeatures() {
    return features;
  }
}
