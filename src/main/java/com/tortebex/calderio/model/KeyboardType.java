/*
 * Each constant stores its byte code in the constructor, and getKeyboardValue returns it. The
 * codes differ from the ordinals, so callers that need the code must use the getter.
 */
package com.tortebex.calderio.model;

/*
    KEYBOARD_TYPE{
     PERSIAN_KEYBOARD(6),
     ENGLISH_KEYBOARD(7);      
          ||
          || 
          ||
          \/
   {6:keyboardtype is Persian ;7:keyboardtype is English}
 */
public enum KeyboardType {
	PERSIAN_KEYBOARD((byte) 0x06),
	
	ENGLISH_KEYBOARD((byte) 0x07);
	
	private byte keyboardValue;
	
	private KeyboardType(byte keyboardValue) {
		this.keyboardValue = keyboardValue;
	}

	public byte getKeyboardValue() {
		return keyboardValue;
	}
	
}
