package de.lanritro.integration.adapter.util.meta.api;

/**
 * Repräsentiert ein Element im Deskriptor, welches ein Feld repräsentiert.
 */
public interface Column extends Entity {
    
    /**
     * Liefert den Typ des Feldes im Parsingprozess (String, Numeric ...)
     * innerhalb des Adapters.
     * 
     * @return der Typ
     */
    Type getType();
    
    /**
     * Liefert true, wenn es sich beim Data Element um einen beliebig oft vorkommenden Record handelt,
     * andernfalls false.
     *
     * @return true, wenn es sich beim Data Element um einen beliebig oft vorkommenden Record handelt,
     * andernfalls false.
     */
    boolean isMultiple();
    

    /**
     * In descriptors built by DescriptorFactory this stays null when Regex is missing or empty,
     * and the default value starts as the empty string.
     */
    String getRegexp();
    
    String getDefaultValue();
}
