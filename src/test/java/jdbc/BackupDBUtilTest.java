/*
 * Each test calls the BackupDBUtil singleton or the static BackupDB.escape directly and compares
 * the string form of the result. Insertion-ordered sets keep that expected text stable. The zip
 * test works only in fresh temporary folders, so it needs no home layout.
 */
package jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.lingala.zip4j.ZipFile;
import org.junit.Test;

/** The rules that the backup rests on: table selection, the dump's escaping, the zip entries. */
public class BackupDBUtilTest {

    private final BackupDBUtil util = BackupDBUtil.getInstance();

    @Test
    public void tableSelectionMatchesExactNamesAndDynamicPatterns() {
        List<String> dbTables = Arrays.asList("Event", "STATSDATA1_12_2026", "STATSDATA_DAILY");
        // The requested names hold a lower-case duplicate and a table that dbTables lacks. The
        // assertion shows that only the exact-case Event survives, so matching is case-sensitive
        // and the set is pruned in place.
        Set<String> tables = new LinkedHashSet<>(Arrays.asList("event", "Event", "AlarmHistory"));
        util.checkTablesinDB(dbTables, tables, false);
        assertEquals("[Event]", tables.toString());

        Set<String> dynamic = new LinkedHashSet<>();
        // The pattern matches STATSDATA1_12_2026. It does not match STATSDATA_DAILY, which has no
        // digits after STATSDATA. The match is added to dynamic and mapped to the pattern's value.
        Map map = util.getDynamicTablesFromDB(dbTables, dynamic, Map.of("STATSDATA\\d+_\\d+_\\d+", "definition"));
        assertEquals("[STATSDATA1_12_2026]", dynamic.toString());
        assertEquals("{STATSDATA1_12_2026=definition}", map.toString());
    }

    @Test
    public void dumpEscapesSeparatorsAndMarksNull() {
        assertEquals("\\N", BackupDB.escape(null));
        // Null becomes \N while an empty string stays empty, so the two remain distinguishable in
        // the dump.
        assertEquals("", BackupDB.escape(""));
        // Tab, newline and carriage return become backslash escapes, and a literal backslash is
        // doubled. So the data text d\N comes out as d\\N and cannot be read as the null marker.
        assertEquals("a\\tb\\nc\\rd\\\\N", BackupDB.escape("a\tb\nc\rd\\N"));
    }

    @Test
    public void zipKeepsRelativePathsAndNamesAbsoluteOnesByThemselves() throws Exception {
        Path base = Files.createTempDirectory("zipbase");
        Files.createDirectories(base.resolve("conf/sub"));
        Files.writeString(base.resolve("conf/sub/kept.conf"), "kept");
        Files.writeString(base.resolve("conf/sub/secret.conf"), "secret");
        Path loose = Files.writeString(Files.createTempDirectory("loose").resolve("loose.txt"), "loose");
        File zip = base.resolve("out.zip").toFile();

        List<Path> excludes = List.of(base.resolve("conf/sub/secret.conf"));
        // The relative entry conf/sub is resolved against base and stored under its relative path,
        // minus the excluded file.
        assertEquals(true, util.zipFile(zip, base.toFile(), List.of("conf/sub"), null, excludes));
        // An absolute path outside base is stored by its file name alone. The final read shows
        // this call adds to the existing zip rather than replacing it.
        assertEquals(true, util.zipFile(zip, base.toFile(), List.of(loose.toString()), null, null));
        // A path that does not exist makes zipFile return false, and the entries written earlier
        // remain.
        assertFalse(util.zipFile(zip, base.toFile(), List.of("missing"), null, null));
        try (ZipFile zipFile = new ZipFile(zip)) {
            assertEquals("{conf/sub/kept.conf=kept, loose.txt=loose}", BackupDBTest.read(zipFile).toString());
        }
    }
}
