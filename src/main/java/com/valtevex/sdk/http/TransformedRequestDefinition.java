/*
 * Wraps a ResponseDefinition so that the request treated as the original is pinned to a
 * transformed one. The constructor copies every field of the given definition, then records the
 * transformed request and registers it through the superclass setter. After that, any call to
 * setOriginalRequest logs both requests and stores the transformed one again. copy carries the
 * same pinned request into the new instance.
 */
package com.valtevex.sdk.http;

import com.fasterxml.jackson.databind.node.TextNode;
import com.github.tomakehurst.wiremock.http.Request;
import com.github.tomakehurst.wiremock.http.ResponseDefinition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransformedRequestDefinition extends ResponseDefinition {

    private static final Logger LOGGER = LoggerFactory.getLogger(TransformedRequestDefinition.class);

    protected final Request transformedRequest;

    /**
     * Always keeps the transformed request, disregarding the given one.
     *
     * @param originalRequest
     */
    @Override
    public void setOriginalRequest(Request originalRequest) {
        // Logs both requests in full at info level, so their headers, cookies and bodies appear in
        // the log.
        LOGGER.info("Overriding original request. Using transformed request:" + System.lineSeparator()  + transformedRequest + System.lineSeparator() + System.lineSeparator() + "and disregarding: " + System.lineSeparator()  + System.lineSeparator() + originalRequest);
        super.setOriginalRequest(transformedRequest);
    }

    public TransformedRequestDefinition(ResponseDefinition original, Request transformedRequest) {
        // The string body is rewrapped as a TextNode so that it can pass through the superclass
        // constructor that takes a JSON body.
        super(
                original.getStatus(),
                original.getStatusMessage(),
                original.getByteBody(),
                new TextNode(original.getBody()),
                original.getBase64Body(),
                original.getBodyFileName(),
                original.getHeaders(),
                original.getAdditionalProxyRequestHeaders(),
                original.getRemoveProxyRequestHeaders(),
                original.getFixedDelayMilliseconds(),
                original.getDelayDistribution(),
                original.getChunkedDribbleDelay(),
                original.getProxyBaseUrl(),
                original.getProxyUrlPrefixToRemove(),
                original.getFault(),
                original.getTransformers(),
                original.getTransformerParameters(),
                original.wasConfigured());

        // The field has to be set before it is registered. The superclass setter is called
        // directly, so the overriding method and its log line are skipped during construction.
        this.transformedRequest = transformedRequest;
        super.setOriginalRequest(transformedRequest);
    }

    /**
     * Copies this definition, keeping the transformed request.
     * @return  {@link ResponseDefinition}
     */
    public ResponseDefinition copy() {
        // Passing this instance as the original copies its current field values along with the
        // pinned request.
        return new TransformedRequestDefinition(this, transformedRequest);
    }

    @Override
    public String toString() {
        return "TransformedRequestDefinition{" +
                "transformedRequest=" + transformedRequest +
                '}';
    }
}
