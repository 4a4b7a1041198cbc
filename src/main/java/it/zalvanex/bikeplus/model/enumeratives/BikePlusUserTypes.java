/*
 * Two user kinds: ordinary user and installer.
 */
package it.zalvanex.bikeplus.model.enumeratives;

public enum BikePlusUserTypes
{
    USER,
    INSTALLER
}
