/*
 * Prints messages to standard out or standard error.
 */
package com.valdador.autoupdate.patcher;

import java.io.PrintStream;

/**
 * Formats with String.format; a Throwable as the last argument is printed with its stack trace.
 */
public final class Logger
{

	public static void info(String format, Object... args)
	{
		log(System.out, format, args);
	}

	public static void error(String format, Object... args)
	{
		log(System.err, format, args);
	}

	private static void log(PrintStream out, String format, Object... args)
	{
		out.println(String.format(format, args));
		// The Throwable also stays a format argument. String.format ignores arguments beyond the
		// placeholders, so ("failed [%s]", name, e) prints one line and then the trace.
		if (args.length > 0 && args[args.length - 1] instanceof Throwable)
		{
			((Throwable) args[args.length - 1]).printStackTrace(out);
		}
	}

}
