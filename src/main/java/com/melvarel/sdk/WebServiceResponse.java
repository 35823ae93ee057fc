/*
 * Result of one web service call: its status, body, exception and call name.
 */
package com.melvarel.sdk;

class WebServiceResponse {

    public Exception exception;
    public int statusCode;
    public String body;
    public String callName;
}
