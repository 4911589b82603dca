/*
 * Checks a tar round trip. A folder is packed, and a copy of the archive is written with one file
 * replaced. Entries are read back from both archives, and the copy is expanded with an include
 * pattern so only matching entries land on disk.
 */
package com.jalvilia.rapiddeploy.utilities.compress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.jalvilia.rapiddeploy.utilities.io.FileServices;

class ArchiveRoundTripTest {

    @TempDir
    Path tmp;

    /**
     * Two files at different depths, so the include pattern later selects one and excludes the
     * other.
     */
    private File source() throws Exception {
        Path src = Files.createDirectories(tmp.resolve("src/conf"));
        Files.writeString(src.resolve("app.properties"), "port=8080");
        Files.writeString(tmp.resolve("src/data-dictionary.xml"), "<dictionary/>");
        return tmp.resolve("src").toFile();
    }

    @Test
    void tarCreateAddReadAndExpand() throws Exception {
        File src = source();
        File tar = tmp.resolve("package.tar").toFile();
        TarArchiveFileHelper.createNewTar(tar, src, "**/*", null);

        File newDict = Files.writeString(Files.createDirectories(tmp.resolve("new")).resolve("data-dictionary.xml"),
                "<dictionary>late</dictionary>").toFile();
        File injected = tmp.resolve("package_INJECTED.tar").toFile();
        // The original tar keeps its entry, and the new file overrides the same-named entry only
        // in the copy.
        TarArchiveFileHelper.addFilesToNewTar(tar, injected, new File[] { newDict });

        assertEquals("<dictionary/>", TarArchiveFileHelper.readTarEntry(tar, "data-dictionary.xml"));
        assertEquals("<dictionary>late</dictionary>", TarArchiveFileHelper.readTarEntry(injected, "data-dictionary.xml"));

        File out = tmp.resolve("out").toFile();
        // Only entries under conf are expanded.
        FileServices.expandFile(injected, out, "tar", "conf/**", null);
        assertEquals("port=8080", Files.readString(out.toPath().resolve("conf/app.properties")));
        assertTrue(!new File(out, "data-dictionary.xml").exists());
    }
}
