/*
 * Runs two demonstrations in turn. First a WireMock server on a free local port serves one stub
 * through UpperCaseTransformer, and the reply is printed. Then GreetingTransformer is called
 * directly on an ActiveMQ text message, and the resulting JmsResponse is printed. The HTTP server
 * is stopped before the JMS part starts, so the two demonstrations share no state.
 */
package com.valtevex.sdk.example;

import com.github.tomakehurst.wiremock.WireMockServer;
import com.github.tomakehurst.wiremock.client.ResponseDefinitionBuilder;
import com.github.tomakehurst.wiremock.extension.Parameters;
import com.github.tomakehurst.wiremock.http.ResponseDefinition;
import com.github.tomakehurst.wiremock.stubbing.ServeEvent;
import com.valtevex.sdk.http.HttpResponseDefinitionTransformer;
import com.valtevex.sdk.messaging.Destination;
import com.valtevex.sdk.messaging.DestinationType;
import com.valtevex.sdk.messaging.JmsResponse;
import com.valtevex.sdk.messaging.JmsResponseBuilder;
import com.valtevex.sdk.messaging.TextJmsResponseTransformer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.jms.TextMessage;

import org.apache.activemq.command.ActiveMQTextMessage;

import static com.github.tomakehurst.wiremock.client.WireMock.aResponse;
import static com.github.tomakehurst.wiremock.client.WireMock.get;
import static com.github.tomakehurst.wiremock.core.WireMockConfiguration.options;

/**
 * Plays the hosts' part: WireMock serves an HTTP transformer, and this program stands in for the
 * messaging host, which is not available here, by calling a JMS transformer with an ActiveMQ message.
 */
public class SdkExample {

    /**
     * Upper-cases the body of the stubs that name it.
     */
    public static class UpperCaseTransformer extends HttpResponseDefinitionTransformer {
        @Override
        public ResponseDefinition doTransform(ServeEvent serveEvent, Parameters parameters) {
            ResponseDefinition definition = serveEvent.getResponseDefinition();
            // like(...).but() keeps the stub's status and headers and replaces only the body;
            // "hello from wiremock" is served as "HELLO FROM WIREMOCK".
            return ResponseDefinitionBuilder.like(definition).but().withBody(definition.getBody().toUpperCase()).build();
        }

        @Override
        public String getName() {
            return "upper-case";
        }
    }

    /**
     * Greets the sender of a text message.
     */
    public static class GreetingTransformer extends TextJmsResponseTransformer {
        @Override
        protected JmsResponse doTransform(Destination requestDestination, TextMessage requestMessage, JmsResponse response, Parameters parameters) throws Exception {
            // like(response) carries over the mapping's destination and transformer name; the text
            // "Hello" with request text "world" becomes "Hello world".
            return new JmsResponseBuilder().like(response).withText(response.text + " " + requestMessage.getText()).build();
        }
    }

    public static void main(String[] args) throws Exception {
        // The extension must be registered when the server is built so that the stub below can
        // name it; dynamicPort means the URL is known only from baseUrl() after start().
        WireMockServer server = new WireMockServer(options().bindAddress("localhost").dynamicPort().extensions(new UpperCaseTransformer()));
        server.start();
        try {
            // The stub lists the transformer by name, so only requests that match this stub are
            // upper-cased.
            server.stubFor(get("/greeting").willReturn(aResponse().withBody("hello from wiremock").withTransformers("upper-case")));
            HttpResponse<String> response = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create(server.baseUrl() + "/greeting")).build(), HttpResponse.BodyHandlers.ofString());
            System.out.println("HTTP " + response.statusCode() + ": " + response.body());
        } finally {
            // Stopping in finally releases the port and server threads even when the request or
            // the print fails.
            server.stop();
        }

        ActiveMQTextMessage request = new ActiveMQTextMessage();
        request.setText("world");
        // The mapping names GreetingTransformer as its transformer and holds the template text
        // "Hello", sent to the "replies" queue.
        JmsResponse mapping = new JmsResponse(new Destination("replies", DestinationType.QUEUE), GreetingTransformer.class.getName(), "Hello");
        // The host's role is played by calling transform directly with the request's queue;
        // Parameters.empty() is enough because GreetingTransformer reads no parameters.
        JmsResponse transformed = new GreetingTransformer().transform(new Destination("requests", DestinationType.QUEUE), request, mapping, Parameters.empty());
        System.out.println("JMS " + transformed);
    }
}
