package de.lanritro.integration.server.management.constants;

/**
 * Marker for the SNMP trap sender (enterprise subtree .1.3.6.1.4.1.12945.1.2); JSendTrap
 * implements it.
 */
public interface TrapConstants
{
}
