/*
 * Pairs each character set with its IBM MQ CCSID number, exposed as ccsid.
 */
package com.valtevex.sdk.ibmmq;

public enum IbmMqCharacterSet {

    UTF_8(1208),
    UNICODE(1200),
    ASCII_850(850),
    ISO_8859_1(819),
    EBCDIC_US(37);

    public final int ccsid;

    IbmMqCharacterSet(int ccsid) {
        this.ccsid = ccsid;
    }
}
