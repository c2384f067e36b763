package com.galvera.Galvera.view;

/**
 * What the Galvera screen opens on: the site's start page, the login page, or the page that
 * connects a service to the account.
 */
public enum ViewAction
{
	/**
	 * createIntent writes the name and the screen reads it back with valueOf, so names must match
	 * on both sides.
	 */
	HOME,
	AUTH,
	ADD_CONNECTION
}
