/*
 * Builds the reply to an envelope whose version is not supported: a SOAP 1.1 VersionMismatch
 * fault. Its header carries an Upgrade block naming each accepted envelope version. The
 * constructor stores a snapshot of the accepted versions, and makeSoapFault renders them in list
 * order.
 */
package de.lanritro.integration.starter.rest.service.soap;

import de.lanritro.Copyright;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class SoapVersionMismatchException extends SoapException {

  private static final org.dom4j.Namespace NS_UPGRADE = new org.dom4j.Namespace("UPGRADE", "http://www.w3.org/2001/09/soap-upgrade");

  private final static QName QN_ENVELOPE = SoapVersion.SOAP11.getQNameOfEnvelope();
  private final static QName QN_HEADER = SoapVersion.SOAP11.getQNameOfHeader();
  private final static QName QN_BODY = SoapVersion.SOAP11.getQNameOfBody();
  private final static QName QN_VERSIONMISMATCH = new QName("VersionMismatch", SoapVersion.SOAP11.getNamespace());
  private static final QName QN_UPGRADE = new QName("Upgrade", NS_UPGRADE);

  public final List<SoapVersion> acceptedVersions;

  public SoapVersionMismatchException(List<SoapVersion> acceptedVersions) {
    super(SoapVersion.SOAP11);
    // The list is copied and then wrapped, so later changes to the caller's list do not alter the
    // fault. A null list throws from the ArrayList constructor.
    this.acceptedVersions = Collections.unmodifiableList(new ArrayList<SoapVersion>(acceptedVersions));
  }

  @Override
  public Document makeSoapFault() {
    Document result = DocumentHelper.createDocument();
    Element envelope = result.addElement(QN_ENVELOPE);
    Element header = envelope.addElement(QN_HEADER);
    Element upgrade = header.addElement(QN_UPGRADE);
    for (SoapVersion accepted: acceptedVersions) {
      // Each accepted version adds an unqualified envelope element. It declares that version's
      // prefix and names it in the qname attribute, for example qname="SOAP12:Envelope".
      Element v = upgrade.addElement("envelope");
      QName versionName = accepted.getQNameOfEnvelope();
      v.addNamespace(versionName.getNamespacePrefix(), versionName.getNamespaceURI());
      v.addAttribute("qname", versionName.getQualifiedName());
    }
    Element body = envelope.addElement(QN_BODY);
    // The fault body is always written in SOAP 1.1 form, whichever versions are accepted.
    SoapVersion.SOAP11.addFaultElement(body, QN_VERSIONMISMATCH, "Version Mismatch");
    return result;
  }

}
