/*
 * Each constant keeps a byte code that getType returns; here the codes equal the ordinals.
 */
package com.tortebex.calderio.model;

/**
 * LANGUAGE
 * 0:English
 * 1:Persian
 */
public enum LanguageType{
	ENGLISH((byte)0x00),
	PERSIAN((byte)0x01);
	
	private  byte languageTypeValue;
	private  LanguageType(byte type){
		this.languageTypeValue = type;
	}
	public byte getType(){
		return languageTypeValue;
	}
}
