package com.valtevex.sdk.jms;

/**
 * @deprecated Use {@link com.valtevex.sdk.messaging.JmsNamespaceBridge}.
 */
@Deprecated
public class JmsNamespaceBridge extends com.valtevex.sdk.messaging.JmsNamespaceBridge {
}
