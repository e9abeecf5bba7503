/*
 * Holds the device's state in static fields shared across the process and answers capability
 * questions from them. Each predicate named with Mode tests the current mode through its matching
 * StateOf table. The model predicates read penModelCode, which starts at 0, so a fresh process
 * reports a short-packet model that is not a station.
 */
package com.jalvelin.ebeam.pen.sdk;

import android.os.Build;

/*
 * this class has just reference and statics functions
 */
class DeviceCapabilities {
	public static boolean sendingEnabled = false;
	public static boolean receivingEnabled = false;
	public static boolean pairingEnabled = false;
	public static int lastState = 0;
	/**
	 * Starts at 5, so the sending, receiving, connected, active and streaming checks all return
	 * true before any update.
	 */
	public static int mode = 5;
	/**
	 * 1 disconnected, 2 link lost, 4 connecting, 5 connected and streaming.
	 */
	public static int connectionState = 0;
	/**
	 * The model code the device reports in its info packet.
	 */
	public static int penModelCode = 0;
	public static boolean hoveringEnabled = false;
	public static boolean adjustPenIndex = false;
	public static boolean checkPenIndex = false;

	/**
	 * BLE needs API level 18 (Jelly Bean MR2) or later.
	 */
	public static boolean isBleSupported() {return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;}
	/**
	 * Model 5 is the station: it keeps hwPosition and the top sensor points, and sends pen data in
	 * the maker-status format.
	 */
	public static boolean isStationModel() {return penModelCode == 5;}
	public static boolean hasPenTip() {return isStationModel();}
	public static boolean usesMakerStatusFormat() {return isStationModel();}
	/**
	 * Hovering (status 15) exists only in the maker-status format.
	 */
	public static boolean isHoveringAvailable() {return usesMakerStatusFormat();}
	/**
	 * This and isShortPacketModel split the codes at 3, so exactly one of them is true for any
	 * code.
	 */
	public static boolean supportsDiAction() {return penModelCode >= 3;}
	public static boolean isShortPacketModel() {return penModelCode < 3;}
	public static boolean isDatagramForwardingEnabled() {return isStationModel();}
	
	public static boolean isSendingMode() {return isSendingStateOf(mode);}
	/**
	 * True only for 5 and 6; every other value, including values outside 0 to 6, is false.
	 */
	public static boolean isSendingStateOf(int st) {
		boolean ret=false;
		switch(st) {
			case 0: {
				ret = false;
				break;
			}
			case 1: {
				ret = false;
				break;
			}
			case 2: {
				ret = false;
				break;
			}
			case 3: {
				ret = false;
				break;
			}
			case 4: {
				ret = false;
				break;
			}
			case 5: {
				ret = true;
				break;
			}
			case 6: {
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	public static boolean isReceivingMode() {return isReceivingStateOf(mode);}
	/**
	 * True only for 4 and 5.
	 */
	public static boolean isReceivingStateOf(int st) {
		boolean ret=false;
		switch(st) {
			case 0: {
				ret = false;
				break;
			}
			case 1: {
				ret = false;
				break;
			}
			case 2: {
				ret = false;
				break;
			}
			case 3: {
				ret = false;
				break;
			}
			case 4: {
				ret = true;
				break;
			}
			case 5: {
				ret = true;
				break;
			}
			case 6: {
				ret = false;
				break;
			}
		}
		return ret;
	}
	public static boolean isPairingMode(){return isPairingStateOf(mode);}
	/**
	 * True only for 2, 3 and 6.
	 */
	public static boolean isPairingStateOf(int st) {

		boolean ret=false;
		switch(st) {
			case 0: {
				ret = false;
				break;
			}
			case 1: {
				ret = false;
				break;
			}
			case 2: {
				ret = true;
				break;
			}
			case 3: {
				ret = true;
				break;
			}
			case 4: {
				ret = false;
				break;
			}
			case 5: {
				ret = false;
				break;
			}
			case 6: {
				ret = true;
				break;
			}
		}
		return ret;
	}
	public static boolean isConnectedMode() {
		return isConnectedStateOf(mode);
	}
	/**
	 * Only 0, 1 and 2 are false; every other value counts as connected, negative values and values
	 * above 6 included.
	 */
	public static boolean isConnectedStateOf(int st) {
		boolean ret = false;
		
		switch (st) {
		case 0:
			ret = false;
			break;
		case 1:
			ret = false;
			break;
		case 2:
			ret = false;
			break;
		default:
			ret = true;
			break;
		}
		return ret;
	
	}
	
	
	
	public static boolean isActiveMode() {
		return isActiveStateOf(mode);
	}
	
	/**
	 * 1 and 2 are listed as false, and unlisted values such as 0 also fall through to false, so
	 * only 3 to 6 are active.
	 */
	public static boolean isActiveStateOf(int st) {
		
		boolean ret = false;
		
		switch (st) {
		case 1:
			ret = false;
			break;
		case 2:
			ret = false;
			break;
		case 3:
			ret = true;
			break;
		case 4:
			ret = true;
			break;
		case 5:
			ret = true;
			break;
		case 6:
			ret = true;
			break;
		}
		return ret;
	
	}
	
	public static boolean isStreamingMode() {
		return isStreamingStateOf(mode);
	}
	
	/**
	 * Only 3 to 6 return true, which matches what isActiveStateOf returns for every value.
	 */
	public static boolean isStreamingStateOf(int st) {
		
		boolean ret = false;
		
		switch (st) {
		case 3:
			ret = true;
			break;
		case 4:
			ret = true;
			break;
		case 5:
			ret = true;
			break;
		case 6:
			ret = true;
			break;
		}
		return ret;
	
	}
	
	
	
}
