// Stand-in for Huawei Mobile Services' ApiException: no registry here serves the HMS libraries.
package com.huawei.hms.common;

public class ApiException extends Exception {
    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
    }
}
