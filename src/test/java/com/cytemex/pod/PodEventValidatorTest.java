/*
 * Tests drive PodEventValidator against real files in a temporary tree of input, ongoing,
 * processed and rejected folders. All calls share one JobExecutionResultImpl, so each test checks
 * what the validator recorded by counting its errors and report lines. A validator is built from a
 * file written under input, and most tests move it to ongoing before calling toPodEvents, the same
 * order the calling job uses. The assertions cover name, extension, header and encoding checks,
 * typed conversion of B2B rows, folding of PS rows into numbered power slots, and rejection of
 * files whose rows fail to parse.
 */
package com.cytemex.pod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.meveo.model.jobs.JobExecutionResultImpl;

class PodEventValidatorTest {
    @TempDir
    Path base;
    /**
     * JUnit creates a new test instance per method by default, so each test starts with empty
     * error and report lists.
     */
    JobExecutionResultImpl result = new JobExecutionResultImpl();

    @BeforeEach
    void folders() throws IOException {
        // Every move targets a sibling of the file's current folder, so all four folders must
        // exist first; one test later deletes rejected on purpose.
        for (String folder : new String[] {"input", "ongoing", "processed", "rejected"}) {
            Files.createDirectories(base.resolve(folder));
        }
    }

    private PodEventValidator validator(String name, String... lines) throws IOException {
        // Files.write writes the lines as UTF-8, ending each with a line separator, and returns
        // the path, so the validator gets the file under input.
        return new PodEventValidator(result, Files.write(base.resolve("input").resolve(name), List.of(lines)));
    }

    @Test
    void validatesNameExtensionAndHeader() throws IOException {
        assertTrue(validator("B2B_POD_EVENT_1.csv", "EVENT_ID;EXT_ID;CITY").isFileValid());
        assertTrue(validator("B2B_PS_POD_EVENT_1.CSV", "ID;ID_HEADER;PS").isFileValid());
        // This case and the next three differ from the first by name, extension, a header without
        // EXT_ID, or an empty file.
        assertFalse(validator("B2B_EVENT_1.csv", "EVENT_ID;EXT_ID").isFileValid());
        assertFalse(validator("B2B_POD_EVENT_2.txt", "EVENT_ID;EXT_ID").isFileValid());
        assertFalse(validator("B2B_POD_EVENT_3.csv", "EVENT_ID;CITY").isFileValid());
        assertFalse(validator("B2B_POD_EVENT_4.csv").isFileValid());
        // This file stores é as a single byte that is not valid UTF-8, so it is refused even
        // though its name and header are acceptable.
        Path latin1 = Files.write(base.resolve("input/B2B_POD_EVENT_5.csv"), "EVENT_ID;EXT_ID\n1;\u00e9\n".getBytes(StandardCharsets.ISO_8859_1));
        assertFalse(new PodEventValidator(result, latin1).isFileValid());
        // Across the five invalid files exactly one error is registered in total.
        assertEquals(1, result.getErrors().size());
    }

    @Test
    void movesToSiblingFoldersAndRegistersAFailedMove() throws IOException {
        PodEventValidator validator = validator("B2B_POD_EVENT_1.csv", "EVENT_ID;EXT_ID");
        validator.toOngoingFolder();
        validator.toProcessedFolder();
        assertTrue(Files.exists(base.resolve("processed/B2B_POD_EVENT_1.csv")));
        // After two moves the name is still the bare file name, with no folder part.
        assertEquals("B2B_POD_EVENT_1.csv", validator.getFileName());
        assertTrue(result.getErrors().isEmpty());

        // Without the rejected folder the move fails, and that failure shows up in errors while
        // the file stays in processed.
        Files.delete(base.resolve("rejected"));
        validator.toRejectedFolder();
        assertEquals(1, result.getErrors().size());
        assertTrue(Files.exists(base.resolve("processed/B2B_POD_EVENT_1.csv")));
    }

    @Test
    void parsesB2bRowsIntoTypedColumns() throws IOException {
        PodEventValidator validator = validator("B2B_POD_EVENT_1.csv",
                "EVENT_ID;EXT_ID;EVENT_NATURE;BORNE_FIXE;GPS_LATITUDE;EVENT_DATE;PUISS_SOUSCRITE",
                "\"1\";\"\"\"PDL1\"\"\";;TRUE;48.5;2024-03-15;12.7",
                "2;PDL2;MES;no;1;2024-01-01;6", "");
        validator.toOngoingFolder();
        // Parsing must leave no extra cleaned_ file behind in the JVM temp directory.
        long cleanedFiles = cleanedFiles();
        List<Map<String, Object>> rows = validator.toPodEvents(false);

        assertEquals(cleanedFiles, cleanedFiles());
        assertEquals(2, rows.size());
        Map<String, Object> row = rows.get(0);
        assertEquals(1L, row.get("EVENT_ID"));
        assertEquals("PDL1", row.get("EXT_ID"));
        assertTrue(row.containsKey("EVENT_NATURE"));
        assertNull(row.get("EVENT_NATURE"));
        // A column missing from the header gets no key at all, while an empty field gets a null
        // value.
        assertFalse(row.containsKey("CITY"));
        assertEquals(true, row.get("BORNE_FIXE"));
        assertEquals(48.5, row.get("GPS_LATITUDE"));
        assertEquals(Date.from(LocalDate.of(2024, 3, 15).atStartOfDay(ZoneId.systemDefault()).toInstant()), row.get("EVENT_DATE"));
        // 12.7 becomes 12L, so the decimal part is cut off rather than rounded.
        assertEquals(12L, row.get("PUISS_SOUSCRITE"));
        assertEquals("MES", rows.get(1).get("EVENT_NATURE"));
        assertEquals(false, rows.get(1).get("BORNE_FIXE"));
        assertTrue(result.getErrors().isEmpty());
    }

    @Test
    void badDateRegistersAnErrorAndRejectsTheFile() throws IOException {
        PodEventValidator validator = validator("B2B_POD_EVENT_1.csv", "EVENT_ID;EXT_ID;EVENT_DATE", "1;PDL1;notadate", "2;PDL2;bad");
        validator.toOngoingFolder();

        assertNull(validator.toPodEvents(false));
        // Two bad dates give one error for the whole file, not one per row.
        assertEquals(1, result.getErrors().size());
        assertTrue(Files.exists(base.resolve("rejected/B2B_POD_EVENT_1.csv")));
    }

    @Test
    void parsesPsRowsIntoPowerSlots() throws IOException {
        PodEventValidator validator = validator("B2B_PS_POD_EVENT_1.csv", "ID;ID_HEADER;TYPE;CLASSE_TEMPORELLE;PS",
                "1;H1;TURPE;HPH;36", "2;H1;turpe;HCH;30", "3;H1;TURPE;HPB;24", "4;H1;TURPE;HCB;18",
                "5;H1;TURPE;Pointe;12", "6;H2;OTHER;HPH;9");
        validator.toOngoingFolder();
        List<Map<String, Object>> rows = validator.toPodEvents(true);

        String[] labels = {"HPH", "HCH", "HPE", "HCE", "POINTE"};
        double[] powers = {36, 30, 24, 18, 12};
        for (int slot = 1; slot <= 5; slot++) {
            Map<String, Object> row = rows.get(slot - 1);
            assertEquals(String.valueOf(slot), row.get("indexClass"));
            assertEquals(powers[slot - 1], row.get("cf_pevent_elec_puiss_souscrite_" + slot));
            assertEquals(labels[slot - 1], row.get("cf_pevent_elec_puiss_souscrite_classe_" + slot));
            assertEquals("H1", row.get("ID_HEADER"));
        }
        // A row whose TYPE is not TURPE keeps only ID_HEADER and gets an empty indexClass.
        assertEquals(Map.of("ID_HEADER", "H2", "indexClass", ""), rows.get(5));
    }

    @Test
    void unreadableFileIsReportedAndRejected() throws IOException {
        Path file = base.resolve("input/B2B_POD_EVENT_1.csv");
        Files.write(file, "EVENT_ID;EXT_ID\n1;\u00e9\n".getBytes(StandardCharsets.ISO_8859_1));
        PodEventValidator validator = new PodEventValidator(result, file);
        validator.toOngoingFolder();

        assertNull(validator.toPodEvents(false));
        // Read failures during parsing are recorded as report lines, not as errors.
        assertEquals(1, result.getReport().size());
        assertTrue(Files.exists(base.resolve("rejected/B2B_POD_EVENT_1.csv")));
    }

    @Test
    void nonNumericOrMissingNumberIsReportedAndRejected() throws IOException {
        PodEventValidator b2b = validator("B2B_POD_EVENT_1.csv", "EVENT_ID;EXT_ID;GPS_LATITUDE", "1;PDL1;north");
        PodEventValidator ps = validator("B2B_PS_POD_EVENT_1.csv", "ID;ID_HEADER;TYPE;CLASSE_TEMPORELLE", "1;H1;TURPE;HPH");
        b2b.toOngoingFolder();
        ps.toOngoingFolder();

        assertNull(b2b.toPodEvents(false));
        assertNull(ps.toPodEvents(true));
        // Both validators write to the same result, so the non-numeric latitude and the PS row
        // without a PS column add one report line each.
        assertEquals(2, result.getReport().size());
        assertTrue(Files.exists(base.resolve("rejected/B2B_POD_EVENT_1.csv")));
        assertTrue(Files.exists(base.resolve("rejected/B2B_PS_POD_EVENT_1.csv")));
    }

    private long cleanedFiles() throws IOException {
        // The directory stream is closed by the try block, and the count covers the JVM temp
        // directory rather than the test's own folder.
        try (Stream<Path> files = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
            return files.filter(file -> file.getFileName().toString().startsWith("cleaned_")).count();
        }
    }
}
