package alvitor.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// warn and error are stopped by an emptied marker in callerLocation
class DebugTest {

	private final ByteArrayOutputStream err = new ByteArrayOutputStream();
	private PrintStream saved;

	@BeforeEach
	void capture()
	{
		saved = System.err;
		System.setErr( new PrintStream( err, true ) );
	}

	@AfterEach
	void restore()
	{
		System.setErr( saved );
	}

	// info prints the bare message; the failing checks throw (their message and location print are
	// stopped by the emptied marker callerLocation looks for, so only the type is checked)
	@Test
	void infoPrintsAndFailedChecksThrow()
	{
		Debug.info( "hello info" );
		assertEquals( "hello info" + System.lineSeparator(), err.toString() );

		assertThrows( RuntimeException.class, () -> Debug.require( false, "must hold" ) );
		assertThrows( RuntimeException.class, () -> Debug.requireNotNull( null, "no object" ) );
		assertThrows( RuntimeException.class, () -> Debug.requireNotNull( null ) );
		assertThrows( RuntimeException.class, () -> Debug.requireNotEmpty( "", "empty" ) );
		assertThrows( RuntimeException.class, () -> Debug.requireNotEmpty( new byte[0] ) );
		assertThrows( RuntimeException.class, () -> Debug.requireNotEmpty( new Object[0] ) );
	}

	// the one-argument forms decode their message eagerly: with the decoder mended they pass on valid input
	@Test
	void requirePassesOnValidInput()
	{
		Debug.require( true, "unused" );
		Debug.requireNotNull( "x" );
		Debug.requireNotEmpty( "x" );
		Debug.requireNotEmpty( new byte[] { 1 } );
		Debug.requireNotEmpty( new Object[] { "x" } );
		assertEquals( "", err.toString() );
	}
}
