/*
 * Holds a fixed copy of an HTTP request built from a template Request. The URL, method, client
 * address, headers, cookies, parts and protocol are copied from the template and paired with a new
 * Body. The static factories differ only in which slot of Body.fromOneOf receives the body: raw
 * bytes, text or base64. All fields are final, so withTransformBody and withHeader return new
 * instances that share every other field with this one. Scheme, host, port and query-parameter
 * lookups throw UnsupportedOperationException, form lookups report nothing, and getOriginalRequest
 * is always empty.
 */
package com.valtevex.sdk.http;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.github.tomakehurst.wiremock.common.Encoding;
import com.github.tomakehurst.wiremock.http.Body;
import com.github.tomakehurst.wiremock.http.ContentTypeHeader;
import com.github.tomakehurst.wiremock.http.Cookie;
import com.github.tomakehurst.wiremock.http.FormParameter;
import com.github.tomakehurst.wiremock.http.HttpHeader;
import com.github.tomakehurst.wiremock.http.HttpHeaders;
import com.github.tomakehurst.wiremock.http.QueryParameter;
import com.github.tomakehurst.wiremock.http.Request;
import com.github.tomakehurst.wiremock.http.RequestMethod;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;

import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * This is a Traffic Parrot SDK TransformedRequest.
 * <p>
 * A {@link Request} copied from a template whose body and headers can be replaced.
 *
 * @see Request
 */
public class TransformedRequest implements Request {

    /**
     * Callback for withTransformBody: it receives the current body decoded as a string and returns
     * the replacement text.
     */
    public interface BodyTransformer {
        String transform(String body);
    }

    /**
     * Used between fields in toString; it is the same separator the formatter ends its lines with,
     * so the header and cookie blocks line up with the other fields.
     */
    private static final String NL = System.lineSeparator();

    private final String url;
    private final String absoluteUrl;
    private final RequestMethod method;
    private final String clientIp;
    private final HttpHeaders httpHeaders;
    private final ImmutableMap<String, Cookie> cookies;
    private final boolean browserProxyRequest;
    private final Body body;
    /**
     * Kept as the template or caller supplied it; isMultipart and getPart both treat null as
     * having no parts.
     */
    private final Collection<Part> parts;
    private final String protocol;

    /**
     * Builds from a string body without a template, so the protocol is fixed to HTTP/1.1.
     */
    @Deprecated
    public TransformedRequest(String url, String absoluteUrl, RequestMethod method, String clientIp, HttpHeaders httpHeaders, ImmutableMap<String, Cookie> cookies, boolean browserProxyRequest, String stringBody, Collection<Part> parts) {
        this(url, absoluteUrl, method, clientIp, httpHeaders, cookies, browserProxyRequest, stringBody, parts, "HTTP/1.1");
    }

    private TransformedRequest(String url, String absoluteUrl, RequestMethod method, String clientIp, HttpHeaders httpHeaders, ImmutableMap<String, Cookie> cookies, boolean browserProxyRequest, String stringBody, Collection<Part> parts, String protocol) {
        // Wraps the text in the string slot of Body.fromOneOf. withTransformBody goes through this
        // path, so a transformed body is always stored as text.
        this(url, absoluteUrl, method, clientIp, httpHeaders, cookies, browserProxyRequest, Body.fromOneOf(null,stringBody,null,null), parts, protocol);
    }

    /**
     * Stores every reference as passed, with no copying or null checks, so any copying has to
     * happen in the callers.
     */
    private TransformedRequest(String url, String absoluteUrl, RequestMethod method, String clientIp, HttpHeaders httpHeaders, ImmutableMap<String, Cookie> cookies, boolean browserProxyRequest, Body body, Collection<Part> parts, String protocol) {
        this.url = url;
        this.absoluteUrl = absoluteUrl;
        this.method = method;
        this.clientIp = clientIp;
        this.httpHeaders = httpHeaders;
        this.cookies = cookies;
        this.browserProxyRequest = browserProxyRequest;
        this.body = body;
        this.parts = parts;
        this.protocol = protocol;
    }

    /**
     * Rebuilds the body from the template's string form, so a binary body is carried over as
     * decoded text and not as its raw bytes; fromBytes keeps the bytes exact.
     */
    public static TransformedRequest like(Request request) {
        return fromTemplate(request, Body.fromOneOf(null, request.getBodyAsString(), null, null));
    }

    public static TransformedRequest fromBytes(Request template, byte[] bytes) {
        return fromTemplate(template, Body.fromOneOf(bytes, null, null, null));
    }

    public static TransformedRequest fromJson(Request template, String jsonString) {
        return fromTemplate(template, Body.fromOneOf(null, jsonString, null, null));
    }

    public static TransformedRequest fromBase64(Request template, String base64Body) {
        return fromTemplate(template, Body.fromOneOf(null, null, null, base64Body));
    }

    /**
     * Headers and cookies are copied into new containers, so later changes to the template's maps
     * do not show here. Parts are passed on exactly as the template returns them.
     */
    private static TransformedRequest fromTemplate(Request template, Body body) {
        return new TransformedRequest(template.getUrl(), template.getAbsoluteUrl(), template.getMethod(),
                template.getClientIp(), HttpHeaders.copyOf(template.getHeaders()), ImmutableMap.copyOf(template.getCookies()),
                template.isBrowserProxyRequest(), body, template.getParts(), template.getProtocol());
    }

    /**
     * Returns the {@link Charset} for HTTP request headers or UTF8.
     *
     * @param headers {@link HttpHeaders} headers
     */
    public static Charset contentEncoding(HttpHeaders headers) {
        // With no headers object the charset falls back to UTF-8; otherwise the content-type
        // header decides it, and a missing content type also falls back to UTF-8.
        if (headers == null) {
            return Charsets.UTF_8;
        }

        return contentEncoding(headers.getContentTypeHeader());
    }

    public static Charset contentEncoding(ContentTypeHeader contentTypeHeader) {
        if (contentTypeHeader != null) {
            return contentTypeHeader.charset();
        }
        return Charsets.UTF_8;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getAbsoluteUrl() {
        return absoluteUrl;
    }

    @Override
    public RequestMethod getMethod() {
        return method;
    }

    @Override
    public String getScheme() {
        throw new UnsupportedOperationException("NYI");
    }

    @Override
    public String getHost() {
        throw new UnsupportedOperationException("NYI");
    }

    @Override
    public int getPort() {
        throw new UnsupportedOperationException("NYI");
    }

    @Override
    public String getClientIp() {
        return clientIp;
    }

    @JsonIgnore
    @Override
    public String getHeader(String key) {
        // header reports a missing key through isPresent rather than null. A missing header
        // therefore gives null here, and a present one gives only its first value, e.g. an Accept
        // header with two values returns the first.
        HttpHeader header = header(key);
        if (header.isPresent()) {
            return header.firstValue();
        }
        return null;
    }

    @Override
    public HttpHeader header(String key) {
        return httpHeaders.getHeader(key);
    }

    @Override
    public ContentTypeHeader contentTypeHeader() {
        // Guards against a null headers object, which the constructors accept, and answers null in
        // that case.
        if (httpHeaders != null) {
            return httpHeaders.getContentTypeHeader();
        }
        return null;
    }

    @Override
    public HttpHeaders getHeaders() {
        return httpHeaders;
    }

    @Override
    public boolean containsHeader(String key) {
        return header(key).isPresent();
    }

    @Override
    public Set<String> getAllHeaderKeys() {
        return httpHeaders.keys();
    }

    public HttpHeaders getHttpHeaders() {
        return httpHeaders;
    }

    @Override
    public ImmutableMap<String, Cookie> getCookies() {
        return cookies;
    }

    @Override
    public QueryParameter queryParameter(String key) {
        throw new UnsupportedOperationException("NYI");
    }

    @Override
    public FormParameter formParameter(String key) {
        // No form parsing is done, so every form-parameter lookup yields null and formParameters
        // is an empty map.
        return null;
    }

    @Override
    public Map<String, FormParameter> formParameters() {
        return Collections.emptyMap();
    }

    @Override
    public boolean isBrowserProxyRequest() {
        return browserProxyRequest;
    }

    @JsonIgnore
    @Override
    public Optional<Request> getOriginalRequest() {
        // No original request is reported, so consumers treat this instance as the request itself.
        return Optional.empty();
    }

    /**
     * Note: The value is taken from the template request; the deprecated constructor uses HTTP/1.1.
     *
     * @return protocol
     */
    @Override
    public String getProtocol() {
        return protocol;
    }

    public byte[] getBody() {
        return body.asBytes();
    }

    @Override
    public String getBodyAsString() {
        return body.asString();
    }

    @JsonProperty("bodyAsBase64")
    public String getBodyAsBase64() {
        // Serialised under the name bodyAsBase64. It encodes the raw body bytes, so it works for
        // text and binary bodies alike.
        return Encoding.encodeBase64(body.asBytes());
    }

    @JsonIgnore
    @Override
    public boolean isMultipart() {
        // Null parts and an empty collection both count as not multipart.
        return parts != null && parts.size() > 0;
    }

    @Override
    public Collection<Part> getParts() {
        return parts;
    }

    @JsonIgnore
    @Override
    public Part getPart(String name) {
        // A null name or null parts gives null; otherwise the first part whose name matches, or null
        // if none does.
        if (parts != null && name != null) {
            // When several parts share a name, only the first one in the collection's iteration
            // order is returned.
            return parts.stream()
                    .filter(input -> name.equals(input.getName()))
                    .findFirst()
                    .orElse(null);
        }
        return null;
    }

    public TransformedRequest withTransformBody(BodyTransformer bodyTransformer) {
        // The body is decoded to a string before the callback sees it, and the result is stored
        // through the string constructor, so binary content does not survive this step.
        final String transformedBody = bodyTransformer.transform(body.asString());

        return new TransformedRequest(url,
                absoluteUrl,
                method,
                clientIp,
                httpHeaders,
                cookies,
                browserProxyRequest,
                transformedBody,
                parts,
                protocol);
    }

    public TransformedRequest withHeader(HttpHeader header) {
        // plus returns a new HttpHeaders holding the extra header, leaving this instance's headers
        // untouched; the body is kept as it is, so binary bytes stay intact.
        return new TransformedRequest(url,
                absoluteUrl,
                method,
                clientIp,
                httpHeaders.plus(header),
                cookies,
                browserProxyRequest,
                body,
                parts,
                protocol);
    }

    @Override
    public String toString() {
        // Each formatter block already ends with its own line separator, so no NL is appended
        // after the headers or the cookies.
        return "TransformedRequest{" + NL +
                "url='" + url + "'" + NL +
                "absoluteUrl='" + absoluteUrl + "'" + NL +
                "method=" + method + NL +
                "clientIp='" + clientIp + "'" + NL +
                "httpHeaders=" + NL +
                TransformedRequestFormatter.asString(httpHeaders) +
                "cookies=" + NL +
                TransformedRequestFormatter.asString(cookies) +
                "browserProxyRequest=" + browserProxyRequest + NL +
                "body='" + body.asString() + "'" + NL +
                "parts=" + parts +
                '}';
    }
}
