package com.galvera.Galvera.config;

/**
 * The game's OAuth client, set at start: a null clientId sends no client_id on requests.
 */
public final class OAuthClient
{
	/**
	 * Plain static fields with no locking; readers see whatever was last set.
	 */
	public static String clientId;
	public static String clientSecret;
	public static String redirectUri;
}
