package com.valtevex.sdk.ibmmq;

/**
 * Each value is the eight-character, space-padded format name that is assigned to
 * MQMessage.format.
 */
public enum IbmMqMessageFormat {
    /**
     * <p>IBM MQ Object: MQHRF (version 1) structured message.</p>
     */
    MQFMT_RF_HEADER_1("MQHRF   "),

    /**
     * <p>IBM MQ Object: MQHRF2 (version 2) structured message.</p>
     */
    MQFMT_RF_HEADER_2("MQHRF2  "),

    /**
     * <p>IBM MQ Object: MQSTR unstructred message</p>
     */
    MQFMT_STRING("MQSTR   "),

    /**
     * <p>IBM MQ Object: None.</p>
     */
    MQFMT_NONE("        ");

    public final String value;

    IbmMqMessageFormat(String value) {
        this.value = value;
    }
}
