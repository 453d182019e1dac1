/*
 * Holds a mutable pair of a key and a byte array value; either constructor can be used, and the
 * setters can replace both fields later. The array reference is stored and returned as given, so
 * later changes made by the caller show through here.
 */
package com.tortebex.calderio.model;

public class StringDataObject {
    private KeyStrType  key;
    private byte[] value;

    public StringDataObject(KeyStrType key, byte[] value) {
        this.key = key;
        this.value = value;
    }


    /**
     * There are twenty-six keys, STRA to STRZ; this class attaches no code or meaning to them.
     */
    public enum KeyStrType {
        STRA,
        STRB,
        STRC,
        STRD,
        STRE,
        STRF,
        STRG,
        STRH,
        STRI,
        STRJ,
        STRK,
        STRL,
        STRM,
        STRN,
        STRO,
        STRP,
        STRQ,
        STRR,
        STRS,
        STRT,
        STRU,
        STRV,
        STRW,
        STRX,
        STRY,
        STRZ
    }


    public StringDataObject() {

    }

    public KeyStrType getKey() {
        return key;
    }

    public void setKey(KeyStrType key) {
        this.key = key;
    }

    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }


}
