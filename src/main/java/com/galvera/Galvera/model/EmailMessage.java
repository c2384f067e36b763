/*
 * Plain holder of an email's recipients, subject and body text.
 */
package com.galvera.Galvera.model;

public final class EmailMessage
{
	public String[] to;
	public String[] cc;
	public String[] bcc;
	public String subject;
	public String text;
}
