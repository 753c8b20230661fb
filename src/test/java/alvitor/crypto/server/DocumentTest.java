/*
 * Checks that a Document built from a byte array, an InputStream, a File or a path string reports
 * the content length and writes the same bytes to a new file, and that writing onto a file that
 * already exists throws IOException.
 */
package alvitor.crypto.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Documents from bytes, streams, files and paths, written to new files only. */
class DocumentTest {

    @TempDir
    Path dir;

    @Test
    void documents() throws Exception {
        byte[] data = "document content".getBytes();
        Path file = Files.write(dir.resolve("in.bin"), data);
        Document[] docs = {
            new Document(data), new Document(new ByteArrayInputStream(data)), new Document(file.toFile()), new Document(file.toString()),
        };
        for (int i = 0; i < docs.length; i++) {
            assertEquals(data.length, docs[i].getContentLenght());
            File out = dir.resolve("out" + i).toFile();
            // Even indices write through the path string and odd ones through the File, so both
            // writeTo forms are used.
            if (i % 2 == 0)
                docs[i].writeTo(out.getPath());
            else
                docs[i].writeTo(out);
            assertArrayEquals(data, Files.readAllBytes(out.toPath()));
            // out exists now, so a second write to it must fail; docs[0] is reused for this check
            // at every index.
            assertThrows(IOException.class, () -> docs[0].writeTo(out));
        }
    }
}
