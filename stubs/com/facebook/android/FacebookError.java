// Stand-in for FacebookError of Facebook's old Android SDK: an error answered by the Graph API or
// by sign-in. Not a subclass of Exception, since callers catch it beside Exception.
package com.facebook.android;

public class FacebookError extends Throwable
{
	private static final long serialVersionUID = 1L;

	public FacebookError(String message)
	{
		super(message);
	}
}
