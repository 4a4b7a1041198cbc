/*
 * Builds a one-character checksum by XOR-ing a string's leading bytes; checkCRC XORs the first
 * index-1 bytes and compares the result with the character at index.
 */
package it.zalvanex.bikeplus.bluetooth.utils;

public class CRCUtils {

	public static boolean checkCRC(final String messaggio, int index){
		boolean correct=false;
		String crc;
		String crcRec;
		crc=getCRC(messaggio, index-1);
		crcRec = messaggio.substring(index,index+1);
		if(crcRec.equals(crc)){
			correct=true;
		}
		return correct;
	}
	
	public static String getCRC(final String tocontrol, int size){
		byte[] recByte = tocontrol.getBytes();
		byte crc = 0;
		for(int i=0;i<size;i++){
			crc = (byte) (recByte[i]^crc);
		}
		String crcCalc = String.format("%c", crc);
		return crcCalc;
	}
}
