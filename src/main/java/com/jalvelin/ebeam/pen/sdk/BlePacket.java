/*
 * Copies the given bytes into data; null or empty input leaves data null.
 */
package com.jalvelin.ebeam.pen.sdk;

class BlePacket{

	public byte[] data = null;
	
	BlePacket(byte[] input){
		
		if(input!=null){
			if(input.length>0){
				this.data = new byte[input.length];
				System.arraycopy(input, 0, this.data,0, this.data.length);
			}
		}
		
	}
	
}
