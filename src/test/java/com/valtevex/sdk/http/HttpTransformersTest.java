/*
 * Checks the SDK's HTTP transformer base classes against real WireMock servers. The "server"
 * instance has every test transformer registered as an extension. The "upstream" instance answers
 * "upstream" to any path, so tests can check which proxied requests actually arrived. Each test
 * adds stubs on its own paths to the shared server, so tests can run in any order. The tests cover
 * derived names, the older overload, how failures and missing overrides become 500 responses, and
 * how TransformedRequest changes what is sent upstream.
 */
package com.valtevex.sdk.http;

import com.github.tomakehurst.wiremock.WireMockServer;
import com.github.tomakehurst.wiremock.client.ResponseDefinitionBuilder;
import com.github.tomakehurst.wiremock.common.FileSource;
import com.github.tomakehurst.wiremock.extension.Parameters;
import com.github.tomakehurst.wiremock.http.HttpHeader;
import com.github.tomakehurst.wiremock.http.Request;
import com.github.tomakehurst.wiremock.http.Response;
import com.github.tomakehurst.wiremock.http.ResponseDefinition;
import com.github.tomakehurst.wiremock.stubbing.ServeEvent;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.github.tomakehurst.wiremock.client.WireMock.aResponse;
import static com.github.tomakehurst.wiremock.client.WireMock.any;
import static com.github.tomakehurst.wiremock.client.WireMock.binaryEqualTo;
import static com.github.tomakehurst.wiremock.client.WireMock.equalTo;
import static com.github.tomakehurst.wiremock.client.WireMock.get;
import static com.github.tomakehurst.wiremock.client.WireMock.postRequestedFor;
import static com.github.tomakehurst.wiremock.client.WireMock.urlEqualTo;
import static com.github.tomakehurst.wiremock.client.WireMock.urlPathMatching;
import static com.github.tomakehurst.wiremock.core.WireMockConfiguration.options;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HttpTransformersTest {

    /**
     * Applies only to the stubs that name it by its simple class name.
     */
    abstract static class NamedTransformer extends HttpResponseDefinitionTransformer {
        /**
         * Each subclass is named by its simple class name, so stubs refer to it as "Greeting",
         * "Failing" and so on.
         */
        @Override
        public String getName() {
            return getClass().getSimpleName();
        }

        /**
         * Not global: a transformer runs only on stubs that list it, which keeps the subclasses
         * from affecting each other's stubs.
         */
        @Override
        public boolean applyGlobally() {
            return false;
        }
    }

    static class Greeting extends NamedTransformer {
        @Override
        public ResponseDefinition doTransform(ServeEvent serveEvent, Parameters parameters) {
            // Replaces the whole definition; the stub's "greeting" parameter "hello" and the URL
            // "/greeting" produce "hello /greeting" with status 201.
            return ResponseDefinitionBuilder.responseDefinition().withStatus(201)
                    .withBody(parameters.getString("greeting") + " " + serveEvent.getRequest().getUrl()).build();
        }
    }

    static class LegacyGreeting extends NamedTransformer {
        @Override
        public ResponseDefinition doTransform(Request request, ResponseDefinition responseDefinition, FileSource files, Parameters parameters) {
            return ResponseDefinitionBuilder.like(responseDefinition).but().withBody("legacy " + request.getUrl()).build();
        }
    }

    static class Failing extends NamedTransformer {
        @Override
        public ResponseDefinition doTransform(ServeEvent serveEvent, Parameters parameters) {
            // The exception is turned into a 500 response whose body names the class and the
            // message.
            throw new IllegalStateException("boom");
        }
    }

    /**
     * Overrides no doTransform, so the base class answers with a 500 saying an override is
     * required.
     */
    static class Unimplemented extends NamedTransformer {
    }

    static class Upstream extends NamedTransformer {
        @Override
        public ResponseDefinition doTransform(ServeEvent serveEvent, Parameters parameters) {
            Request request = serveEvent.getRequest();
            // With a "base64" parameter the upstream body becomes the decoded bytes; otherwise the
            // original body is upper-cased, so "hello" becomes "HELLO".
            TransformedRequest transformed = parameters.containsKey("base64")
                    ? TransformedRequest.fromBase64(request, parameters.getString("base64"))
                    : TransformedRequest.like(request).withTransformBody(String::toUpperCase);
            // Wrapping the stub's definition in TransformedRequestDefinition makes the proxy send
            // the changed request, here with the extra X-Transformed header.
            return new TransformedRequestDefinition(serveEvent.getResponseDefinition(), transformed.withHeader(new HttpHeader("X-Transformed", "yes")));
        }
    }

    static class MyTransformer extends HttpResponseTransformer {
        @Override
        protected Response doTransform(Request request, Response response, FileSource files, Parameters parameters) {
            // A URL containing "fail" throws, and the base class turns this into a 500 response.
            if (request.getUrl().contains("fail")) {
                throw new IllegalArgumentException("cannot transform " + request.getUrl());
            }
            // Works on the finished Response rather than the definition, appending "!" so "stub"
            // becomes "stub!".
            return Response.Builder.like(response).but().body(response.getBodyAsString() + "!").build();
        }
    }

    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static WireMockServer upstream;
    private static WireMockServer server;

    @BeforeAll
    static void start() {
        // Both servers bind to localhost on free ports and are started once for the whole class.
        upstream = new WireMockServer(options().bindAddress("localhost").dynamicPort());
        upstream.start();
        // Answers every path with "upstream", so tests can see that proxying worked and then check
        // the requests it received.
        upstream.stubFor(any(urlPathMatching("/.*")).willReturn(aResponse().withBody("upstream")));
        // Every transformer must be registered here, before start, for stubs to be able to name
        // it.
        server = new WireMockServer(options().bindAddress("localhost").dynamicPort().extensions(
                new Greeting(), new LegacyGreeting(), new Failing(), new Unimplemented(), new Upstream(), new MyTransformer()));
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
        upstream.stop();
    }

    private static HttpResponse<String> send(String path, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(server.baseUrl() + path));
        // A null body sends a GET; any other body sends a POST with that text.
        return CLIENT.send(body == null ? request.build() : request.POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static void stub(String path, String transformer) {
        // Each stub sets the "greeting" parameter to "hello", whether or not its transformer reads
        // it.
        server.stubFor(get(path).willReturn(aResponse().withBody("stub").withTransformers(transformer)
                .withTransformerParameter("greeting", "hello")));
    }

    @Test
    void responseDefinitionTransformerServesTheSubclassDefinition() throws Exception {
        stub("/greeting", "Greeting");

        HttpResponse<String> response = send("/greeting", null);

        assertEquals(201, response.statusCode());
        assertEquals("hello /greeting", response.body());
    }

    @Test
    void responseDefinitionTransformerReachesTheDeprecatedOverloadAndTurnsFailuresInto500() throws Exception {
        stub("/legacy", "LegacyGreeting");
        stub("/failing", "Failing");
        stub("/unimplemented", "Unimplemented");

        // The older overload is reached through the normal serving path, giving "legacy " plus the
        // URL.
        assertEquals("legacy /legacy", send("/legacy", null).body());

        HttpResponse<String> failing = send("/failing", null);
        assertEquals(500, failing.statusCode());
        // The failure text has the form "<canonical class name> had a problem while transforming:
        // <message>. See logs for more details."
        assertEquals(Failing.class.getCanonicalName() + " had a problem while transforming: boom. See logs for more details.", failing.body());

        HttpResponse<String> unimplemented = send("/unimplemented", null);
        assertEquals(500, unimplemented.statusCode());
        assertTrue(unimplemented.body().contains("must override either doTransform"), unimplemented.body());
    }

    @Test
    void responseTransformerIsRegisteredUnderItsDerivedNameAndAppliedOnlyWhereNamed() throws Exception {
        // HttpResponseTransformer derives its name by lower-casing the first letter of the simple
        // class name, unlike NamedTransformer's plain simple name.
        assertEquals("myTransformer", new MyTransformer().getName());
        stub("/named", "myTransformer");
        stub("/fail", "myTransformer");
        server.stubFor(get("/plain").willReturn(aResponse().withBody("stub")));

        assertEquals("stub!", send("/named", null).body());
        // A stub that does not name the transformer is served unchanged, showing it is not applied
        // globally.
        assertEquals("stub", send("/plain", null).body());
        HttpResponse<String> failing = send("/fail", null);
        assertEquals(500, failing.statusCode());
        assertTrue(failing.body().contains("had a problem while transforming: cannot transform /fail"), failing.body());
    }

    @Test
    void transformedRequestIsWhatTheUpstreamServerReceives() throws Exception {
        server.stubFor(any(urlPathMatching("/proxied.*")).willReturn(aResponse().proxiedFrom(upstream.baseUrl()).withTransformers("Upstream")));
        // This stub also matches the first pattern, but WireMock prefers the most recently added
        // matching stub, so "/proxied-bytes" gets the base64 parameter.
        server.stubFor(any(urlEqualTo("/proxied-bytes")).willReturn(aResponse().proxiedFrom(upstream.baseUrl()).withTransformers("Upstream")
                .withTransformerParameter("base64", Base64.getEncoder().encodeToString(new byte[] {(byte) 0xff, 0, 'x'}))));

        // The client sees the upstream's reply; the transformation affects only what is sent
        // upstream.
        assertEquals("upstream", send("/proxied", "hello").body());
        // The body "original" is replaced upstream by the decoded parameter bytes.
        send("/proxied-bytes", "original");

        // The upstream saw the upper-cased body and the added header, which shows the proxy
        // forwarded the transformed request.
        upstream.verify(postRequestedFor(urlEqualTo("/proxied")).withRequestBody(equalTo("HELLO"))
                .withHeader("X-Transformed", equalTo("yes")));
        // The bytes are compared byte for byte, so a conversion through text would fail this
        // check.
        upstream.verify(postRequestedFor(urlEqualTo("/proxied-bytes")).withRequestBody(binaryEqualTo(new byte[] {(byte) 0xff, 0, 'x'})));

        // like() copies a recorded request so that headers can be added without changing the
        // original.
        TransformedRequest transformed = TransformedRequest.like(server.getAllServeEvents().get(0).getRequest())
                .withHeader(new HttpHeader("X-Valtevex", "upper"));
        assertTrue(transformed.containsHeader("X-Valtevex"));
        assertFalse(transformed.containsHeader("X-Absent"));
        // With an empty parts list, getPart returns null for an unknown name instead of throwing.
        assertNull(new TransformedRequest(null, null, null, null, null, null, false, "", List.of()).getPart("absent"));
    }
}
