/*
 * Each mode stores a byte code at construction that getPedKeyboardModeValue returns: DEFAULT is
 * 0x00 and CUSTOM is 0x01.
 */
package com.tortebex.calderio.model;

/*
 * PED_KEY_BOARD_MODE
 */
public enum PedKeyboardMode {
	/*DEFAULT mode*/
	DEFAULT((byte) 0x00),
	/*CUSTOM mode*/
	CUSTOM((byte) 0x01);
	
    private byte pedKeyboardModeValue;
	
	private PedKeyboardMode(byte pedKeyboardModeValue) {
		this.pedKeyboardModeValue = pedKeyboardModeValue;
	}

	public byte getPedKeyboardModeValue() {
		return pedKeyboardModeValue;
	}
}
