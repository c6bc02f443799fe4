/*
 * Checks, parses and files semicolon-separated POD event CSV files for a batch job. A caller
 * builds the validator with a job result and a path, calls isFileValid to check the name and
 * header, then calls toPodEvents. toPodEvents rewrites the quoting into a temp file, parses it
 * with Jackson, and turns each row into either typed columns or indexed PS power slots. On failure
 * it reports the file, moves it to rejected/ and returns null. filePath is shared state that every
 * move updates, and executionResult collects the errors and reports.
 */
package com.cytemex.pod;

import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvParser;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.meveo.model.jobs.JobExecutionResultImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PodEventValidator {
	/**
	 * The PS name does not contain the plain B2B name as a substring, so the two markers cannot be
	 * confused in hasHeader, and both contain FILE_NAME.
	 */
	public static final String B2B_FILE = "B2B_POD_EVENT";
	public static final String PS_B2B_FILE = "B2B_PS_POD_EVENT";
    private static final String FILE_NAME = "POD_EVENT";
    private static final String FILE_TYPE = "csv";
    private static final String FILE_HEADER_B2B = "EVENT_ID,EXT_ID";
    private static final String FILE_HEADER_PS_B2B = "ID,ID_HEADER";
    private static final String PROCESSED_FOLDER = "processed/";
    private static final String REJECTED_FOLDER = "rejected/";
    private static final String ONGOING_FOLDER = "ongoing/";

    /**
     * Each array lists the headers that convertToType turns into one Java type; no header appears
     * in two arrays, and a header found in none of them is dropped from the output.
     */
    private static final String[ ] columnsString = {"EXT_ID", "EVENT_NATURE", "GRID_CONTRACT", "ARP_EIC_CODE", "SUPPLIER_EIC_CODE", "ADDRESS_STREET_NUM", "ADDRESS_STREET", "ADDRESS_STAIRCASE",
            "ADDRESS_FLOOR", "LOCALITY", "ZIP_CODE", "CITY", "COUNTRY", "CODE_INSEE", "ETAT_CONTRACTUEL_ENEDIS", "TYPE_HEBERGEMENT", "FTA", "CAL_FOUR", "CAL_DIST", "SEGMENT_PRM", "NUM_DEPANNAGE",
            "TYPE_COMPTEUR", "NUM_SERIE", "PPT_COMPT", "ACCESS_COMPT", "ID_PLAGE_HEURES_CREUSES", "PLAGE_HEURES_CREUSES", "CALIBRE_DISJONCTEUR", "PERIODICITE_RELEVE", "CAT_CLIENT", "RESID_CLIENT",
            "ETAT_ALIM_PRM", "DOMAINE_TENSION", "TENSION_LIVRAISON", "MODE_ALIMENTATION", "MOTIF_COUP", "LOCAL_COUP", "MOTIF_LIM", "BRANCHEMENT_PROVISOIRE", "GPS_ALTITUDEUNITE", "GPS_QUALITE",
            "EVENT_TYPE", "PROFIL", "PUISS_SOUSCRITE_UNITE", "ID_STRUCTURE_HOROSAISONNIERE", "ID_GROUPE_PERIODE_MOBILE", "PLAGE_REL", "MODE_TRAIT_COMPT", "TRANS_COURANT_POSITION" };
    private static final String[ ] columnsBoolean = {"BORNE_FIXE", "TELE_OPER", "SENSIBLE_PRM", "AUTOPRODUCTEUR", "AUTOCONSO_COLLECTIF" };
    private static final String[ ] columnsDouble = {"GPS_LONGITUDE", "GPS_LATITUDE", "GPS_ALTITUDEVALEUR" };
    private static final String[ ] columnsDate = {"EVENT_DATE", "DATE_DER_MODIF_FTA", "DATE_DER_AUGMENT_PS", "DATE_DER_DIMINU_PS", "DATE_COUP", "LAST_OT_UPDATE", "DATE_DER_MODIF_PS" };
    private static final String[ ] columnsLong = {"EVENT_ID", "PUISS_SOUSCRITE", "COEFF_LECTURE_COMPT", "INTENSITE_DISJONCTEUR", "NIV_OUVERT_COMPT", "PUISS_RACCORD", "PUISS_LIM" };
    public Logger logger = LoggerFactory.getLogger(PodEventValidator.class);
    /**
     * Replaced by the destination after each successful move, so getFileName and later moves
     * follow the file.
     */
    Path filePath;

    /**
     * Receives error messages through registerError and the rejection report through addReport.
     */
    final JobExecutionResultImpl executionResult;

    /**
     * A null path is accepted; isFileValid then returns false and getFileName returns an empty
     * string.
     */
    public PodEventValidator(JobExecutionResultImpl jobExecutionResultImpl, Path filePath) {
        this.filePath = filePath;
        executionResult = jobExecutionResultImpl;
    }

    public boolean isFileValid() {
        String fileName = filePath != null ? getFileName() : null;
        // The && chain short-circuits, so the file is opened only when its name contains POD_EVENT
        // and its extension is csv in any case; a null path gives a null name and never reaches
        // hasHeader.
        return fileName != null && fileName.contains(FILE_NAME) && FilenameUtils.getExtension(fileName).equalsIgnoreCase(FILE_TYPE) && hasHeader();
    }

    public boolean hasHeader() {
        String headers = getFileName().contains(B2B_FILE) ? FILE_HEADER_B2B
        		: getFileName().contains(PS_B2B_FILE) ? FILE_HEADER_PS_B2B 
        				: null;
        // A name carrying neither marker is rejected without opening the file.
        if(headers == null) {
        	return false;
        }
        // Files.lines reads lazily as UTF-8 and holds the file open until closed; decoding
        // failures surface during the read as UncheckedIOException, which is why both exception
        // types are caught.
        try(Stream<String> fileLine = Files.lines(filePath)) {
            // An empty file has no first line, so it has no header pieces and fails the match.
            String[ ] currentHeader = fileLine.findFirst()
                    .map(header -> header.strip()
                            .split(","))
                    .orElse(new String[ ] {});
            // Each expected name must be a substring of some comma-separated piece of the first
            // line, and order and extra columns don't matter; for example, a first line
            // "EVENT_ID;EXT_ID;EVENT_DATE" has no comma, so it is one piece, and it contains both
            // names, so it passes.
            return Arrays.asList(headers.split(","))
                    .stream()
                    .allMatch(header -> Stream.of(currentHeader)
                            .anyMatch(currentH -> currentH.contains(header)));
        } catch (IOException | UncheckedIOException e) {
            executionResult.registerError("There was an error in reading headers from " + filePath);
            logger.error("There was an error in reading headers from " + filePath, e);
            return false;
        }
    }

    /**
     * Moves the file beside its parent directory, so /data/in/X.csv with "processed/" becomes
     * /data/processed/X.csv, overwriting a file of that name. The target folder must exist. On an
     * IOException the error is registered and logged, filePath keeps the old location, and nothing
     * is thrown.
     */
    private void toFolder(String folder) {
        Path toPath = null;
        try {
            toPath = filePath.getParent()
                    .getParent()
                    .resolve(folder + filePath.getFileName());
            filePath = Files.move(filePath, toPath, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            executionResult.registerError("error when moving file to" + toPath.toAbsolutePath());
            logger.error("error when moving file from " + getFileName() + " to " + toPath.getFileName()
                    .toString(), e);
        }
    }

    public void toProcessedFolder() {
        toFolder(PROCESSED_FOLDER);
    }

    public void toRejectedFolder() {
        toFolder(REJECTED_FOLDER);
    }

    public void toOngoingFolder() {
        toFolder(ONGOING_FOLDER);
    }
    
    
    // Strips redundant nested quotes so the field is wrapped in exactly one pair
    private String normalizeField(String field) {
        // The caller guarantees at least two characters with a quote at each end; for example, ""
        // "X" "" written without spaces, seven characters, loses its outer quotes to give "X" in
        // quotes and then one more layer in the loop, returning "X" wrapped once.
        String inner = field.substring(1, field.length() - 1).trim();
        // Trimming happens at every layer, so spaces inside the quotes are removed too, and a
        // field holding " a " becomes "a".
        while (inner.length() >= 2 && inner.startsWith("\"") && inner.endsWith("\"")) {
            inner = inner.substring(1, inner.length() - 1).trim();
        }
        return "\"" + inner + "\"";
    }

    // Splits a ';'-separated line (respecting quotes) and normalizes each quoted field
    private String fixLine(String line) {
        // For example, 1;""X"";2 splits into 1, ""X"" and 2, and the middle field is normalized,
        // giving 1;"X";2.
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean inQuotes = false;

        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // Every quote flips the state, so a doubled quote flips twice and leaves it unchanged;
            // quote characters stay in the field for normalizeField and the CSV parser.
            if (c == '"') {
                inQuotes = !inQuotes;
                field.append(c);
            } else if (c == ';' && !inQuotes) {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        // The last field is always added, so an empty line comes back as an empty line and a
        // trailing ';' keeps an empty last column.
        fields.add(field.toString());

        for (int i = 0; i < fields.size(); i++) {
            String f = fields.get(i);
            // Only fields quoted at both ends are rewritten; a field with a single opening quote
            // swallows the rest of the line and is kept as is.
            if (f.length() >= 2 && f.startsWith("\"") && f.endsWith("\"")) {
                fields.set(i, normalizeField(f));
            }
        }

        return String.join(";", fields);
    }
    
    /**
     * The whole file is held in memory and written to a new temp file, leaving the input untouched
     * for the later folder moves; the caller must delete the temp file.
     */
    private Path preprocessFile(Path filePath) throws IOException {
        List<String> lines = Files.readAllLines(filePath);
        List<String> fixedLines = new ArrayList<>();

        for (String line : lines) {
            fixedLines.add(fixLine(line));
        }

        Path tempFile = Files.createTempFile("cleaned_", ".csv");
        Files.write(tempFile, fixedLines);
        return tempFile;
    }



    public List<Map<String, Object>> toPodEvents(boolean isPsPod) {
    	// SKIP_EMPTY_LINES drops the blank lines that fixLine keeps; the empty schema with a
    	// header takes column names from the first row, and each later row becomes a map from
    	// header to its String value, with the single quote pair removed.
    	CsvMapper mapper = new CsvMapper().enable(CsvParser.Feature.SKIP_EMPTY_LINES);
        CsvSchema schema = CsvSchema.builder().build().withHeader().withColumnSeparator(';');
        MappingIterator<Map<String, Object>> iterator=null;
        Path cleanedFilePath = null;
        try {
        	cleanedFilePath = preprocessFile(filePath);
            iterator = mapper.readerWithSchemaFor(Map.class).with(schema).readValues(cleanedFilePath.toFile());
            if(!isPsPod) {
            	return convertToType(iterator.readAll());
            }else {
            	return converToPsPod(iterator.readAll());
            }
        } catch (IOException | IllegalArgumentException | NullPointerException e) {
            // Also reached by a bad date, a non-numeric number or a missing PS value.
            executionResult.addReport(String.format("Fichier PoD_Event %s est non conforme", getFileName()));
            logger.error("Error when parsing file: " + getFileName(), e);
            // The file is moved to rejected/ before null is returned, so a caller getting null
            // finds filePath already pointing there if the move worked.
            toRejectedFolder();
            return null;
        } finally {
            // This runs on success and on failure, so the temp file never outlives the call; it is
            // null when preprocessFile failed before creating it.
            if (cleanedFilePath != null) {
                FileUtils.deleteQuietly(cleanedFilePath.toFile());
            }
        }
    }
    
    /**
     * Maps each PS row to one power slot by its time class, HPH to 1, HCH to 2, HPE or HPB to 3,
     * HCE or HCB to 4 and Pointe to 5; for example, TYPE "turpe", CLASSE_TEMPORELLE "hpb" and PS
     * "36" give cf_pevent_elec_puiss_souscrite_3 = 36.0, classe_3 "HPE" and indexClass "3".
     */
    public List<Map<String, Object>> converToPsPod(List<Map<String, Object>> psPodLines) {
    	return psPodLines.stream().map(psPod -> {
    		String indexClass=""; 
    		Map<String, Object> convertedCsvPodEventLines = new HashMap<>();
    		String type = (String) psPod.get("TYPE");
    		String classTemporelle = (String) psPod.get("CLASSE_TEMPORELLE");
    		// All comparisons ignore case; rows of another TYPE, or with an unknown or empty
    		// class, still yield a map with no PS entries.
    		if(StringUtils.isNotEmpty(type) && type.equalsIgnoreCase("TURPE") && StringUtils.isNotEmpty(classTemporelle)) {
    			if(classTemporelle.equalsIgnoreCase("HPH")) {
    				// A missing or non-numeric PS throws an unchecked exception out of the stream,
    				// which toPodEvents catches to reject the file.
    				convertedCsvPodEventLines.put("cf_pevent_elec_puiss_souscrite_1", Double.valueOf((String) psPod.get("PS")));
    				convertedCsvPodEventLines.put("cf_pevent_elec_puiss_souscrite_classe_1", "HPH");
    				indexClass="1";
    			} 
    			if(classTemporelle.equalsIgnoreCase("HCH")) {
    				convertedCsvPodEventLines.put("cf_pevent_elec_puiss_souscrite_2", Double.valueOf((String) psPod.get("PS")));
    				convertedCsvPodEventLines.put("cf_pevent_elec_puiss_souscrite_classe_2", "HCH");
    				indexClass="2";
    			} 
    			// HPB and HCB share the HPE and HCE slots and labels.
    			if(classTemporelle.equalsIgnoreCase("HPE") || classTemporelle.equalsIgnoreCase("HPB")) {
    				convertedCsvPodEventLines.put("cf_pevent_elec_puiss_souscrite_3", Double.valueOf((String) psPod.get("PS")));
    				convertedCsvPodEventLines.put("cf_pevent_elec_puiss_souscrite_classe_3", "HPE");
    				indexClass="3";
    			}
    			if(classTemporelle.equalsIgnoreCase("HCE") || classTemporelle.equalsIgnoreCase("HCB")) {
    				convertedCsvPodEventLines.put("cf_pevent_elec_puiss_souscrite_4", Double.valueOf((String) psPod.get("PS")));
    				convertedCsvPodEventLines.put("cf_pevent_elec_puiss_souscrite_classe_4", "HCE");
    				indexClass="4";
    			}
    			if(classTemporelle.equalsIgnoreCase("Pointe")) {
    				convertedCsvPodEventLines.put("cf_pevent_elec_puiss_souscrite_5", Double.valueOf((String) psPod.get("PS")));
    				convertedCsvPodEventLines.put("cf_pevent_elec_puiss_souscrite_classe_5", "POINTE");
    				indexClass="5";
    			}
    		}
    		// Copied for every row, with a null value when the column is absent.
    		convertedCsvPodEventLines.put("ID_HEADER", psPod.get("ID_HEADER"));
    		// An empty indexClass tells the caller that no slot was filled.
    		convertedCsvPodEventLines.put("indexClass", indexClass);
    		return convertedCsvPodEventLines;
    	}).collect(Collectors.toList());
    }

    /**
     * Builds each output row from the five typed passes; since the arrays share no header, the
     * order of the putAll calls doesn't change the result.
     */
    private List<Map<String, Object>> convertToType(List<Map<String, Object>> podLines) {
        return podLines.stream()
                .map(csvLines -> {
                    Map<String, Object> convertedCsvPodEventLines = new HashMap<>();
                    convertedCsvPodEventLines.putAll(convertToPodType(csvLines, String.class, columnsString));
                    convertedCsvPodEventLines.putAll(convertToPodType(csvLines, Boolean.class, columnsBoolean));
                    convertedCsvPodEventLines.putAll(convertToPodType(csvLines, Double.class, columnsDouble));
                    convertedCsvPodEventLines.putAll(convertToPodType(csvLines, Date.class, columnsDate));
                    convertedCsvPodEventLines.putAll(convertToPodType(csvLines, Long.class, columnsLong));
                    return convertedCsvPodEventLines;
                })
                .collect(Collectors.toList());
    }

    /**
     * A column missing from the row adds no key, a blank value adds the key with null, and any
     * other value is converted according to the simple name of type.
     */
    private Map<String, Object> convertToPodType(Map<String, Object> line, Class<?> type, String... columns) {
        Map<String, Object> newLine = new HashMap<>();
        Arrays.asList(columns)
                .stream()
                .filter(key -> !Objects.isNull(line.get(key)))
                .forEach(column -> {
                    if (line.get(column)
                            .toString()
                            .isBlank())
                        newLine.put(column, null);
                    else
                        switch (type.getSimpleName()) {
                        case "String":
                            newLine.put(column, line.get(column));
                            break;
                        case "Boolean":
                            // Only "true" in any case gives true; "1" or "yes" give false.
                            newLine.put(column, Boolean.valueOf((String) line.get(column)));
                            break;
                        case "Double":
                            newLine.put(column, Double.valueOf((String) line.get(column)));
                            break;
                        case "Date":
                            // The pattern yyyy-MM-dd parses leniently and ignores trailing text.
                            // On failure the error is registered and conversion stops; toPodEvents
                            // then rejects the file.
                            try {
                                // The date is read in the JVM default time zone, at midnight.
                                newLine.put(column, new SimpleDateFormat("yyyy-MM-dd").parse(line.get(column)
                                        .toString()));
                            } catch (ParseException e) {
                                executionResult.registerError("there was a csv file parsing error.");
                                logger.error("error while parsing. conversion failed", e);
                                throw new IllegalArgumentException(e);
                            }
                            break;
                        case "Long":
                            // Parsed as a Double and then truncated, so "12.9" gives 12 and "1e3"
                            // gives 1000.
                            newLine.put(column, Double.valueOf((String) line.get(column)).longValue());
                            break;
                        // A type outside the five handled names adds nothing for the column.
                        default:
                            break;
                        }
                });

        return newLine;
    }
    
    

    public String getFileName() {
        // An empty string rather than null, so string checks on the name need no null test.
        return filePath != null ? filePath.getFileName()
                .toString() : "";
    }
}
