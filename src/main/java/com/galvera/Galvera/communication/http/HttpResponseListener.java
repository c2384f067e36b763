/*
 * Marker asking RequestTask for the raw HttpResponse, whatever its status code.
 */
package com.galvera.Galvera.communication.http;

public interface HttpResponseListener extends ApiResponseHandler {
}
