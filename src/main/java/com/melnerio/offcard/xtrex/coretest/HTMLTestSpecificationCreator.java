package com.melnerio.offcard.xtrex.coretest;

import com.melnerio.offcard.trex.core.Acceptor;
import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.TestElementAnchor;
import com.melnerio.offcard.trex.core.documentation.HTMLFormatter;
import com.melnerio.offcard.trex.core.documentation.TestDescription;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.monitor.AbstractTestController;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.lang.annotation.Annotation;
import java.util.ArrayDeque;
import java.util.HashMap;

/**
 * This test controller creates a test specification in HTML format from all test elements involved in a test
 * run. It can also disable test execution.
 */
public class HTMLTestSpecificationCreator extends AbstractTestController implements Configurable {


    /**
     * True if a test specification shall be created, false otherwise.
     */
    private boolean createTestSpec;


    /**
     * The directory where to output the test specification.
     */
    private File outputDir;


    /**
     * True if a test specification for the test preparation shall be created, false otherwise.
     */
    private boolean includePreparation;


    /**
     * True if test execution is enabled, false otherwise.
     */
    private boolean executeTests;


    /*
     * The file to write the TOC to.
     */
    private PrintWriter indexFile;


    /**
     * The name of the test suite whose specification is created.
     */
    private String testSuiteTitle;


    /**
     * The current classification numbers as stack.
     */
    private ArrayDeque<Integer> numbers = new ArrayDeque<Integer>();


    /**
     * The index file and the classification numbers of each test set begun, by origin.
     */
    private HashMap<ConfigSection, PrintWriter> indexFiles = new HashMap<ConfigSection, PrintWriter>();
    private HashMap<ConfigSection, ArrayDeque<Integer>> numberings = new HashMap<ConfigSection, ArrayDeque<Integer>>();


    /**
     * {@inheritDoc}
     */
    public void configure(ConfigSection mySection, Configuration allConfig) {
        // Any warning below clears createTestSpec. A missing or non-directory OutputDirectory
        // therefore turns generation off, while ExecuteTests keeps its own setting.
        createTestSpec = mySection.getValue("CreateTestSpecification", false);
        outputDir = mySection.getValue("OutputDirectory", (File) null);
        includePreparation = mySection.getValue("IncludeTestPreparation", false);
        executeTests = mySection.getValue("ExecuteTests", true);
        if (createTestSpec) {
            if (outputDir == null) {
                warning("cannot create test specification, no OutputDirectory specified");
            } else if (!outputDir.isDirectory()) {
                warning("cannot create test specification, OutputDirectory (" + outputDir + ") is not set to an existing directory");
            }
        }
        // Execution is switched off independently of specification creation, so a run can generate
        // pages without executing tests.
        if (!executeTests) {
            // Logged directly: warning() would also turn specification creation off.
            LogUtil.logWarning(HTMLTestSpecificationCreator.class.getSimpleName() + ": test execution has been disabled");
        }
    }


    /**
     * {@inheritDoc}
     */
    public void init(TestElementAnchor root, String testRunID) {
        // outputDir is dereferenced only while createTestSpec is still true, and configure clears
        // the flag when outputDir is null. The directory test is repeated here because the
        // directory may have changed since configuration.
        if (createTestSpec && outputDir.isDirectory()) {
            try {
                createTestSpec(root);
            } catch(Throwable t) {
                // The stack trace is written into the index page of the current test set so the
                // failure shows in the generated output; it is also logged.
                if (indexFile != null) {
                    indexFile.println("<B><PRE>");
                    t.printStackTrace(indexFile);
                    indexFile.println("</PRE></B>");
                }
                LogUtil.logWarning(HTMLTestSpecificationCreator.class.getSimpleName() + ": failed to create test specification for test suite " + testSuiteTitle);
            }
            // Every test set's index file is closed here. createTestSpec keeps them open, since
            // elements of a test set may follow again after those of another origin.
            for (PrintWriter index : indexFiles.values()) {
                index.println(HTMLFormatter.getDocumentTail());
                index.close();
            }
            indexFile = null;
        }
    }


    /**
     * {@inheritDoc}
     */
    public boolean allowExecution(TestElementAnchor teAnchor) {
        return executeTests;
    }


    /**
     * Logs a warning and disables the creation of the test specification.
     * @param message the warning message.
     */
    private void warning(String message) {
        // A warning ends generation: once createTestSpec is false no more files are written in
        // this run. Test execution is unaffected.
        LogUtil.logWarning(HTMLTestSpecificationCreator.class.getSimpleName() + ": " + message);
        createTestSpec = false;
    }


    /*
     * The formatter for converting test descriptions into HTML.
     */
    private HTMLFormatter formatter = new HTMLFormatter();


    /**
     * Formats the test description of a test element in HTML and adds a TOC entry.
     * @param tea the test element anchor.
     */
    @SuppressFBWarnings(value = "DM_DEFAULT_ENCODING", justification = "platform default character encoding is OK")
    private void createTestSpec(final TestElementAnchor tea) {
        // Synthetic elements, and preparation elements unless IncludeTestPreparation is set, get
        // no page and no number. Their children are still visited below.
        if (createTestSpec && !tea.isSynthetic() && (includePreparation || !tea.isTestPreparation())) {
            // The origin is compared by reference, so a new index file starts for each
            // ConfigSection instance that the elements come from.
            ConfigSection origin = tea.getOrigin();
            // check if we moved to another test set and need to create its index file
            if (origin != currentOrigin) {
                // The old index file stays open; a test set begun before goes on with its own
                indexFile = indexFiles.get(origin);

                // analyze new test set
                String path = origin.getName().toLowerCase();
                // The lowercased name is "testcases" or "testcases" plus one separator and a suite
                // path; for example "TestCases/Foo" gives "foo". The bare root gets the title
                // "<?>" and writes into outputDir itself. Any other name, such as
                // "testpreparations", is the title itself.
                testSuiteTitle = "testcases".equals(path) ? "<?>" : path.startsWith("testcases") ? path.substring("testcases".length() + 1) : path;
                currentOrigin = origin;
                currentSpecDir = "<?>".equals(testSuiteTitle) ? outputDir : new File(outputDir, testSuiteTitle);

                // create directory, or remove the old HTML files from it, unless the test set was
                // begun before: then its pages stay and its numbering goes on
                if (indexFile != null) {
                    numbers = numberings.get(origin);
                } else if (currentSpecDir.isFile()) {
                    warning("desired test specification directory (" + currentSpecDir + ") is a file");
                } else if (currentSpecDir.isDirectory()) {
                    // Only .html files directly in the directory are deleted, so pages from an
                    // earlier run cannot remain beside new ones. Subdirectories and other files
                    // are kept.
                    for (File htmlFile : currentSpecDir.listFiles(new FileFilter() {
                        @Override
                    public boolean accept(File f) {
                            return f.isFile() && f.getName().toLowerCase().endsWith(".html");
                        }
                    } )) {
                        if (!htmlFile.delete()) {
                            warning("failed to delete " + htmlFile);
                        }
                    }
                } else if(!currentSpecDir.mkdirs()) {
                    warning("failed to create desired test specification directory (" + currentSpecDir + ')');
                }

                // create new index file
                if (createTestSpec && indexFile == null) {
                    try {
                        indexFile = new PrintWriter(new File(currentSpecDir, "index.html"));
                        indexFiles.put(origin, indexFile);
                        indexFile.println(HTMLFormatter.getDocumentHead(testSuiteTitle + " - Test Specification"));
                        indexFile.println("<H2 ALIGN=CENTER>" + HTMLFormatter.htmlEncode("Test Specification of Test Suite " + testSuiteTitle) + "</H2>");
                        indexFile.println("<HR>");
                        // Numbering restarts at "1." for each test set, so section numbers are
                        // local to one index file. Levels still open from another origin (an
                        // included test preparation) stay as 0, which the numbers leave out.
                        int openLevels = numbers.size() - 1;
                        numbers = new ArrayDeque<Integer>();
                        numberings.put(origin, numbers);
                        while (openLevels-- > 0) numbers.add(0);
                        numbers.add(1);
                        indexFile.println("<DL>");
                        indexFile.println("<DT><FONT SIZE=\"-1\"><B>Version:</B></FONT>\n<DD>");
                        for(String version: new CoreLoggingHandler.TestSetInfo(origin).classPathElementVersions) {
                            // Only the part after the last backslash is kept, so "lib\x.jar" is
                            // shown as "x.jar". A backslash at index 0 leaves the text unchanged.
                            if(version.indexOf('\\') > 0) version = version.substring(version.lastIndexOf('\\') + 1);
                            indexFile.println(version + "<BR>");
                        }
                        indexFile.println("<FONT SIZE=\"1\">&nbsp;</FONT></DL>");
                        indexFile.println("<HR>");
                    } catch (FileNotFoundException fnfx) {
                        warning("failed to create file (" + new File(currentSpecDir, "index.html") + ')');
                    }
                }
            }

            // A warning above ends generation and leaves no index file to write to.
            if (!createTestSpec) return;

            // compute file and HTML header number
            StringBuilder number = new StringBuilder();
            StringBuilder name = new StringBuilder();
            // Each stack level but 0 adds one component. With numbers [2, 3] the header is "2.3." and
            // the file name starts with "2_3_".
            for(Integer n : numbers) {
                if(n == 0) continue;
                number.append(n).append('.');
                name.append(n).append('_');
            }
            // Characters other than ASCII letters and digits become '_' so the short ID can be
            // used in a file name. The numeric prefix keeps names apart when two IDs map to the
            // same text.
            for(char c : tea.getElementShortID().toCharArray())
                name.append((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') ? c : '_');
            name.append(".html");

            // create index entry
            indexFile.print(number);
            indexFile.print(" Test ");
            indexFile.print(tea.isTestCase() ? "Case " : tea.isTestScenario() ? "Scenario " : "Preparation ");
            indexFile.print("<A HREF=\"");
            indexFile.print(name);
            indexFile.print("\">");
            indexFile.print(HTMLFormatter.htmlEncode(tea.getElementShortID()));
            indexFile.println("</A><BR>");

            // write detailed HTML page for this test element
            PrintWriter elementFile = null;
            try {
                elementFile = new PrintWriter(new File(currentSpecDir, name.toString()));
                elementFile.println(HTMLFormatter.getDocumentHead(tea.getElementShortID() + " - Test Specification"));
                elementFile.println("<TABLE ALIGN=\"center\" WIDTH=\"100%\" BORDER=\"0\"><TR>");
                elementFile.println("  <TD ALIGN=\"left\">Test Suite</TD>");
                elementFile.println("  <TD ALIGN=\"right\"><A HREF=\"index.html\">" + HTMLFormatter.htmlEncode(testSuiteTitle) + "</A></TD>");
                elementFile.println("</TR></TABLE>");
                elementFile.println("<HR>");
                elementFile.println("<H3 ALIGN=LEFT>" + number + " Test " + (tea.isTestCase() ? "Case " : tea.isTestScenario() ? "Scenario " : "Preparation ") + HTMLFormatter.htmlEncode(tea.getElementShortID()) + "</H3>");
                elementFile.println("<HR>");
                int acceptors = 0;
                for(Annotation anno : tea.getElementAnnotations()) {
                    if(anno.annotationType().isAnnotationPresent(Acceptor.class)) {
                        elementFile.println("<FONT SIZE=\"-1\"><CODE>" + HTMLFormatter.htmlEncode(LogUtil.toString(anno)) + "</CODE></FONT><BR>");
                        acceptors++;
                    }
                }
                if(acceptors > 0) elementFile.println("<HR>");
                // A failing description spoils only this element's page. The trace is written into
                // the page and generation continues with the next element.
                try {
                    elementFile.println(formatter.format(new TestDescription(tea)));
                } catch(Throwable t) {
                    elementFile.println("<B><PRE>");
                    t.printStackTrace(elementFile);
                    elementFile.println("</PRE></B>");
                    LogUtil.logWarning(HTMLTestSpecificationCreator.class.getSimpleName() + ": failed to create test specification for test element " + tea.getElementName());
                }
                elementFile.println(HTMLFormatter.getDocumentTail());
            } catch (FileNotFoundException fnfx) {
                warning("failed to create file (" + new File(currentSpecDir, name.toString()) + ')');
            } finally {
                // The file is closed even when writing threw, so no handle stays open.
                if(elementFile != null) elementFile.close();
            }
        }

        // enter the children of this element into the TOC
        if (createTestSpec) {
            // A new level is pushed for the children of a numbered element. Skipped elements push
            // nothing, so their children are numbered at the skipped element's level. The stack is
            // this element's test set's, which a child from another origin replaces in numbers.
            ArrayDeque<Integer> levels = numbers;
            if(!tea.isSynthetic() && (includePreparation || !tea.isTestPreparation())) levels.add(1);
            for (TestElementAnchor child : tea) createTestSpec(child);
            if(!tea.isSynthetic() && (includePreparation || !tea.isTestPreparation())) {
                // The children's level is popped and this element's counter advanced. After an
                // element numbered "1." with three children, the stack [1, 4] becomes [2], so the
                // next sibling is "2.".
                levels.removeLast();
                levels.add(levels.removeLast() + 1);
            }
        }
    }


    /**
     * The origin of the test set whose specification is currently generated.
     */
    private ConfigSection currentOrigin = null;


    /**
     * The directory for the currently generated test specification.
     */
    private File currentSpecDir;

}
