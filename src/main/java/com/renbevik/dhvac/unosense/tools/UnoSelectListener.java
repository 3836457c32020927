/*
 * Callbacks a host implements to receive a picked device string.
 */
package com.renbevik.dhvac.unosense.tools;

public interface UnoSelectListener {
	public void onUnoSelected(String unoName);
	public void onUnoFound(String unoDevice);
}
