/*
 * Two app modes: trial and full.
 */
package it.zalvanex.bikeplus.model.enumeratives;

public enum BikePlusAppMode
{
    TRIAL,
    FULL
}
