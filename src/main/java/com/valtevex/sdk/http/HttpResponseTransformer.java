package com.valtevex.sdk.http;

import com.github.tomakehurst.wiremock.common.FileSource;
import com.github.tomakehurst.wiremock.extension.Parameters;
import com.github.tomakehurst.wiremock.extension.ResponseTransformer;
import com.github.tomakehurst.wiremock.http.Request;
import com.github.tomakehurst.wiremock.http.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a Traffic Parrot SDK HttpResponseTransformer.
 * <p>
 * Subclasses implement {@link #doTransform(Request, Response, FileSource, Parameters)}. Any exception thrown there is
 * logged and turned into a 500 response carrying the error message.
 */
public abstract class HttpResponseTransformer extends ResponseTransformer {

    protected final Logger logger = LoggerFactory.getLogger(HttpResponseTransformer.class);

    protected HttpResponseTransformer() {
    }

    protected abstract Response doTransform(Request request, Response response, FileSource files, Parameters parameters) throws Exception;

    /**
     * Final so the exception-to-500 handling always applies; subclasses put their logic in
     * doTransform.
     */
    @Override
    public final Response transform(Request request, Response response, FileSource files, Parameters parameters) {
        try {
            return doTransform(request, response, files, parameters);
        } catch (Exception e) {
            final String errorMessage = String.format(
                    "%s had a problem while transforming: %s. See logs for more details.",
                    this.getClass().getCanonicalName(), e.getMessage());
            logger.error(errorMessage, e);
            // The error response carries only status and body; nothing from the incoming response
            // is kept.
            return Response.response()
                    .body(errorMessage)
                    .status(500)
                    .build();
        }
    }

    public String getName() {
        // simple class name with a lower-case first character
        final String name = this.getClass().getSimpleName();
        // For example, "MyTransformer" becomes "myTransformer". This needs a non-empty simple
        // name: an anonymous subclass has none, and substring(0, 1) throws.
        return name.substring(0, 1).toLowerCase() + name.substring(1);
    }

    @Override
    public boolean applyGlobally() {
        // Applies only to stubs that name this transformer, not to every response.
        return false;
    }
}
