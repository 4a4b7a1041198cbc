/*
 * Pairs each bike mode with an integer code: getValue gives the code and getModeForValue maps a
 * code back. No constant uses code 5.
 */
package it.zalvanex.bikeplus.model.enumeratives;

public enum BikePlusMode
{
	BIKEPLUS_MODE_OFF(0),
	BIKEPLUS_MODE_BIKEPLUS(1),
	BIKEPLUS_MODE_PEDELEC(2),
	BIKEPLUS_MODE_HYBRID_3(3),
	BIKEPLUS_MODE_PEDELEC_4(4),
	BIKEPLUS_MODE_HYBRID_6(6),
	BIKEPLUS_MODE_HYBRID_7(7),
	BIKEPLUS_MODE_BIKEPLUS_MOUNTAIN(8),
    BIKEPLUS_MODE_LOCKED(9);

	private int value;

	private BikePlusMode(int v) {
		value = v;
	}

	public int getValue() {
		return value;
	}


    /**
     * Any code without a case, such as 5, 10 or -1, yields BIKEPLUS_MODE_OFF, so the result is
     * never null; for example, 6 gives BIKEPLUS_MODE_HYBRID_6.
     */
    public static BikePlusMode getModeForValue(int value)
    {
        BikePlusMode result = BIKEPLUS_MODE_OFF;
        switch(value)
        {
            case 0:
                result = BIKEPLUS_MODE_OFF;
                break;
            case 1:
                result = BIKEPLUS_MODE_BIKEPLUS;
                break;
            case 2:
                result = BIKEPLUS_MODE_PEDELEC;
                break;
            case 3:
                result = BIKEPLUS_MODE_HYBRID_3;
                break;
            case 4:
                result = BIKEPLUS_MODE_PEDELEC_4;
                break;
            case 6:
                result = BIKEPLUS_MODE_HYBRID_6;
                break;
            case 7:
                result = BIKEPLUS_MODE_HYBRID_7;
                break;
            case 8:
                result = BIKEPLUS_MODE_BIKEPLUS_MOUNTAIN;
                break;
            case 9:
                result = BIKEPLUS_MODE_LOCKED;
                break;
        }

        return result;
    }
}
