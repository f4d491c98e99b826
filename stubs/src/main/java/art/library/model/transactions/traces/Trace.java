// Stands in for the maker's library art.library: a trace of what a server did, for whom and with what result.
package art.library.model.transactions.traces;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Trace
{
	public static final int TYPE_INFORMATION = 1;
	public static final int TYPE_WARNING = 2;
	public static final int TYPE_ERROR = 3;

	public long timestamp = 0;

	public int type = 0;

	public String username = null;

	public String profile = null;

	public String application = null;

	public String sourceComputer = null;

	public String destinationComputer = null;

	public String service = null;

	public String action = null;

	public String resource = null;

	public String result = null;

	public String stack = null;

	private static Trace getTrace(int type, String application, String service, String action, String result)
	{
		Trace trace = new Trace();
		trace.timestamp = System.currentTimeMillis();
		trace.type = type;
		trace.application = application;
		trace.service = service;
		trace.action = action;
		trace.result = result;
		return trace;
	}

	public static Trace getTraceInformation(String application, String service, String action, String result)
	{
		return getTrace(TYPE_INFORMATION, application, service, action, result);
	}

	public static Trace getTraceWarning(String application, String service, String action, String result)
	{
		return getTrace(TYPE_WARNING, application, service, action, result);
	}

	/**
	 * The result is the exception and the stack its stack trace; both stay empty without exception
	 */
	public static Trace getTraceError(String application, String service, String action, Exception exception)
	{
		Trace trace = getTrace(TYPE_ERROR, application, service, action, null);
		if (exception != null)
		{
			StringWriter writer = new StringWriter();
			exception.printStackTrace(new PrintWriter(writer));
			trace.result = exception.toString();
			trace.stack = writer.toString();
		}
		return trace;
	}

	@Override
	public String toString()
	{
		String[] types = { "", "Information", "Warning", "Error" };
		return ((type > 0 && type < 4) ? types[type] : "Trace") + " | " + application + " | " + service + " | " + action + ((resource != null) ? " | " + resource : "") + " | " + result;
	}
}
