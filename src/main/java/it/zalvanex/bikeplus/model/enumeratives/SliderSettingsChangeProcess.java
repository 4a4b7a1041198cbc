/*
 * States of a slider-driven settings change, saving the bike mode or its parameters, with a
 * timeout constant for checking each.
 */
package it.zalvanex.bikeplus.model.enumeratives;

public enum  SliderSettingsChangeProcess
{
    UNKNOWN_STATUS,
    SAVING_BIKE_MODE,
    SAVING_BIKE_PARAMETERS;

    public static final int TIMEOUT_CHECKING_BIKE_MODE_CHANGE = 5000;
    public static final int TIMEOUT_CHECKING_BIKE_PARAMS_CHANGE = 5000;
}
