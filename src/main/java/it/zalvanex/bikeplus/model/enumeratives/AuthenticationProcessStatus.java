/*
 * Lists the stages of bike authentication and registration. It also holds timeout constants for
 * some of those stages as plain static ints, shared by the type rather than tied to individual
 * constants.
 */
package it.zalvanex.bikeplus.model.enumeratives;

public enum  AuthenticationProcessStatus
{
    UNKNOWN_STATUS,
    CHECK_REGISTERED_FIRMWARE_SIDE,
    REGISTRATION,
    MANUAL_AUTHENTICATION,
    WAITING_FOR_BIKE_AUTH_RESPONSE,
    AUTOMATIC_AUTHENTICATION,
    SAVING_PIN_INTO_BIKE,
    SAVING_NAME_INTO_BIKE,
    SAVING_ON_BIKEPLUS_WEBSERVER,
    SAVING_BIKE_REGISTERED_ON_WEBSERVER_INTO_BIKE,
    AUTHENTICATED;



    public static final int TIMEOUT_CHECKING_REGISTERED_FIRMWARE_SIDE = 3000;
    public static final int TIMEOUT_REGISTER_PIN = 3000;
    public static final int TIMEOUT_SERVER_REGISTERED_CONFIRM = 5000;
    public static final int TIMEOUT_CHECKING_PIN = 3000;
    public static final int TIMEOUT_REGISTER_NAME = 25000;


}
