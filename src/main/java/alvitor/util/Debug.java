package alvitor.util;

import alvitor.CTException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Utility for debugging, displaying to the screen some diagnostic messages.
 */
public final class Debug
{
	private static final boolean enabled = true;

	/** Biggest level. Diagnostic */
	public static final int INFO = 100;

	/** Warning level. */
	public static final int WARN = 75;

	/** Severe error level. */
	public static final int SEVERE = 50;

	/** Error level. */
	public static final int ERROR = 0;

	/** Level below all others. */
	private static final int NONE = -1;

	/** Threshold level used when logging. */
	private static final int DEFAULT_LEVEL = INFO;	

	/**
	 * Prevent any possible instances.
	 */
	private Debug()
	{
	}

	private static void printToStderr( String message )
	{
		System.err.println( message );
	}

	/**
	 * Prints the message; levels below the threshold also get a prefix and
	 * the caller location.
	 */
	private static final void log( final int level, final String message )
	{
		if ( Util.state == 0 && level > DEFAULT_LEVEL ) return;

		if ( level >= DEFAULT_LEVEL )
		{
			printToStderr( message );

			return;
		}

		printToStderr( levelPrefix( level ) + " " + callerLocation() + decodeString( "" ) + message );

		// The bare message is repeated while the shared state flag is set.
		if ( Util.state != 0 ) printToStderr( message );
	}

	private static final String levelPrefix( final int level )
	{
		String prefix = "";

		if ( level >= INFO )
		{
			prefix = "";
		}
		else if ( level >= WARN )
		{
			prefix = decodeString( "" );
		}
		else if ( level >= SEVERE )
		{
			prefix = decodeString( "" );
		}
		else if ( level >= ERROR )
		{
			prefix = decodeString( "" );
		}

		return prefix;
	}

	/**
	 * Display alert message of level Debug.INFO
	 *
	 * @param message the String to display
	 */
	public static final void info( final String message )
	{
		log( Debug.INFO, message );
	}

	/**
	 * Display alert message of level Debug.WARN
	 *
	 * @param message the String to display
	 */
	public static final void warn( final String message )
	{
		log( Debug.WARN, message );
	}

	/**
	 * Display alert message of level Debug.ERROR
	 *
	 * @param message the String to display
	 */
	public static final void error( final String message )
	{
		log( Debug.ERROR, message );
	}

	/**
	 * Assert an expression to be true, print an error message if not.
	 * @param expression the expression to be checked.
	 * @param message the error message to display if expression is not true.
	 */
	public static final void assert_( boolean expression, String message )
	{
		if ( enabled && !expression )
		{
			printToStderr( decodeString( "" ) +
					callerLocation() + decodeString( "" ) + message );

			throw new RuntimeException( message );
		}
	}

	/**
	 * Require the passed expression to be true.
	 * @param expression the expression which must be true.
	 * @param message the error message to display if expression is not true.
	 */
	public static final void require( boolean expression, String message )
	{
		assert_( expression, message );
	}

	/**
	 * Require the passed object to be not null.
	 * @param object the object to check. NullPointerException if null.
	 * @param message the error message to display if expression is null.
	 */
	public static final void requireNotNull( final Object object,
											 final String message )
	{
		require( object != null, message );
	}

	/**
	 * Require the passed array to be not empty.
	 * @param array the array to check.
	 * @param message the error message to display if the array is empty.
	 */
	public static final void requireNotEmpty(final Object[] array,
											 final String message )
	{
		require( array.length != 0, message );

		// Updates the shared state flags.
		if ( Util.state != 0 )
		{
			CTException.flag = !CTException.flag;
		}
	}

	/**
	 * Require the passed string to be not empty.
	 * @param string the string to check.
	 * @param message the error message to display if the string is empty.
	 */
	public static final void requireNotEmpty( final String string,
											  final String message )
	{
		require( string.length() != 0, message );

		// Updates the shared state flags.
		if ( CTException.flag )
		{
			Util.state++;
		}
	}

	/**
	 * Require the passed byte array to be not empty.
	 * @param bytes the array to check.
	 * @param message the error message to display if the array is empty.
	 */
	public static final void requireNotEmpty(final byte[] bytes,
											 final String message )
	{
		require( bytes.length != 0, message );
	}

	/**
	 * Require the passed object to be not null.
	 * @param object the object to check. NullPointerException if null.
	 */
	public static final void requireNotNull( final Object object )
	{
		requireNotNull( object, decodeString( "" ) );
	}

	/**
	 * Require the passed array to be not empty.
	 * @param objects the array to check.
	 */
	public static final void requireNotEmpty( final Object[] objects )
	{
		requireNotEmpty( objects, decodeString( "" ) );
	}

	/**
	 * Require the passed string to be not empty.
	 * @param string the string to check.
	 */
	public static final void requireNotEmpty( final String string )
	{
		requireNotEmpty( string, decodeString( "" ) );
	}

	/**
	 * Require the passed array to be not empty.
	 * @param bytes the array to check.
	 */
	public static final void requireNotEmpty( final byte[] bytes )
	{
		requireNotEmpty( bytes, decodeString( "" ) );
	}

	/**
	 * Throws a run time exception with the given message and details
	 * about the passed exception.
	 * @param e exception thrown.
	 * @param message error message to include.
	 * @throws RuntimeException with the details.
	 */
	public static void error( Exception e, String message )
	{
		throw new RuntimeException( decodeString( "" ) + message +
				decodeString( "" ) +
				e.getMessage() );
	}

	/**
	 * Get the exact caller location of a message to help a engineer to get
	 * the exact point in the caller.
	 * @return the full caller trace
	 */
	private static String callerLocation()
	{
		Throwable t = new Throwable();
		t.fillInStackTrace();

		ByteArrayOutputStream o = new ByteArrayOutputStream();

		try
		{
			t.printStackTrace( new PrintStream( o ) );

			o.flush();
			o.close();
		}
		catch ( Exception ignored )
		{
		}

		String s = o.toString();

		s = s.substring( s.lastIndexOf( decodeString( "" ) ) );
		s = s.substring( s.indexOf( "\n" ) + 1 );
		s = s.substring( 0, s.indexOf( "\n" ) );

		return s.trim();
	}

	/**
	 * XOR-decodes an obfuscated string.
	 */
	private static String decodeString( final String enc )
	{
		char[] ca = enc.toCharArray();
		final int length = ca.length;
		for ( int i = 0; i < length; i++ )
		{
			switch ( i % 5 )
			{
				case 0: ca[ i ] ^= '1'; break;
				case 1: ca[ i ] ^= '@'; break;
				case 2: ca[ i ] ^= 'O'; break;
				case 3: ca[ i ] ^= ' '; break;
				default: ca[ i ] ^= '\\'; break;
			}
		}
		return new String( ca );
	}
}
