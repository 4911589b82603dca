/*
 * Reads Python-style configuration files with PythonReader, writes them back with
 * PythonWriter.writeAsPyFile, and compares the lines PythonWriter.createStringArray renders for
 * the result. The first test also passes the data through an XML round trip before writing. The
 * other two build small files in the temporary directory to cover a top-level sequence of lists,
 * an empty list, an array spread over several lines and a hash inside a quoted string.
 */
package com.jalvilia.rapiddeploy.service.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvilia.rapiddeploy.domain.control.ConfigurationData;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The sample configuration read, written back through XML as PythonWriter.main does, and read again. */
class PythonWriterTest {

    /**
     * JUnit gives each test a fresh directory and removes it afterwards, so files written by one
     * test are never seen by another.
     */
    @TempDir
    File dir;

    @Test
    void writtenFileKeepsTheArrays() throws Exception {
        // The path is relative to the working directory, so the test expects to run with the
        // service module as its working directory.
        ConfigurationData data = PythonReader.read(new File("src/test/resources/node01.server01.AppServer01.sampleapplication.py"));
        // The file is written from the copy, not the original, so the final comparison covers both
        // the XML conversion and the Python writer.
        ConfigurationData copy = XMLFileToObjectReader.xmlToObject(ConfigurationData.class, ObjectToXMLFileWriter.objectToXml(data));
        File written = new File(dir, "sampleapplication_new.py");
        PythonWriter.writeAsPyFile(written, copy);

        // Only the lines from index 7 to the end, the array-valued entries, are compared; the
        // first seven rendered lines are not checked.
        List<String> lines = PythonWriter.createStringArray(PythonReader.read(written));
        assertEquals(List.of("virtualHosts = [\"default_host\",\"admin_host\"]",
                "sharedLibraries = [\"commonLib\",\"loggingLib\"]",
                "mapWebModToVH = [[\"SampleWeb\",\"SampleWeb.war\",\"default_host\"],[\"SampleAdmin\",\"SampleAdmin.war\",\"admin_host\"]]",
                "jvmArgs = [\"-Xms256m\",\"-Xmx512m\",\"-verbose:gc\"]"), lines.subList(7, lines.size()));
    }

    @Test
    void writtenFileSeparatesTheListsOfATopLevelSequence() throws Exception {
        File py = new File(dir, "modules.py");
        // Two bracketed lists joined by a comma with no enclosing brackets; the expected line
        // keeps them as two separate lists and drops the spaces after the commas.
        Files.writeString(py.toPath(), "webModules = [\"SampleWeb\", \"SampleWeb.war\"], [\"SampleAdmin\", \"SampleAdmin.war\"]\n");
        File written = new File(dir, "modules_new.py");
        PythonWriter.writeAsPyFile(written, PythonReader.read(py));

        assertEquals(List.of("webModules = [\"SampleWeb\",\"SampleWeb.war\"],[\"SampleAdmin\",\"SampleAdmin.war\"]"),
                PythonWriter.createStringArray(PythonReader.read(written)));
    }

    @Test
    void readsAnEmptyListANestedArrayOverSeveralLinesAndAHashInAString() throws Exception {
        File py = new File(dir, "forms.py");
        // The trailing empty string ends the file with a newline. The expected lines show the
        // comment after the real hash removed while the hash inside quotes stays, the nested array
        // joined onto one line, and the scalar assignments rendered before the lists whatever
        // their order in the source.
        Files.writeString(py.toPath(), String.join("\n", "password = \"pa#ss\" # the admin password", "empty = []",
                "mapWebModToVH = [", "    [\"SampleWeb\", \"SampleWeb.war\"],", "    [\"SampleAdmin\", \"SampleAdmin.war\"]", "]",
                "port = 9080", ""));

        assertEquals(List.of("password = \"pa#ss\"", "port = 9080", "empty = []",
                "mapWebModToVH = [[\"SampleWeb\",\"SampleWeb.war\"],[\"SampleAdmin\",\"SampleAdmin.war\"]]"),
                PythonWriter.createStringArray(PythonReader.read(py)));
    }
}
