/*
 * ORIGINALS keeps only the first text seen of each edited file, so several setProperty calls on
 * one file are all undone by a single restore. Tests must call restore, as tearDown does, or the
 * edits stay on disk.
 */
package jdbc;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/** Test helper: edits the home's settings files until restore(), and stops or starts the stand-in database. */
public class TestHome {

    private static final Map<Path, String> ORIGINALS = new HashMap<>();

    public static void setProperty(String file, String key, String value) throws Exception {
        Path path = Path.of(file);
        String text = Files.readString(path);
        ORIGINALS.putIfAbsent(path, text);
        // The multiline regex rewrites only whole lines that begin with key=. Key is used as a
        // regex as given, and a key with no line leaves the file unchanged.
        Files.writeString(path, text.replaceAll("(?m)^" + key + "=.*$", key + "=" + value));
    }

    public static void restore() throws Exception {
        for (Map.Entry<Path, String> original : ORIGINALS.entrySet()) {
            Files.writeString(original.getKey(), original.getValue());
        }
        ORIGINALS.clear();
    }

    public static void stopDatabase() throws Exception {
        BackupDBUtil.getInstance().stopDBServer("POSTGRESQL");
    }

    public static void startDatabase() throws Exception {
        // The start is skipped when something already answers on localhost port 15432, so calling
        // this while the database runs does nothing.
        if (!BackupDBUtil.getInstance().checkConnection("localhost", 15432)) {
            BackupDBUtil.getInstance().startDBServer(BackupDB.loadDBProps().getProperty("url"));
        }
    }
}
