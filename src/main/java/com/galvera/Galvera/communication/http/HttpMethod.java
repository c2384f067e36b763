/*
 * HTTP verbs that ApiClient.createRequest maps onto Apache request classes.
 */
package com.galvera.Galvera.communication.http;

public enum HttpMethod
{
	GET,
	POST,
	PUT,
	DELETE
}
