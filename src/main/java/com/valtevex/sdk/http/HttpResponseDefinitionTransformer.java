package com.valtevex.sdk.http;

import com.github.tomakehurst.wiremock.common.FileSource;
import com.github.tomakehurst.wiremock.extension.Parameters;
import com.github.tomakehurst.wiremock.extension.ResponseDefinitionTransformerV2;
import com.github.tomakehurst.wiremock.http.Request;
import com.github.tomakehurst.wiremock.http.ResponseDefinition;
import com.github.tomakehurst.wiremock.stubbing.ServeEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Valtevex specific response definition transformer.
 * <p>
 * implement a sub class and provide your own transformation implementation
 */
public abstract class HttpResponseDefinitionTransformer implements ResponseDefinitionTransformerV2 {
    /**
     * The logger is named after this base class, not the subclass, so every subclass logs under
     * one category.
     */
    protected final Logger logger = LoggerFactory.getLogger(HttpResponseDefinitionTransformer.class);

    protected HttpResponseDefinitionTransformer() {
    }

    @Override
    public ResponseDefinition transform(ServeEvent serveEvent) {
        try {
            // Stubs without transformer parameters get Parameters.empty(), so doTransform never
            // receives null parameters.
            Parameters parameters = serveEvent.getResponseDefinition() != null &&
                    serveEvent.getResponseDefinition().getTransformerParameters() != null ?
                    serveEvent.getResponseDefinition().getTransformerParameters() :
                    Parameters.empty();
            return doTransform(serveEvent, parameters);
        } catch (Exception e) {
            final String errorMessage = String.format(
                    "%s had a problem while transforming: %s. See logs for more details.",
                    this.getClass().getCanonicalName(), e.getMessage());
            logger.error(errorMessage, e);
            return new ResponseDefinition(500, errorMessage);
        }
    }

    /**
     * Override either this method, or {@link #doTransform(Request, ResponseDefinition, FileSource, Parameters)}. This
     * implementation delegates to the deprecated method so in this case one *must* override the deprecated method.
     *
     * @param serveEvent {@link ServeEvent}
     * @param parameters {@link Parameters}
     * @return {@link ResponseDefinition}
     * @throws Exception
     */
    public ResponseDefinition doTransform(ServeEvent serveEvent, Parameters parameters) throws Exception {
        // The FileSource argument is always null here, so an override of the deprecated method
        // must not rely on files.
        return doTransform(serveEvent.getRequest(), serveEvent.getResponseDefinition(), null, parameters);
    }

    /**
     * Deprecated, will throw a UnsupportedOperationException should this method be called without being overridden.
     *
     * @param request            {@link Request}
     * @param responseDefinition {@link ResponseDefinition}
     * @param files              {@link FileSource}
     * @param parameters         {@link Parameters}
     * @return {@link ResponseDefinition}
     * @throws Exception
     */
    @Deprecated
    public ResponseDefinition doTransform(Request request,
                                          ResponseDefinition responseDefinition,
                                          FileSource files,
                                          Parameters parameters) throws Exception {
        // Reached only when a subclass overrides neither method; transform turns this into a 500
        // response.
        throw new UnsupportedOperationException(this.getClass().getName() + " must override either doTransform(ServeEvent, Parameters) or doTransform(Request, ResponseDefinition, FileSource, Parameters)");
    }
}
