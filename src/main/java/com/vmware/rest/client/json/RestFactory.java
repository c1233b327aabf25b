/*
 * Builds a plain JSON RestClient from the settings' base URI, the given HTTP client and cookie
 * store, and a new JsonConverter. It uses the short constructor, so the remaining behaviour comes
 * from the client's defaults.
 */
package com.vmware.rest.client.json;

import com.vmware.rest.client.RestSettings;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.CloseableHttpClient;

public class RestFactory extends AbstractJsonRestFactory<RestClient, RestSettings> {

    @Override
    protected RestClient mkClient(RestSettings settings, CloseableHttpClient httpClient, CookieStore cookieStore) {
        return new RestClient(settings.baseURI, httpClient, cookieStore, jsonConverter());
    }
}
