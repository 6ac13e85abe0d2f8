package de.lanritro.integration.server.management.constants;

/**
 * Marker for the SNMP workflow table (enterprise subtree .1.3.6.1.4.1.12945.1.3.4); IFTable
 * implements it.
 */
public interface IFTableConstants
{
}
