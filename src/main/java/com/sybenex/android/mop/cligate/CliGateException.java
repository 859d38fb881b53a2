/*
 * A checked exception for link failures that carries a message, a cause, or a server CliGateError.
 * login reads getError() to pick which error it reports to the listener.
 */
package com.sybenex.android.mop.cligate;

import com.sybenex.android.mop.cligate.packet.CliGateError;

/**
 * 
 * Cligate Exception
 * 
 */
public class CliGateException extends Exception
{
	private CliGateError mError;
	
	/**
	 * 
	 * Constructor
	 */
	public CliGateException() {
		super();
	}

	/**
	 * 
	 * @param msg
	 */
	public CliGateException(String msg)
	{
		super(msg);
	}
	
	public CliGateException(String msg, CliGateError error) {
		super(msg);
		// Only this constructor sets mError. The other constructors leave getError() returning
		// null.
		this.mError = error;
	}

	public CliGateException(String msg, Throwable e)
	{
		super(msg, e);
	}

	public CliGateException(Throwable e)
	{
		super(e);
	}

	/** The server's error when it refused the request, else null. */
	public CliGateError getError()
	{
		return mError;
	}

	@Override
	public String toString()
	{
		// Builds the message followed by ": ", or an empty string when there is no message.
		// Neither the cause nor mError is included.
		StringBuilder retBuilder = new StringBuilder();
		String msg = super.getMessage();

		if (msg != null)
		{
			retBuilder.append(msg).append(": ");
		}

		return retBuilder.toString();
	}

}
