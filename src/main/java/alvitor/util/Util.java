package alvitor.util;

import alvitor.CTException;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.security.rsa.RSAKeyPairGenerator;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509Extensions;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.Vector;

/**
 * Some utilities needed through the cybertrust.
 */
public class Util
{
	/** Shared state flag, also read and updated by Debug. */
	static int state = 0;


	public static X509Certificate[] convertCertificates( final Certificate[] certificates )
		throws CertificateException
	{
		if ( certificates == null )
		{
			return null;
		}

		X509Certificate[] ret = new X509Certificate[ certificates.length ];

		for ( int i = 0; i < certificates.length; i++ )
		{
			ret[ i ] = convertCertificate( certificates[ i ] );
		}

		return ret;
	}

	public static X509Certificate convertCertificate(
			final Certificate certificate )
		throws CertificateException
	{
		if ( certificate == null )
		{
			return null;
		}

		return new X509Certificate( certificate.getEncoded() );
	}

	/**
	 * Returns today.
	 * This is a wrapper around the new Date().
	 *
	 * @return today the today date.
	 */
	public static Date today()
	{
		return new Date();
	}

	/**
	 * Build a x509 certificate signed with the issuer's private key.
	 *
	 * @param subjectDN            the subject's distinguish name
	 * @param subjectPublicKey     the subject's public key
	 * @param issuerDN             the Certification Autority distinguish name
	 * @param issuerPrivateKey     the Certification Autority private key to
	 *                             sign
	 * @param serial               a serial number
	 * @param signingAlorithmIdent the signing algorithm identifier, Ex:
	 *                             AlgorithmID.md2WithRSAEncryption
	 * @param monthsValid          how many months this certificate will be
	 *                             valid
	 * @return a new x509 Certificate signed by the autority (issuerPrivateKey)
	 */
	public static X509Certificate createCertificate( final Name subjectDN,
													 final PublicKey
															 subjectPublicKey,
													 final Name issuerDN,
													 final PrivateKey
															 issuerPrivateKey,
													 final BigInteger serial,
													 final iaik.asn1.structures.AlgorithmID signingAlorithmIdent,
													 final int monthsValid )
	{
return createCertificate( subjectDN, subjectPublicKey, issuerDN,
		issuerPrivateKey, serial, signingAlorithmIdent, monthsValid,
		null );
}

	public static X509Certificate createCertificate( final Name subjectDN,
													 final PublicKey
															 subjectPublicKey,
													 final Name issuerDN,
													 final PrivateKey
															 issuerPrivateKey,
													 final BigInteger serial,
													 final iaik.asn1.structures.AlgorithmID signingAlorithmIdent,
													 final int monthsValid,
													 final X509Extensions
															 extensions )
	{
		X509Certificate cert = new X509Certificate();

		try
		{
			// We start building the certificate.
			cert.setSerialNumber( serial );
			cert.setSubjectDN( subjectDN );
			cert.setPublicKey( subjectPublicKey );
			cert.setIssuerDN( issuerDN );

			GregorianCalendar cal = new GregorianCalendar();

			// The certificate will be valid today...
			cert.setValidNotBefore( cal.getTime() );

			// will expire monthsValid months from now.
			cal.add( java.util.Calendar.MONTH, monthsValid );

			cert.setValidNotAfter( cal.getTime() );
			// Setup the extensions.
			if ( extensions != null )
			{
				Enumeration ex = extensions.listExtensions();

				while ( ex.hasMoreElements() )
				{
					cert.addExtension( ( V3Extension ) ex.nextElement() );
				}
			}

			// Now we sign the certificate with the issuer private key.
			cert.sign( signingAlorithmIdent, issuerPrivateKey );

			return cert;
		}
		catch ( Exception e )
		{
			throw new RuntimeException( decodeString( "" ) +
					e.getMessage() );
		}
	}

	public static KeyPair newKeyPair()
	{
		return newKeyPair( decodeString( "" ), 1024 );
	}

	public static KeyPair newKeyPair( String algorithm, int bits )
	{
		KeyPairGenerator gen = null;

		try
		{
			gen = KeyPairGenerator.getInstance( algorithm, decodeString( "" ) );
		}
		catch ( Exception e )
		{
			return null;
		}

		gen.initialize( bits );

		return gen.generateKeyPair();
	}

	public static KeyPair newKeyPair( byte[] publicExponent, int bits )
	{
		RSAKeyPairGenerator gen = new RSAKeyPairGenerator();
		gen.initialize( bits, new BigInteger( publicExponent ), new SecureRandom() );
		return gen.generateKeyPair();
	}

	public static X509Certificate[] newCertificateChain( KeyPair pair,
														 Name identity )
	{
		X509Certificate[] certificates = new X509Certificate[1];

		certificates[ 0 ] = createCertificate( identity, pair.getPublic(),
				identity, pair.getPrivate(),
				new BigInteger( 128, new Random() ),
				AlgorithmID.sha1WithRSAEncryption, 12, null );

		return certificates;
	}

	public static X509Certificate[] newCertificateChain( PublicKey subPublicKey,
														 Name sub,
														 PrivateKey
																 authPrivateKey,
														 X509Certificate[]
																 authChain )
	{
		return newCertificateChain( subPublicKey, sub, authPrivateKey,
				authChain, null );
	}

	public static X509Certificate[] newCertificateChain( PublicKey subPublicKey,
														 Name sub,
														 PrivateKey
																 authPrivateKey,
														 X509Certificate[]
																 authChain,
														 X509Extensions
																 extensions )
	{
		X509Certificate[] newChain = new X509Certificate[ authChain.length +
				1 ];

		for ( int i = 0; i < authChain.length; i++ )
		{
			newChain[ i + 1 ] = authChain[ i ];
		}

		newChain[ 0 ] = createCertificate( sub, subPublicKey,
				( Name ) authChain[ 0 ].getSubjectDN(), authPrivateKey,
				new BigInteger( 128, new Random() ),
				AlgorithmID.sha1WithRSAEncryption, 12, extensions );

		return newChain;
	}

	public static String ask( String prompt )
	{
		BufferedReader reader = new BufferedReader(
				new InputStreamReader( System.in ) );
		System.out.print( prompt );
		String ret = "";

		while ( ret.equals( "" ) )
		{
			try
			{
				ret = reader.readLine();
			}
			catch ( Exception e )
			{
			}
		}

		return ret;
	}

	/**
	 * Add certificates set to the first set of certificates. Any null or repeated
	 * certificates are ignored.
	 *
	 * @param certs the first set of certificates.
	 * @param addCerts the second set of certificates to add.
	 *
	 * @return a new set of certificates witnc contains all none null
	 *         certificates from certs and addCerts without reapeted certificates,
	 *         empty if both certificate lists are empty or null.
	 */
	public static X509Certificate[] addCertsTo( final X509Certificate[] certs,
												final X509Certificate[]
														addCerts )
	{
		Vector vec = new Vector();

		if ( certs != null )
		{
			for ( int i = 0; i < certs.length; i++ )
			{
				if ( certs[ i ] != null && !vec.contains( certs[ i ] ) )
				{
					vec.addElement( certs[ i ] );
				}
			}
		}

		if ( addCerts != null )
		{
			for ( int i = 0; i < addCerts.length; i++ )
			{
				if ( addCerts[ i ] != null && !vec.contains( addCerts[ i ] ) )
				{
					vec.addElement( addCerts[ i ] );
				}
			}
		}

		X509Certificate[] ret = new X509Certificate[ vec.size() ];
		Enumeration elements = vec.elements();
		int p = 0;

		while ( elements.hasMoreElements() )
		{
			ret[ p ] = ( X509Certificate ) elements.nextElement();
			p++;
		}

		return ret;
	}

	/**
	 * Takes an array of certificates where the least nested is in last position
	 * and reorder them from the most nested to the least.
	 *
	 * @param certificates certificate chain in the form:
	 *                     <CA>,<CA>,...,<AUTHORITY>,<END_IDENTITY>
	 * @return a re-ordered array where the most nested is in first position if
	 *         input array has 2 or more links, the same array if has 1 link
	 * @throws CTException if the chain is not a chain, or certificates given
	 *                     does not belongs to the same chain.
	 */
	public static X509Certificate[] sortCertificateChain(
			final X509Certificate[] certificates )
		throws CTException
	{
		if ( certificates.length == 1 ) return certificates;

		// START OF the code to reorder input chain original is in revers
		// order.
		// Takes all certificates in the form:
		//
		//  <CA>,<CA>,...,<AUTHORITY>,<END_IDENTITY> where <A> <B> states A signs B.
		//
		// Now re-order the array to be:
		//
		//  <END_IDENTITY>,<AUTHORITY>,...,<CA>,<CA> where <A> <B> states A signs B.
		//

		// Creates an array and at every position puts the array index of its issuer.
		int[] issuersArrayIndex = new int[ certificates.length ];

		// Creates an array to store what certificated have been already issuers
		// To detect at a future if the chain is out of order and there is more
		// than one CA for 2 or more in the array.
		boolean[] isAlreadyAnIssuer = new boolean[ certificates.length ];

		int numIssuers = 0;

		// Look for issuers.
		for ( int certIndex = 0; certIndex < certificates.length; certIndex++ )
		{
			issuersArrayIndex[ certIndex ] = -1;

			// We search which certificate issued this one.
			Name nameLookingForSigner =
					( Name ) certificates[ certIndex ]
							.getIssuerDN();

			for ( int loopInChain = 0; loopInChain < certificates.length;
				  loopInChain++ )
			{
				if ( nameLookingForSigner.equals(
						( Name ) certificates[ loopInChain ]
								.getSubjectDN() ) )
				{
					issuersArrayIndex[ certIndex ] = loopInChain;
					isAlreadyAnIssuer[ loopInChain ] = true;
				}
			}
		}

		int indexOfOriginalSign = -1;

		for ( int verify = 0; verify < certificates.length; verify++ )
		{
			// We check if this certificate has issued another one.
			if ( !isAlreadyAnIssuer[ verify ] )
			{
				if ( indexOfOriginalSign != -1 )
				{
					throw new CTException( decodeString( "" ) );
				}

				indexOfOriginalSign = verify;
			}
		}

		if ( indexOfOriginalSign == -1 )
		{
			throw new CTException( decodeString( "" ) );
		}

		numIssuers = certificates.length;

		X509Certificate[] chainReordered = new X509Certificate[ numIssuers ];

		int newIndex = 0;

		// Now we follow the issuers from the end identity and fill out the
		// new array in that order.
		int currentVerificationIndex = indexOfOriginalSign;

		for ( ; newIndex < certificates.length; newIndex++ )
		{
			if ( currentVerificationIndex == -1 )
			{
				throw new CTException( decodeString( "" ) );
			}

			chainReordered[ newIndex ] =
					certificates[ currentVerificationIndex ];
			currentVerificationIndex =
					issuersArrayIndex[ currentVerificationIndex ];
		}
		// END OF the code to reorder input chain

		return chainReordered;
	}

	/**
	 * @param enc data input
	 * @return decoded String
	 */
	private static String decodeString( final String enc )
	{
		char[] ca = enc.toCharArray();
		final int length = ca.length;
		for ( int i = 0; i < length; i++ )
		{
			switch ( i % 5 )
			{
				case 0:
					ca[ i ] ^= 't';
					break;
				case 1:
					ca[ i ] ^= 19;
					break;
				case 2:
					ca[ i ] ^= '@';
					break;
				case 3:
					ca[ i ] ^= 'S';
					break;
				default:
					ca[ i ] ^= 8;
					break;
			}
		}
		return new String( ca );
	}
}
