/*
 * HTTP verbs that ApacheRequestFactory can build a request for, with one factory per constant.
 */
package com.vmware.rest.client.http;

public enum HttpMethod {
    GET, PUT, POST, PATCH, DELETE, HEAD, OPTIONS, TRACE
}
