/*
 * Marker asking RequestTask for the response entity's content InputStream.
 */
package com.galvera.Galvera.communication.http;

public interface RequestCallback extends ApiResponseHandler {
}
