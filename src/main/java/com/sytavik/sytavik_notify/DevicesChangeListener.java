package com.sytavik.sytavik_notify;

/**
 * 
 * Allgemeine Geräte-Schnittstelle - für Callbacks.
 *    
 */

public interface DevicesChangeListener {

	/**
	 * Receives an error description as plain text.
	 */
	void onError(String errorStr);

}
