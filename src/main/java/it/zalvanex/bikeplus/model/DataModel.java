/*
 * Singleton Observable holding the latest telemetry snapshot from the bike: speed, distances,
 * power, temperature, charge, mode, command feedback and fault flags. setData replaces every field
 * in one call, logs the values, marks that data has arrived and notifies registered observers. The
 * observers then read the values through the getters.
 */
package it.zalvanex.bikeplus.model;

import android.util.Log;

import java.util.Observable;

public class DataModel extends Observable{

	private static DataModel DataModelSess = null;
	
	/**
	 * Set by setData; destroyIstance does not reset it.
	 */
	public static boolean someDataArrived = false;
	
	private int soc=0;
	private float slope=0;
	private float bikespeed=0;
	private float partialkm=0;
	private int cyclistpower=0;
	private int motopower=0;
	private int temperature=0;
	private float totalkm=0;
	private int mode=0;
	private int commandFeedback1=0;
	private int commandFeedback2=0;
	private int commandFeedback3=0;
	/**
	 * Defaults to 16 and 8 flags, all false, until setData replaces them with the caller's arrays,
	 * whatever their length.
	 */
	private boolean faults1[] = {false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false};
	private boolean faults2[] = {false, false, false, false, false, false, false, false};
	private String faultsString="";

	//static method instance
	public static DataModel instance(){
		if (DataModelSess==null){
			DataModelSess = new DataModel();
		}
		return DataModelSess;
	}
	
	public static void destroyIstance(){
		DataModelSess = null;
	}
	
	/**
	 * Parameter order differs from field order: commandfeedback1 comes before the fault arrays and
	 * the other two feedback values come after them.
	 */
	public void setData(int soc, float slope, float bikespeed, float partialkm, int cyclistpower, int motopower, int temperature, float totalkm, int mode, int commandfeedback1, boolean[] faults1, boolean[] faults2, int commandFeedback2, int commandFeedback3, String faultsString){
		this.soc=soc;
		this.slope=slope;
		this.bikespeed=bikespeed;
		this.partialkm=partialkm;
		this.cyclistpower=cyclistpower;
		this.motopower=motopower;
		this.temperature=temperature;
		this.totalkm=totalkm;
		this.mode=mode;
		this.commandFeedback1=commandfeedback1;
		this.commandFeedback2=commandFeedback2;
		this.commandFeedback3=commandFeedback3;
		// The arrays are stored by reference, so the caller, getFaults1 and getFaults2 all share
		// the same array.
		this.faults1=faults1;
		this.faults2=faults2;
		this.faultsString=faultsString;
		// Each fault flag is logged as 1 or 0 followed by a dash, so {true, false} becomes 1-0-.
		String toLog="dati aggiornati: soc ["+this.soc+"], slope ["+this.slope+"], bikespeed: ["+this.bikespeed+"], partialKm ["+this.partialkm+"], cyclistpower ["+this.cyclistpower+"], motorpower ["+this.motopower+"], temperature: ["+this.temperature+"], totalkm: ["+this.totalkm+"], mode: ["+this.mode+"], command feedback: ["+commandfeedback1+"/"+this.commandFeedback2+"/"+this.commandFeedback3+"], fault: [";
		for(int i=0;i<faults1.length;i++){
			toLog += ""+(faults1[i]?"1":"0")+"-";
		}
		for(int i=0;i<faults2.length;i++){
			toLog += ""+(faults2[i]?"1":"0")+"-";
		}
		toLog += "]";
		Log.d("DATA_MODEL",toLog);
		
		someDataArrived = true;
		
		// setChanged must precede notifyObservers; otherwise Observable notifies no one.
		setChanged();
		notifyObservers();
	}
	
	public int getSoc() {
		return soc;
	}
	public float getSlope() {
		return slope;
	}
	public float getBikespeed() {
		return bikespeed;
	}
	public float getPartialkm() {
		return partialkm;
	}
	public int getCyclistpower() {
		return cyclistpower;
	}
	public int getMotopower() {
		return motopower;
	}
	public int getTemperature() {
		return temperature;
	}
	public float getTotalkm() {
		return totalkm;
	}
	public int getMode() {
		return mode;
	}
	public int getCommandfeedback1() {
		return commandFeedback1;
	}
	public int getCommandFeedback2(){
		return commandFeedback2;
	}
	public int getCommandFeedback3(){
		return commandFeedback3;
	}
	public boolean[] getFaults1() {
		return faults1;
	}
	public boolean[] getFaults2() {
		return faults2;
	}
	public String getFaultsString() {
		return faultsString;
	}
}
