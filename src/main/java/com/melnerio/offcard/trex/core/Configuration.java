package com.melnerio.offcard.trex.core;

import com.melnerio.offcard.trex.core.internal.TRexLogger;
import com.melnerio.offcard.trex.core.logging.LogEvent;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * The test run configuration, as loaded from the configuration file(s).
 */
public final class Configuration implements Iterable<ConfigSection> {

    /**
     * Name prefix of the test case sections.
     */
    @SuppressWarnings("javadoc")
    static final String TEST_CASES = "TestCases".toLowerCase();

    /**
     * Also put in front of lines to turn them into comments, e.g. filtered test cases and
     * rewritten log-file output entries.
     */
    @SuppressWarnings("javadoc")
    static final char LINE_COMMENT = ';';
    @SuppressWarnings("javadoc")
    static final char INSTRUCTION = '#';
    @SuppressWarnings("javadoc")
    static final char LOG_HEADER = '=';
    @SuppressWarnings("javadoc")
    static final char BEGIN_SECTION_NAME = '[';
    @SuppressWarnings("javadoc")
    static final char END_SECTION_NAME = ']';

    /** Enumeration of built-in T-Rex configuration instructions. */
    enum Instruction {
        /**
         * Includes the given configuration file, relative to the including file unless absolute. Quote characters
         * are ignored.
         */
        INCLUDE,

        /**
         * Clears the current configuration section. Takes no arguments.
         */
        CLEAR_SECTION,

        /**
         * Removes the given entry from the current configuration section.
         */
        REMOVE_ENTRY,

        /**
         * Removes the entries with the given key from the current configuration section.
         */
        REMOVE_KEY,
    }

    /**
     * Keyed by lower-cased, trimmed section name. The TreeMap makes iteration and dumps run in
     * alphabetical name order. init replaces it with an unmodifiable view once loading is done.
     */
    private Map<String, ConfigSection> sections = new TreeMap<>();
    /**
     * Per-name cache of the sealed empty sections handed out by getSection. Soft references let
     * unused ones be collected.
     */
    private Map<String, SoftReference<ConfigSection>> emptySectionCache = Collections
            .synchronizedMap(new HashMap<String, SoftReference<ConfigSection>>());
    /**
     * Receives the cache's references once they are cleared, so getSection can drop their dead map
     * entries.
     */
    private ReferenceQueue<ConfigSection> emptySectionQueue = new ReferenceQueue<>();

    /**
     * The log file this configuration was loaded from, or {@code null}.
     */
    private File usedLogFile = null;

    /**
     * Base path for relative paths, or {@code null}.
     */
    private String rootPath = null;

    /**
     * Creates a configuration model from the {@code file}, keeping only the test case sections of the given test
     * sets.
     *
     * @param file
     *            The T-Rex configuration file.
     *
     * @param testSets
     *            names of allowed test sets. If {@code null}, only the plain {@value #TEST_CASES} section is kept.
     *
     * @throws IOException 
     *           during I/O processing
     */
    public Configuration(File file, String[] testSets)
            throws IOException {

        // A null array becomes an empty set, which init treats like null: only the plain section
        // is kept.
        if (testSets == null) {
            init(file, new HashSet<String>(), new HashSet<String>(), null);
        } else {
            init(file, new HashSet<>(Arrays.asList(testSets)), new HashSet<String>(), null);

        }
    }

    /**
     * Creates a configuration model from the {@code file}.
     * 
     * @param file configuration to initialize from
     * @param testSets test sets to use only
     * @param testCases test cases to keep in test case sections
     * @param rootPath path to load data relative from
     * @throws IOException when the initialization went wrong
     */
    Configuration(File file, HashSet<String> testSets, HashSet<String> testCases, String rootPath) throws IOException {
        init(file, testSets, testCases, rootPath);
    }

    /**
     * Order matters: load all files, drop unselected test case sections, derive the classic ATS
     * sections, then seal. createAtsLegacy must run before the map is made unmodifiable because it
     * puts into it.
     */
    void init(File file, HashSet<String> testSets, HashSet<String> testCases, String rootPath) throws IOException {
        this.rootPath = rootPath;
        try {
            logDebug("loading from '" + file.getCanonicalFile() + '\'');
            loadConfig(new HashSet<File>(), file.getCanonicalFile(), testCases);
            logDebug("closing '" + file.getCanonicalFile() + '\'');
        } catch (IOException iox) {
            // True only when the exception is a strict subclass of IOException, such as
            // FileNotFoundException; those pass through unchanged. A plain IOException, as built
            // per line in handleConfigLine, is rewrapped.
            if (IOException.class.isAssignableFrom(iox.getClass().getSuperclass())) {
                throw iox;
            }
            // else wrap original
            StringBuilder sb = new StringBuilder();
            // Joins the message of every link in the cause chain, one per line, so nested includes
            // show as a stack, e.g. "\nb.cfg:3 #include c.cfg\nc.cfg:7 error: ...". A link without
            // a message adds "null".
            for (Throwable t = iox; t != null; t = t.getCause()) {
                sb.append('\n').append(t.getMessage());
            }
            throw (IOException) new IOException(sb.toString()).initCause(iox);
        }

        HashSet<String> usedTestSets = new HashSet<>();
        Iterator<ConfigSection> it = sections.values().iterator();

        // remove sections for other test case xml files
        if (testSets == null || testSets.size() == 0) {
            // With no test sets, only the section named exactly "testcases" survives.
            usedTestSets.add(TEST_CASES);
        } else {
            for (String testSet : testSets) {
                // For example, test set "Smoke" selects section "testcases/smoke".
                usedTestSets.add((TEST_CASES + '/' + testSet).toLowerCase().trim());
            }
        }

        while (it.hasNext()) {
            String name = it.next().getName();
            // Any section whose name starts with "testcases" and is not selected is removed. When
            // test sets are given, the plain "testcases" section is dropped as well.
            if (name.startsWith(TEST_CASES) && !usedTestSets.contains(name)) {
                it.remove();
            }
        }

        // Runs while the map is still modifiable and before sealing, so the derived sections are
        // sealed too.
        createAtsLegacy();

        for (ConfigSection section : sections.values()) {
            section.seal();
        }
        // From here on, sections cannot change; createAtsSection only reads it.
        sections = Collections.unmodifiableMap(sections);
    }

    public File lastLogFile() {
        return usedLogFile;
    }

    /**
     * Gets the specified configuration section or a virtual empty section, if the section with this name does not exist.
     *
     * @param name
     *            name of section, not {@code null}
     * @return the section, or a sealed empty section cached per name
     */
    public ConfigSection getSection(String name) {
        // Same normalization as section headers, so "[ Switches ]" and " SWITCHES" both find
        // "switches". A null name throws NullPointerException.
        ConfigSection result = sections.get(name = name.toLowerCase().trim());

        // The lock makes the cache lookup and put one step, so concurrent callers for one name get
        // the same empty section while it is reachable. The synchronized map alone would not do
        // this.
        synchronized (this) {

            Reference<? extends ConfigSection> unusuable;
            // Drops entries whose soft reference was cleared; values().remove matches by reference
            // identity.
            while ((unusuable = emptySectionQueue.poll()) != null) {
                emptySectionCache.values().remove(unusuable);
            }

            SoftReference<ConfigSection> ref;

            // Real sections win. Otherwise the cached empty section is reused if still alive, else
            // a new one is created, sealed and cached. Nothing is ever added to sections here.
            if (result == null && ((ref = emptySectionCache.get(name)) == null || (result = ref.get()) == null)) {
                result = new ConfigSection(name, true);
                result.seal();
                emptySectionCache.put(name, new SoftReference<>(result, emptySectionQueue));
            }
        }
        return result;
    }

    @Override
    public Iterator<ConfigSection> iterator() {
        // Alphabetical by name. After init, the iterator's remove throws
        // UnsupportedOperationException.
        return sections.values().iterator();
    }

    @Override
    public String toString() {
        int numSections = sections.size();
        return "Configuration[" + numSections + (numSections == 1 ? " section]" : " sections]");
    }

    /**
     * Checks whether the provided section is one for classic ATS configuration.
     *
     * @param section
     *            The section to check.
     * @return {@code true} if it is a classic ATS section.
     */
    private static boolean isClassicAtsSection(ConfigSection section) {
        // Names are already lower-cased, so plain equals suffices.
        return section.getName().equals("required") ||
            section.getName().equals("not required") ||
            section.getName().equals("not allowed");
    }

    /**
     * For compatibility, the T-Rex performs classic ATS configuration using the sections {@code required},
     * {@code not required} and {@code not allowed}. If these section do not exist, but the {@code switches} section
     * exists, the configuration sections {@code required}, {@code not required} and {@code not allowed} are created
     * in the configuration model used after initial load.
     */
    private void createAtsLegacy() {
        // All or nothing: the sections are derived only from switches, and only when none of the
        // three classic sections was configured.
        if (!sections.containsKey("switches") ||
            sections.containsKey("not allowed") ||
            sections.containsKey("not required") ||
            sections.containsKey("required")) {
            return;
        }

        ConfigSection switches = sections.get("switches");
        ConfigSection notAllowed = new ConfigSection("not allowed", false);
        ConfigSection notRequired = new ConfigSection("not required", false);
        ConfigSection required = new ConfigSection("required", false);

        for (ConfigSection.Entry entry : switches.entries) {
            String val = entry.value;

            // An entry needs an '=' after its first character; others are skipped. It splits at
            // the last '=', so "A=B=REQ" gives key "A=B" and code "REQ".
            if (val.indexOf("=") > 0) {
                String key = val.substring(0, val.lastIndexOf('='));
                val = val.substring(val.lastIndexOf('=') + 1);

                // Codes are case-sensitive and tested in this order. Starting with "N": "NRQ" is
                // not required, while "N" or "NO" is not allowed. Then "1", "TRUE" or "REQ..." is
                // required, "0" or "FALSE" is not required, and "FBD" or F...B...D is not allowed.
                // Anything else, such as "true", is dropped.
                if (val.startsWith("N")) {
                    if (val.contains("R") && val.contains("Q")) {
                        notRequired.add(key, entry.file, entry.lineNumber);
                    } else {
                        notAllowed.add(key, entry.file, entry.lineNumber);
                    }
                } else if ("1".equals(val) || "TRUE".equals(val) || val.startsWith("REQ")) {
                    required.add(key, entry.file, entry.lineNumber);
                } else if ("0".equals(val) || "FALSE".equals(val)) {
                    notRequired.add(key, entry.file, entry.lineNumber);
                } else if ("FBD".equals(val) || (val.indexOf('F') == 0 && val.contains("B") && val.contains("D"))) {
                    notAllowed.add(key, entry.file, entry.lineNumber);
                }
            }
        }

        // Added even when empty, so once switches exists, all three classic sections exist.
        sections.put("not allowed", notAllowed);
        sections.put("not required", notRequired);
        sections.put("required", required);
    }

    /**
     * Used internally, if the {@code switches} section is dumped to create it before the first ATS section.
     *
     * @param compressed
     *            {@code true} for compressed syntax.
     * @return the configuration section of switches, used for ATS configuration, or {@code null}.
     */
    private ConfigSection createAtsSection(boolean compressed) {
        // Built only for the compressed dump, and only when no real switches section exists.
        // Otherwise the real one is dumped as is and the classic sections are omitted.
        if (sections.containsKey("switches") || !compressed) {
            return null;
        }

        ConfigSection out = new ConfigSection("switches", false);

        // entries are sorted by their value

        TreeMap<String, ConfigSection.Entry> map = new TreeMap<>();

        ConfigSection other = sections.get("not allowed");
        if (other != null) {
            for (ConfigSection.Entry entry : other.entries) {
                // The codes FBD, NRQ and REQ map back to the same sections when read through
                // createAtsLegacy.
                String val = entry.value + "=FBD";
                map.put(val, new ConfigSection.Entry(val, entry.file, entry.lineNumber));
            }
        }

        other = sections.get("not required");
        if (other != null) {
            for (ConfigSection.Entry entry : other.entries) {
                String val = entry.value + "=NRQ";
                map.put(val, new ConfigSection.Entry(val, entry.file, entry.lineNumber));
            }
        }

        other = sections.get("required");
        if (other != null) {
            for (ConfigSection.Entry entry : other.entries) {
                String val = entry.value + "=REQ";
                map.put(val, new ConfigSection.Entry(val, entry.file, entry.lineNumber));
            }
        }

        for (String val : map.keySet()) {
            out.entries.add(map.get(val));
        }

        return out;
    }

    /**
     * Dumps the configuration for producing banner information for the test run log.
     *
     * Basic dump uses the classic ATS syntax for
     * <b>{@code required}</b>, <b>{@code not allowed}</b>, <b>{@code not required}</b>.
     * <p>
     *
     * By using the optional flag, the switches are dumped in a section {@code switches} using key-value pairs.
     *
     * @param ps
     *            printer to dump to
     * @param flags
     *            if length > 0 and value[0] is {@code true}, the {@code switches} syntax is used
     */
    public void dump(PrintStream ps, boolean... flags) {

        // Classic syntax unless the first flag is true. All flags are passed on to each section's
        // dump.
        boolean legacy = (flags.length <= 0) || (!flags[0]);

        ConfigSection atsSection = createAtsSection(!legacy);
        ps.println("Configuration of Test Run (ID: " + TRex.getCurrentTestRun().context.testRunID + ')');
        for (ConfigSection section : this) {
            // In switches syntax, the three classic sections are replaced by the synthetic
            // switches section. It is printed once, in place of the first of them in name order,
            // "not allowed".
            if (!legacy && isClassicAtsSection(section)) {
                if (atsSection != null) {
                    atsSection.dump(ps, flags);
                    atsSection = null;
                }
            } else {
                section.dump(ps, flags);
            }
        }
    }

    /**
     * Dumps the configuration for producing banner information for the test run log.
     *
     * Basic dump uses the classic ATS syntax for
     * <b>{@code required}</b>, <b>{@code not allowed}</b>, <b>{@code not required}</b>.
     * <p>
     *
     * By using the optional flag, the switches are dumped in a section {@code switches} using key-value pairs.
     *
     * @param pw
     *            printer to dump to
     * @param flags
     *            if length > 0 and value[0] is {@code true}, the {@code switches} syntax is used
     */
    public void dump(PrintWriter pw, boolean... flags) {

        // Same logic as the PrintStream overload; keep the three dump methods in step.
        boolean legacy = (flags.length <= 0) || (!flags[0]);

        ConfigSection atsSection = createAtsSection(!legacy);
        pw.println("Configuration of Test Run (ID: " + TRex.getCurrentTestRun().context.testRunID + ')');
        for (ConfigSection section : this) {
            if (!legacy && isClassicAtsSection(section)) {
                if (atsSection != null) {
                    atsSection.dump(pw, flags);
                    atsSection = null;
                }
            } else {
                section.dump(pw, flags);
            }
        }
    }

    /**
     * Dumps the configuration for producing banner information for the test run log.
     *
     * Basic dump uses the classic ATS syntax for
     * <b>{@code required}</b>, <b>{@code not allowed}</b>, <b>{@code not required}</b>.
     * <p>
     *
     * By using the optional flag, the switches are dumped in a section {@code switches} using key-value pairs.
     *
     * @param sb
     *            string buffer to dump to
     * @param flags
     *            if length > 0 and value[0] is {@code true}, the {@code switches} syntax is used
     */
    public void dump(StringBuilder sb, boolean... flags) {
        // Same logic as the PrintStream overload, but the newline after the header is appended
        // explicitly.
        boolean legacy = (flags.length <= 0) || (!flags[0]);

        ConfigSection atsSection = createAtsSection(!legacy);
        sb.append("Configuration of Test Run (ID: ")
                .append(TRex.getCurrentTestRun().context.testRunID)
                .append(")\n");

        for (ConfigSection section : this) {
            if (!legacy && isClassicAtsSection(section)) {
                if (atsSection != null) {
                    atsSection.dump(sb, flags);
                    atsSection = null;
                }
            } else {
                section.dump(sb, flags);
            }
        }
    }

    /**
     * Logging facility at the early stage of the Loader.
     *
     * @param message 
     *          debug message to log
     */
    private void logDebug(String message) {
        // Logged under the pseudo method name "<load>" of this class.
        TRexLogger.LOGGER.logp(LogEvent.DEBUG, Configuration.class, "<load>", message);
    }

    /**
     * Loads a configuration file, adding configuration entries and processing instructions. Included files are nested.
     * Once a configuration file has been included, it is marked as 'loaded' and may never be included again.
     *
     * @param files
     *            set of already loaded configuration files
     * @param file
     *            configuration file to process
     * @param testCases
     *            set of test cases
     *
     * @throws IOException
     *             if there's no file or an I/O exception occurs.
     */
    @SuppressFBWarnings(value = "DM_DEFAULT_ENCODING", justification = "platform default character encoding is OK")
    private void loadConfig(final HashSet<File> files, File file, HashSet<String> testCases) throws IOException {
        // Set once a log header is seen, and stays set for the rest of this file.
        boolean isLogFile = false;

        // In a log file, only the lines from a section header up to the next blank line are read
        // as configuration. In a plain file, every line is.
        boolean isActivePart = true;

        if (!file.exists()) {
            throw new FileNotFoundException("configuration file does not exist: " + file);
        }
        if (!file.isFile()) {
            throw new FileNotFoundException("configuration file is not a file: " + file);
        }
        // files holds canonical paths for the whole load, so including the same file twice fails
        // even without a cycle.
        if (!files.add(file)) {
            throw new UnsupportedOperationException("cannot include (" + file.getPath() + " more than once)");
        }

        LineNumberReader lnr = null;
        ConfigSection currentSection = null;
        try {
            // Reads with the platform default encoding.
            lnr = new LineNumberReader(new FileReader(file));
            String line;
            while ((line = lnr.readLine()) != null) {
                // One-based number of the line just read, used in entries and error messages.
                int lineNumber = lnr.getLineNumber();

                line = line.trim();

                // Blank lines never reach handleConfigLine. In a log file, a blank line ends the
                // active part.
                if (line.length() > 0) {
                    // A line starting with '=' or containing "TRex Log File" marks a log file and
                    // pauses reading until the next '[' header. A "$(" line in a log file ends the
                    // file.
                    if (line.charAt(0) == LOG_HEADER || line.contains("TRex Log File")) {
                        isLogFile = true;
                        usedLogFile = file;
                        isActivePart = false;
                    } else if (line.charAt(0) == BEGIN_SECTION_NAME) {
                        isActivePart = true;
                    } else if (line.startsWith("$(") && isLogFile) {
                        // rest of a log file is ignored
                        break;
                    }

                    if (isActivePart) {

                        // The configuration dump of a log file numbers its entries, e.g.
                        // "0004: Threshold=DEBUG" or ";0012: .classpath=lib"; the numbers are dropped.
                        if (isLogFile) {
                            line = line.replaceFirst("^(;?)\\d+: ", "$1");
                        }

                        // A log-file entry starting with "output" in any case is treated as a path
                        // and rewritten below. It must have '=' plus a '.', '\' or '/' after the
                        // first character.
                        if (isLogFile && line.toLowerCase().startsWith("output") && line.indexOf('=') > 0
                                && (line.indexOf('.') > 0 || line.indexOf('\\') > 0 || line.indexOf('/') > 0)) {

                            // The original line and a note are added to the section with ';' in
                            // front. A current section must exist, since its name is used below.
                            handleNonInstruction(testCases, currentSection, LINE_COMMENT + line, file, lineNumber);

                            handleNonInstruction(testCases, currentSection,
                                    LINE_COMMENT + " [Looks like a file path ...]", file, lineNumber);

                            // The directory is TRex.getOutDir(), else rootPath, else the log
                            // file's own directory.
                            String dir = TRex.getOutDir();
                            if (dir == null) {
                                dir = (rootPath == null)? usedLogFile.getParent(): rootPath;
                            }
                            // An extension is taken if the whole line ends in '.' plus letters or
                            // digits. In the value after the first '=', every other character
                            // becomes '_': "output=C:\x\res.txt" gives "C__x_res_txt.txt". Names
                            // over 50 characters keep '_' plus their last 40.
                            String name = line.matches(".*\\.[A-Za-z0-9]+") ? line.substring(line.lastIndexOf('.')) : "";
                            name = line.substring(line.indexOf('=') + 1).replaceAll("[^A-Za-z0-9]", "_") + name;
                            if (name.length() > 50) {
                                name = '_' + name.substring(name.length() - 40);
                            }
                            // E.g. section "run 1" yields "<dir>/_out__run_1_C__x_res_txt.txt".
                            name = dir + "/_out__" + currentSection.getName().replaceAll("[^A-Za-z0-9]", "_") + '_'
                                    + name;

                            // Parent directories are created, and a name without an extension is
                            // created as a directory itself. The results of mkdirs and mkdir are
                            // not checked.
                            new File(name).getParentFile().mkdirs();
                            if (!name.matches(".*\\.[A-Za-z0-9]+")) {
                                new File(name).mkdir();
                            }

                            // Keeps the key and '=' and swaps in the generated path; the line is
                            // then parsed like any other.
                            line = line.substring(0, line.indexOf('=') + 1) + name;
                        }

                        currentSection = handleConfigLine(files, testCases, currentSection, line, file, lineNumber);
                    }
                } else {
                    // empty lines are ignored but end active part, if currently in log file
                    isActivePart = !isLogFile;
                }
            } // while line = reader.readLine()

        } finally {
            // Closes the reader even when parsing throws.
            if (lnr != null) {
                lnr.close();
            }
        }
    }

    /**
     * Handles a single, trimmed configuration line. No empty lines allowed.
     *
     * @param files
     *            set of already loaded configuration files
     * @param currentSection
     *            current configuration section or {@code null} if outside a section.
     * @param line
     *            line of configuration to parse, may not be {@code null} or 0-length
     * @param file
     *            current configuration file
     * @param lineNumber
     *            current line number
     * @param testCases
     *            set of test cases to register for test case sections
     * @return currentSection, -- changed if new section header occurs
     *
     * @throws IOException
     *             if the instruction cannot be parsed or an I/O exception occurs.
     */
    private ConfigSection handleConfigLine(HashSet<File> files, HashSet<String> testCases, ConfigSection currentSection,
            String line, File file, int lineNumber) throws IOException {
        try {
            // Callers pass only trimmed, non-empty lines, so charAt(0) exists. Comment lines are
            // discarded here.
            switch (line.charAt(0)) {
            case INSTRUCTION:
                handleInstruction(files, testCases, currentSection, line, file, lineNumber);
                break;

            case LINE_COMMENT:
                break;

            default:
                currentSection = handleNonInstruction(testCases, currentSection, line, file, lineNumber);

                break;
            }
            return currentSection;

        } catch (UnsupportedOperationException uox) {
            // Instruction and entry errors become "path:line error: message", without a cause.
            throw new IOException(file.getPath() + ':' + lineNumber + " error: " + uox.getMessage());
        } catch (IOException iox) {
            // Failures from an include are wrapped with this file's location and line, one wrapper
            // per include level.
            throw (IOException) new IOException(file.getPath() + ':' + lineNumber + ' ' + line).initCause(iox);
        }
    }

    /**
     * Handles a single, already trimmed configuration instruction. No empty lines allowed.
     *
     * @param files
     *            set of already loaded configuration files
     * @param testCases
     *            set of test cases to register for test case sections
     * @param currentSection
     *            current configuration section
     * @param line
     *            line of configuration instruction, may not be {@code null} or 0-length and must begin with
     *            <code>#{@link #INSTRUCTION}</code>
     * @param file
     *            current configuration file
     * @param lineNumber
     *            current line number
     *
     * @throws IOException
     *             if the instruction cannot be parsed, the instruction is not recognized or an I/O exception occurs.
     */
    private void handleInstruction(HashSet<File> files, HashSet<String> testCases, final ConfigSection currentSection,
            String line, File file, int lineNumber) throws IOException {

        String parsing = line = line.trim();
        int split = 0;

        if (parsing.length() == 0 || parsing.charAt(0) != INSTRUCTION) {
            throw new UnsupportedOperationException("not an instruction: " + line);
        }
        // A space after '#' is allowed: "# include a.cfg" reads as instruction "include".
        parsing = parsing.substring(1).trim();

        while (split < parsing.length() && !Character.isWhitespace(parsing.charAt(split))) {
            ++split;
        }

        // The first whitespace-free word is the instruction. data is the trimmed rest, or null
        // when there is none.
        String instruction = (split < parsing.length())
                ? parsing.substring(0, split)
                : parsing;

        instruction = instruction.toLowerCase();
        String data = (split < parsing.length()) ? parsing.substring(split).trim() : null;

        try {
            // Case-insensitive: "#Clear_Section" matches CLEAR_SECTION. An unknown word, or a bare
            // "#", makes valueOf throw IllegalArgumentException, which is turned into an
            // UnsupportedOperationException below.
            switch (Instruction.valueOf(instruction.toUpperCase())) {

            case CLEAR_SECTION:
                if (data != null) {
                    throw new UnsupportedOperationException("configuration instruction cannot have arguments: " + line);
                }
                if (currentSection == null) {
                    throw new UnsupportedOperationException("#" + instruction
                            + " cannot be outside a configuration section: " + line);
                }
                currentSection.clear(file, lineNumber);
                logDebug(line);
                break;

            case REMOVE_ENTRY:
                if (currentSection == null) {
                    throw new UnsupportedOperationException("#" + instruction
                            + " cannot be outside a configuration section: " + line);
                }
                if (data == null || data.length() == 0) {
                    throw new UnsupportedOperationException("no entry (to remove) specified: " + line);
                }
                currentSection.removeEntry(data, file, lineNumber);
                logDebug(line);

                break;

            case REMOVE_KEY:
                if (currentSection == null) {
                    throw new UnsupportedOperationException("#" + instruction
                            + " cannot be outside a configuration section: " + line);
                }
                if (data == null || data.length() == 0) {
                    throw new UnsupportedOperationException("no key (to remove) specified: " + line);
                }
                currentSection.removeKey(data, file, lineNumber);
                logDebug(line);

                break;

            case INCLUDE:
                // Quotes become spaces and are trimmed off, so "\"sub/a.cfg\"" reads as sub/a.cfg.
                // A quote inside the name leaves a space.
                data = (data == null) ? "" : data.replace('"', ' ').trim();
                if (data.length() == 0) {
                    throw new UnsupportedOperationException("no include file specified: " + line);
                }
                File include;
                include = new File(data);
                // Relative names resolve against the including file's directory, not the working
                // directory. The canonical form lets the duplicate check see through different
                // spellings.
                include = include.isAbsolute() ? include : new File(file.getParentFile(), data);
                include = include.getCanonicalFile();

                logDebug("including from '" + include + '\'');
                // The included file starts without a current section and must open its own.
                // Afterwards, the including file continues in its own section, since this method
                // does not change it.
                loadConfig(files, include, testCases);
                logDebug("closing '" + include + '\'');

                break;

            // instruction was found, but not handled
            default:
                // Unreachable while every constant has a case; a new constant without one fails
                // here.
                throw new IllegalStateException("unknown configuration instruction: #" + instruction);
            }

        } catch (IllegalArgumentException iax) {
            throw new UnsupportedOperationException("not a valid configuration instruction: " + line, iax);
        }
    } // to handle instructions

    /**
     * Handles a single, trimmed non-instruction configuration line.
     *
     * @param testCases
     *            set of test cases
     * @param currentSection
     *            current configuration section or {@code null} if outside a section.
     * @param line
     *            line of a non-instruction to parse, may not be {@code null} or 0-length
     * @param file
     *            current configuration file
     * @param lineNumber
     *            current line number
     * @return currentSection, -- changed if new section header occurs
     *
     * @throws UnsupportedOperationException
     *             not a section, but also cannot be an entry, because outside a section
     */
    private ConfigSection handleNonInstruction(final HashSet<String> testCases, ConfigSection currentSection,
            String line, File file, int lineNumber) {
        // new section?
        if (line.charAt(0) == BEGIN_SECTION_NAME && line.charAt(line.length() - 1) == END_SECTION_NAME) {
            // "[ Switches ]" gives "switches". A header for an existing name reopens that section
            // and appends to it.
            String name = line.substring(1, line.length() - 1).toLowerCase().trim();
            if (name.length() == 0) {
                throw new UnsupportedOperationException("section cannot be without name: " + line);
            }
            currentSection = sections.get(name);
            if (currentSection == null) {
                currentSection = new ConfigSection(name, false);
                sections.put(name, currentSection);
            }
            logDebug('[' + name + ']');
        } else {
            // add to current section, or error:
            if (currentSection == null) {
                throw new UnsupportedOperationException("entry cannot be outside a section: " + line);
            }

            // In test case sections with a non-empty filter, a line not starting with '.' is
            // commented out unless it, or its part after the last '.', equals a selected test
            // case. With {"Foo"}, "a.b.Foo" stays and "a.b.Bar" becomes ";a.b.Bar".
            if (currentSection.getName().startsWith(TEST_CASES) && testCases.size() > 0 && line.charAt(0) != '.'
                    && !testCases.contains(line)
                    && !testCases.contains(line.substring(line.lastIndexOf('.') + 1))) {
                line = LINE_COMMENT + line;
            }

            currentSection.add(line, file, lineNumber, rootPath);

            logDebug(line);
        }
        return currentSection;
    }

} // Configuration
