/*
 * Base for factories of JSON REST clients; jsonConverter gives a new JsonConverter, with its own
 * Jackson ObjectMapper, on every call.
 */
package com.vmware.rest.client.json;

import com.vmware.rest.client.AbstractRestFactory;
import com.vmware.rest.client.RestSettings;

public abstract class AbstractJsonRestFactory<R extends RestClient, S extends RestSettings> extends AbstractRestFactory<R, S> {

    protected JsonConverter jsonConverter() {
        return new JsonConverter();
    }
}
