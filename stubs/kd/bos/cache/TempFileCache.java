// Stand-in for the form platform's TempFileCache: keeps uploaded files in a temp folder until the JVM exits.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class TempFileCache {

    private final Path folder = Path.of(System.getProperty("java.io.tmpdir"), "tempfile");

    /** Stores a copy of the file under the uid and returns its url. */
    public String saveAsUrl(String uid, Path file) throws IOException {
        Path copy = Files.copy(file, Files.createDirectories(folder).resolve(uid));
        copy.toFile().deleteOnExit();
        return copy.toString();
    }

    public InputStream getInputStream(String url) throws IOException {
        return Files.newInputStream(Path.of(url));
    }

    public void remove(String uid) {
        folder.resolve(uid).toFile().delete();
    }
}
