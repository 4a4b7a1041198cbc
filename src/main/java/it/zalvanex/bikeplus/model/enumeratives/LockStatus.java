package it.zalvanex.bikeplus.model.enumeratives;

/**
 * States of bike locking and unlocking, with requests and checks in between.
 */
public enum LockStatus
{
    BIKE_UNLOCKED,                                   // bike unlocked
    LOCK_CHECK,                                      // bike lock status check
    LOCK_CONFIRM,                                    // bike lock confirm
    LOCK_REQUEST,                                    // bike lock request
    UNLOCK_REQUEST,                                  // bike unlock request
    BIKE_LOCKED,                                     // bike locked
    LOCK_STATUS_UNKNOWN                              // bike lock status unknown
}
