/*
 * Enum with no constants, so values() is empty and valueOf rejects every name with an
 * IllegalArgumentException.
 */
package de.lanritro.x4.server.shared.license.beans;

/**
 * Designer features a licence can grant; a licence's designer feature is listed when its class
 * name equals a constant's name. The code of this server names no designer feature, so there are
 * no constants yet and such features are not listed.
 */
public enum LicenseFeature {
  ;
}
