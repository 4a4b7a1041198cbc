/*
 * Names the bike readings; getNext steps through a subset of them.
 */
package it.zalvanex.bikeplus.model.enumeratives;

public enum BikePlusValues
{
	MOTOR_POWER,
	STATE_OF_CHARGE,
	CYCLIST_POWER,
	TEMPERATURE,
	TOTAL_KM,
	SLOPE;
	
	
	
	
	/**
	 * Cycles MOTOR_POWER, STATE_OF_CHARGE, SLOPE, then back to MOTOR_POWER. Every other constant
	 * also returns MOTOR_POWER.
	 */
	public BikePlusValues getNext()
	{
		BikePlusValues result = MOTOR_POWER;
		switch (this)
		{
			case MOTOR_POWER:
				result = STATE_OF_CHARGE;
				break;
			case STATE_OF_CHARGE:
				result = SLOPE;
				break;
			case SLOPE:
				result = MOTOR_POWER;
				break;
		}
		
		return result;
	}
	
}
