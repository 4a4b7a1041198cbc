/*
 * Pairs an integer type code with an int array; the array reference is stored and returned as
 * given.
 */
package it.zalvanex.bikeplus.model;

public class SendValuesStructure {

    private int type = 0;
    private int[] values;

    public SendValuesStructure(int type, int[] values) {
        this.type = type;
        this.values = values;
    }

    public int getType() {
        return type;
    }


    public int[] getValues() {
        return values;
    }
}
