package com.tortebex.calderio.model;

/*
 * FORMAT_TYPE
 */
public enum FormatType {
	/*utf8 mode*/
	UTF8,
	/*cp1256 mode*/
	CP1256,
	/*UNICODE mode*/
	UNICODE
}
