package alvitor.crypto.server;

import java.io.IOException;
import java.io.InputStream;

/**
The <I>EncryptedDocument</I> class represents a document with embedded
   encrypted data. It holds the content of a document as buffer
   of bytes. Instance of this class can
   be loaded from a file or a stream.

   @see alvitor.crypto.server.Document
*/

public class EncryptedDocument extends Document implements CryptoConstants{

    private static final String emptyPrefix = "";
    private static final String emptySuffix = "";

    /**
    Constructs a new <I>EncryptedDocument</I> instance.
    */
    public EncryptedDocument() {
        super();
    }

    /**
    Constructs a new <I>EncryptedDocument</I> instance by loading the content
    from the given input stream. Reads the content of the stream into the
    internal buffer.
    @param inputStream The stream from which the document content is read.
    @exception IOException When an error occurred reading from the input stream.
    */
    public EncryptedDocument(InputStream inputStream)
        throws IOException {
        super(inputStream);
    }


    /**
    Constructs a new <I>EncryptedDocument</I> instance by loading the content
    of the given file.
    @param inputFile The file name of the document.
    @exception IOException When an error occurred reading from the input stream.
    */
    public EncryptedDocument(String inputFile) throws IOException {
        super(inputFile);
    }


    /**
    Constructs a new <I>EncryptedDocument</I> instance with the byte-content
    <I>docBytes</I>.
    @param docBytes An array of the byte-content of the document.
    @exception IOException When an error occurs.
    */
    public EncryptedDocument(byte[] docBytes)
        throws IOException {
        super(docBytes);
    }


}
