package alvitor.crypto.server;

import iaik.utils.StreamCopier;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
The <I>Document</I> class represents a document. It holds the content of a
document as buffer of bytes. Instance of this class can
be loaded from a file or a stream.

@see alvitor.crypto.server.EncryptedDocument
*/
public class Document {

    private static final String emptyPrefix = "";
    private static final String emptySuffix = "";

    private byte[] content = new byte[0];


    /**
    Constructs a new <I>Document</I> instance.
    */
    public Document() {
    }


    /**
    Constructs a new <I>Document</I> instance by loading the content
        from the given input stream. Reads the content of the stream into the
        internal buffer.
    @param inputStream The stream from which the document content is read.
    @exception IOException When an error occurred reading from the input stream.
    */
    public Document(InputStream inputStream) throws IOException {
        loadFromStream(inputStream);
    }


    /**
    Constructs a new <I>Document</I> instance by loading the content of the
        given file.
    @param file The document file object.
    @exception IOException When an error occurred reading from the input stream.
    @exception FileNotFoundException When the file described by this object
        could not be found.
    */
    public Document(File file) throws IOException, FileNotFoundException {
        loadFromFile(file);
    }


    /**
    Constructs a new <I>Document</I> instance by loading the content of the
        given file.
    @param inputFile The file name of the document.
    @exception IOException When an error occurred reading from the input stream.
    @exception FileNotFoundException
        When the file described by this object could not be found.
    */
    public Document(String inputFile) throws IOException, FileNotFoundException {
        loadFromPath(inputFile);
    }


    /**
    Constructs a new <I>Document</I> instance with the byte-content
        <I>docBytes</I>.
    @param docBytes An array of the byte-content of the document.
    @exception IOException When an error occurs.
    */
    public Document(byte[] docBytes) throws IOException {
        setContent(docBytes);
    }


    /**
    Constructs this new <I>Document</I> instance as a copy of <I>doc</I> document.
    @param doc The <I>Document</I> object, whose content is duplicated into this object.
    @exception IOException When an error occurs.
    */
    public Document(Document doc) throws IOException {
        setContent(doc.copyContent());
    }


    /**
    Returns the concerninging length of the internal <I>content</I>-array.
    @return The length of the internally managed byte objects.
    */
    public int getContentLenght() {
        return content.length;
    }


    /**
    Loads the document content from a file denoted by a file name string.
    @param fileName The name of the file which contains the document content
        to read.
    @exception IOException An error occurred reading from the file.
    @exception FileNotFoundException
        When the file denoted by this file name doesn't exist.
    */
    protected void loadFromPath(String fileName) throws IOException, FileNotFoundException {
        if ((fileName == null) || (fileName.length() == 0)) {
            throw new IOException(ErrorMessages.missing_inputFile);
        }
        loadFromFile(new File(fileName));
    }


    /**
    Loads the document content from a file object.
    @param docFile The file object denoting the file which contains the
        document content to read.
    @exception IOException An error occurred reading from the file.
    @exception FileNotFoundException
        When the file denoted by the file object doesn't exist.
    */
    protected void loadFromFile(File docFile)
    		throws IOException, FileNotFoundException {
        if (docFile == null) {
            throw new IOException(ErrorMessages.file_input_null);
        }
        loadFromStream(new BufferedInputStream(new FileInputStream(docFile)));
    }


    /**
    Reads the document content from an input stream. Reads the overall
        content of the stream.
    @param inStream The <I>InputStream</I> from which the Document is read.
    @exception IOException An error occurred reading from the input stream.
    */
    protected void loadFromStream(InputStream inStream) throws IOException {
        if (inStream == null) {
            throw new IOException(ErrorMessages.inputStream_null);
        }
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        new StreamCopier(inStream, bout).copyStream();
        bout.close();
        setContent(bout.toByteArray());
    }



    /**
    Sets the content of the document. (Byte array is <I>not</I> being copied.)
    @param content A buffer of bytes representing the document content.
    @exception IOException If the byte array is <I>null</I>.
    */
    protected void setContent(byte[] content) throws IOException {
        if (content == null) {
            throw new IOException(ErrorMessages.input_null);
        }
        this.content = content;
    }


    /**
    Returns an InputStream for reading from the content of this document.
    @return An InputStream for reading the content of this document.
    */
    public InputStream getInputStream() {
        return new BufferedInputStream(new ByteArrayInputStream(copyContent()));
    }


    /**
    Returns a copy of the content byte array of this document.
    @return An array of bytes containing the content of this document.
    */
    protected byte[] copyContent() {
        byte [] contentCopy = new byte[content.length];
        System.arraycopy(content, 0, contentCopy, 0, content.length);
        return contentCopy;
    }


    /**
    Saves the content of this document to an output stream. The stream is closed afterwards.
    @param oStream The stream to write the content to.
    @exception IOException An error occurred reading from this document or writing to the stream.
    */
    public void writeTo(OutputStream oStream) throws IOException {
        if (oStream == null) {
            throw new IOException(ErrorMessages.missing_outputstream);
        }
        new StreamCopier(getInputStream(), oStream).copyStream();
        oStream.close();
    }


    /**
    Saves the content of this document to a file denoted by a file name string.
    @param oFileName The name of the file the content is written to.
    @exception IOException An error occurred reading from this document or writing to the file denoted by
        the file name string.
    */
    public void writeTo(String oFileName) throws IOException {
        if ((oFileName == null) || (oFileName.length() == 0)) {
            throw new IOException(ErrorMessages.missing_outputFile);
        }
        writeTo(new File(oFileName));
    }


    /**
    Saves the content of this document to a file object. An existing file is not overwritten.
    @param oFile The file the content is written to.
    @exception IOException An error occurred reading from this document or writing to the file object denoted,
        or the file already exists.
    */
    public void writeTo(File oFile) throws IOException {
        if (oFile == null) {
            throw new IOException(ErrorMessages.missing_outputFile);
        }
        if (oFile.exists()) {
            throw new IOException(xorString("")
            + oFile.getName());
        }
        BufferedOutputStream oStream = new BufferedOutputStream(new FileOutputStream(oFile));
        try {
            writeTo(oStream);
            oStream.flush();
        } finally {
            oStream.close();
        }
    }


    /**
    Returns the version of the Document object.
    @return The version of the Document object.
    */
    public String getVersion() {
        return xorString("");
    }


    /**
    Returns the date of the Document version.
    @return The date of the Document version.
    */
    public String getDateOfVersion() {
        return xorString("");
    }


    private static String xorString(String text) {
        char[] charText = text.toCharArray();

        int textIndex = 0;

        while (textIndex < charText.length) {
            int xorKey;
            switch (textIndex % 5) {
                case 0:
                    xorKey = 33;
                    break;
                case 1:
                    xorKey = 126;
                    break;
                case 2:
                    xorKey = 123;
                    break;
                case 3:
                    xorKey = 63;
                    break;
                default:
                    xorKey = 85;
                    break;
            }
            charText[textIndex] ^= xorKey;
            textIndex++;
        }
        return new String(charText);
    }
}
