/*
 * Plain bean for the licence holder's number, name, contact name and email, all kept as text and
 * set through setters without any checks.
 */
package de.lanritro.x4.server.shared.license.beans;

/**
 * The licence holder, from the licence properties customer.*.
 */
public class LicenseCustomerInformation {

  /**
   * All four fields stay null until set.
   */
  private String customerNumber;
  private String customerName;
  private String customerContactName;
  private String customerEmail;

  public String getCustomerNumber() {
    return customerNumber;
  }

  public void setCustomerNumber(String customerNumber) {
    this.customerNumber = customerNumber;
  }

  public String getCustomerName() {
    return customerName;
  }

  public void setCustomerName(String customerName) {
    this.customerName = customerName;
  }

  public String getCustomerContactName() {
    return customerContactName;
  }

  public void setCustomerContactName(String customerContactName) {
    this.customerContactName = customerContactName;
  }

  public String getCustomerEmail() {
    return customerEmail;
  }

  public void setCustomerEmail(String customerEmail) {
    this.customerEmail = customerEmail;
  }
}
