package oracle.iam.connectors.genericws.buildutils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Matcher;

public class GenerateWSConnector {

    /**
     * length of short code argument
     */
    private static final int SHORT_CODE_LENGTH = 4;

    /**
     * length of long code argument
     */
    private static final int LONG_CODE_LENGTH = 13;

    /**
     * name of system property for log file
     */
    private static final String LOG_FILE_SYSTEM_PROPERTY = "genericws.log.file";

    /**
     * name of system property for log level
     */
    private static final String LOG_LEVEL_SYSTEM_PROPERTY = "genericws.log.level";

    /**
     * Regular expression for short code
     */
    private static final String SHORT_CODE_REGEX = "@\\{WS_SHORT_CODE\\}";

    /**
     * Regular expression for long code
     */
    private static final String LONG_CODE_REGEX = "@\\{WS_LONG_CODE\\}";

    /**
     * Regular expression for Composite.xml
     */
    private static final String SOA_PROJECT_NAME_REGEX = "@\\{WS_SOA_CODE\\}";

    /**
     * Regular expression for short code for resources bundles
     */
    private static final String RESOURCES_SHORT_CODE_REGEX = "_WS";

    /**
     * Regular expression for long code for resources bundles
     */
    private static final String RESOURCES_LONG_CODE_REGEX = "Web-Service-User";

    /**
     * Folder name where all the temaplates are stored
     */
    private static final String TEMPLATES_FOLDER_NAME = "templates";

    /**
     * Template file for Connector ConnectorConfig.xml
     */
    private static final String TEMPLATE_DM_FILE = TEMPLATES_FOLDER_NAME + File.separator
            + "ConnectorConfig.template";

    /**
     * Template file for Connector ConnectorInstaller.xml
     */
    private static final String TEMPLATE_CI_FILE = TEMPLATES_FOLDER_NAME + File.separator
            + "ConnectorInstaller.template";

    /**
     * Template SOA project name
     */
    private static final String TEMPLATE_PROJECT_NAME = "OIMWSConnector";

    /**
     * Template SOA Project template location
     */
    private static final String TEMPLATE_SOA_PROJECT_FOLDER = TEMPLATES_FOLDER_NAME + File.separator
            + TEMPLATE_PROJECT_NAME;

    /**
     * Template Composite.xml file
     */
    private static final String TEMPLATE_COMPOSITE_XML = TEMPLATES_FOLDER_NAME + File.separator
            + "composite.template";

    /**
     * Template JDeveloper project file
     */
    private static final String TEMPLATE_PROJECT_JPR = TEMPLATES_FOLDER_NAME + File.separator
            + "ConnectorSOAProject.template";
    /**
     * RESOURCES Folder
     */
    private static final String RESOURCES_FOLDER = "resources";

    /**
     * Prefix of resources bundles template files
     */
    private static final String RESOURCES_BUNDLE_TEMPLATE_PREFIX = "GenericWS";

    /**
     * Target location where DM zip contents will be stored after replacing variables
     */
    private static final String TARGET_DM_FOLDER = "xml";

    /**
     * Target location where CI zip contents will be stored after replacing variables
     */
    private static final String TARGET_CI_FOLDER = "configuration";

    /**
     * Target location where SOA Project contents will be stored after replacing variables
     */
    private static final String TARGET_SOA_PROJECT_FOLDER = "soa" + File.separator + "project";

    /**
     * Suffix of target Deployment Manager XML
     */
    private static final String DM_FILENAME_SUFFIX = "-ConnectorConfig.xml";

    /**
     * Suffix of target Connector Installer XML
     */
    private static final String CI_FILENAME_SUFFIX = "-CI.xml";

    /**
     * Suffix of target SOA project folder name
     */
    private static final String SOA_PROJECT_FOLDER_SUFFIX = "WSConnector";

    /**
     * JDev project extenstion
     */
    private static final String JDEV_PROJ_EXTENSION = ".jpr";

    /**
     * Name of the SOA composite file
     */
    private static final String SOA_COMPOSITE_XML = "composite.xml";

    // logger
    private static Logger logger = Logger.getLogger(GenerateWSConnector.class.getName());

    /**
     * Constructor; made private to prevent this class from getting instantiated.
     */
    private GenerateWSConnector() {

    }

    /**
     * @param args command line arguments: long code and short code
     */
    public static void main(String... args)

    {
        // IOException must be caught before Exception. Only the generic branch prints the usage
        // text, so file errors show just their message.
        try {
            // first initialize the logger.
            initializeLogger();

            // check all the arguments are correct
            validateArguments(args);

            String longCode = args[0];
            // The short code is upper-cased only after validation, so the file names and replaced
            // text always use capitals. For example, "gap" becomes "GAP".
            String shortCode = args[1].toUpperCase();

            showMessage("Creating Connector zip for " + longCode + " Generic Webservice Connector");

            // variables are setup in the following HashMap

            HashMap<String, String> replaceMap = new HashMap<String, String>();

            replaceMap.put(LONG_CODE_REGEX, longCode);
            replaceMap.put(SHORT_CODE_REGEX, shortCode);

            // For the short code "GAP", this gives xml/GAP-ConnectorConfig.xml. The xml folder
            // must already exist, because the writer does not create parent folders.
            String targetDMFile = TARGET_DM_FOLDER + File.separator + shortCode + DM_FILENAME_SUFFIX;

            generateFromTemplate(TEMPLATE_DM_FILE, targetDMFile, replaceMap);
            showMessage(" Generated Deployment Manager XML (" + targetDMFile + ") for " + longCode
                    + " Webservice..");

            String targetCIFile = TARGET_CI_FOLDER + File.separator + shortCode + CI_FILENAME_SUFFIX;

            generateFromTemplate(TEMPLATE_CI_FILE, targetCIFile, replaceMap);
            showMessage(" Generated Connector Installer XML (" + targetCIFile + ") for " + longCode
                    + " Webservice..");

            renameSOAProject(replaceMap);

            generateResourceBundles(replaceMap);
            showMessage(" Generated Resource Bundles for " + longCode + " Webservice..");

            showMessage("Connector zip for " + longCode + " Webservice Connector created successfully.");

        }
        // In case of issues while reading DM/CI template and writing to target DM/CI files.
        catch (IOException ioe) {
            logger.log(Level.SEVERE, "IOException :: ", ioe);
            System.err.println(ioe.getMessage());
       }
        // Exceptions in creating Connector zip
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception :: ", e);
            System.out.println("ERROR : " + e.getMessage());
            System.out.println("-------------------------------------------------------------------------------");
            // The command name in the usage text is only printed. Nothing here checks how the tool
            // was started.
            System.out.println("Usage : build-connector.sh/bat \"<LongCode>\" \"<ShortCode>\"");
            System.out.println("Note : \"<ShortCode>\" should be within " + SHORT_CODE_LENGTH + " characters "
                    + "and must not contain spaces.");
            System.out
                    .println("       \"<LongCode>\" should be within " + LONG_CODE_LENGTH + " characters.");
            System.out.println("Eg., build-connector.sh/bat \"Google Apps\" \"GAP\"");
            System.out.println("-------------------------------------------------------------------------------");

            // flush stdout before exiting
            System.out.flush();

        }
    }

    /**
     * This method copies contents of source folder to destination folder.
     * 
     * @param source source folder whose contents are to be copied
     * @param dest destination folder in which contents are to be copied
     * @throws IOException in case of issues while copying contents
     */
    private static void copyFolder(File source, File dest) throws IOException {
        // A source that does not exist is not a directory, so it falls through to FileInputStream,
        // which throws FileNotFoundException.
        if (source.isDirectory()) {
            // if directory not exists, create it
            if (!dest.exists()) {
                dest.mkdirs();
            }

            // list all the directory contents
            String files[] = source.list();

            for (String file : files) {
                // construct the src and dest file structure
                File sourceFile = new File(source, file);
                File destFile = new File(dest, file);

                // recursive copy
                copyFolder(sourceFile, destFile);
            }
        }
        else {
            // if file, then copy it
            InputStream in = new FileInputStream(source);
            OutputStream out = new FileOutputStream(dest);

            byte[] buffer = new byte[1024];

            int length = 0;
            // read returns -1 at end of stream. Because the buffer is never empty, it never
            // returns 0.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }

            in.close();
            out.close();
        }

    }

    /**
     * This method accepts template file name, replace map - that contains variables that are to be replaced and tarfet
     * file name.
     * 
     * It then reads the template file contents and replaces variables from replace map and stores the result to target
     * file.
     * 
     * @param templateFile template file name
     * @param targetFile target file name
     * @param replaceMap contains variables to be replaced as keys and values as their corresponding values
     * 
     * @throws IOException in case of issues while generating target file.
     */
    private static void generateFromTemplate(final String templateFile, final String targetFile,
            final HashMap<String, String> replaceMap) throws IOException {

        // resolve canonical paths of the template and target files
        String locTemplateFile = new File(templateFile).getCanonicalPath();
        // Relative paths resolve against the working directory, so the tool must be run from the
        // folder that holds templates, resources, xml and configuration.
        String locTargetFile = new File(targetFile).getCanonicalPath();

        logger.log(Level.INFO, "Template file :: {0}", locTemplateFile);
        logger.log(Level.INFO, "Replace Map :: {0} ", replaceMap);
        logger.log(Level.INFO, "Target DM FileName :: {0}", locTargetFile);

        BufferedReader bufferedReader = null;
        BufferedWriter bufferedWriter = null;

        try {
            bufferedReader = new BufferedReader(new FileReader(locTemplateFile));
            bufferedWriter = new BufferedWriter(new FileWriter(locTargetFile));

            String line = null;

            while ((line = bufferedReader.readLine()) != null) {
                bufferedWriter.write(replaceString(line, replaceMap));
                // readLine strips line terminators, so every line, including the last one, is
                // written with "\n" whatever the platform separator is.
                bufferedWriter.write("\n");
            }

        }
        catch (IOException ioe) {
            logger.log(Level.SEVERE, "IOException while generating " + locTargetFile, ioe);
            throw ioe;
        }
        finally {
            // Closing the writer flushes its buffer. Until then, the target file may be
            // incomplete.
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
                if (bufferedWriter != null) {
                    bufferedWriter.close();
                }
            }
            catch (IOException ioe) {

            }
        }
    }

    /**
     * This method generates resource bundles for the connector from template resource bundles
     * 
     * @param replaceMap Map of variables that are to be replaced in thr template.
     * @throws IOException in case of issues while generating resource bundles.
     */
    private static void generateResourceBundles(HashMap<String, String> replaceMap) throws IOException {

        // Resource bundles get the long code with each whitespace character turned into a hyphen,
        // unlike the SOA project name, which removes whitespace. For example, "Google Apps"
        // becomes "Google-Apps" in place of "Web-Service-User".
        String longCode = replaceMap.get(LONG_CODE_REGEX).replaceAll("\\s", "-");
        String shortCode = replaceMap.get(SHORT_CODE_REGEX);

        // variables are setup in the following HashMap

        HashMap<String, String> resourcesReplaceMap = new HashMap<String, String>();

        // Every "_WS" in the bundle text becomes "_" plus the short code, for example "_GAP".
        resourcesReplaceMap.put(RESOURCES_SHORT_CODE_REGEX, "_" + shortCode);
        resourcesReplaceMap.put(RESOURCES_LONG_CODE_REGEX, longCode);

        try {
            File resourcesFolder = new File(RESOURCES_FOLDER);

            // listFiles returns null when the folder is missing or unreadable. That case is turned
            // into an IOException so the caller sees the failure.
            File[] resourceBundles = resourcesFolder.listFiles();
            if (resourceBundles == null) {
                throw new IOException("Unable to read folder " + resourcesFolder.getCanonicalPath());
            }

            for (File resourceBundle : resourceBundles) {
                // only process files with "GenericWS" prefix in it.
                String resourceBundleFileName = resourceBundle.getName();
                // Only plain files named with the template prefix are processed. Generated bundles
                // start with the short code instead, so a rerun does not treat them as templates.
                if (resourceBundle.isFile()
                        && resourceBundleFileName.startsWith(RESOURCES_BUNDLE_TEMPLATE_PREFIX)) {
                    String sourceFile = resourceBundle.getPath();
                    // "Generic" is replaced in the path relative to the working folder, so the
                    // output sits beside its template. For example, resources/GenericWS.properties
                    // becomes resources/GAPWS.properties.
                    String targetFile = sourceFile.replace("Generic", shortCode);
                    generateFromTemplate(sourceFile, targetFile, resourcesReplaceMap);
                }
            }
        }
        catch (IOException ioe) {
            logger.log(Level.WARNING, "IOException while generating Resource Bundle.", ioe);
            throw ioe;
        }
    }

    /**
     * This method initializes logger with log level and logfile taken as system properties. by default, log file is
     * generic-ws.log and default log level is all.
     * 
     * In case of issues, this method doesn't throw any Exception. they are just eaten up in catch block.
     */
    private static void initializeLogger() {
        try {
            String logFileName = System.getProperty(LOG_FILE_SYSTEM_PROPERTY,
                    "generic-ws.log");
            String logLevel = System.getProperty(LOG_LEVEL_SYSTEM_PROPERTY, "ALL");

            // The log file path is relative to the working directory unless the system property
            // gives an absolute one.
            FileHandler handler = new FileHandler(logFileName);

            handler.setFormatter(new SimpleFormatter());
            logger.addHandler(handler);
            // Log records stay out of the console, because showMessage already prints user-facing
            // text to stdout.
            logger.setUseParentHandlers(false);
            // The handler is attached before the level is parsed. An unknown level name throws
            // here and is swallowed, leaving file logging at the logger's inherited level.
            logger.setLevel(Level.parse(logLevel));
        }
        catch (Exception e) {
            // eat up all the exceptions; fail silently in case of any issues
        }
    }

    /**
     * This method renames SOA project directory as well as JPR file.
     * 
     * @param replaceMap Map of variables holding the long code of the connector
     * @throws Exception in case of any issues in renaming SOA project
     */
    private static void renameSOAProject(HashMap<String, String> replaceMap) throws Exception {
        String longCode = replaceMap.get(LONG_CODE_REGEX);

        // For example, "Google Apps" gives "GoogleAppsWSConnector". This names both the project
        // folder and its .jpr file.
        String renameString = removeWhiteSpace(longCode) + SOA_PROJECT_FOLDER_SUFFIX;

        logger.log(Level.INFO, "SOA Project rename String :: {0}", renameString);

        File sourceFolder = new File(TEMPLATE_SOA_PROJECT_FOLDER).getCanonicalFile();
        logger.log(Level.INFO, "SOA Template project location :: {0} ", sourceFolder);

        File targetFolder = new File(TARGET_SOA_PROJECT_FOLDER, renameString).getCanonicalFile();
        logger.log(Level.INFO, "Copying contents from {0} to {1}", new Object[] { sourceFolder, targetFolder });

        // The copy must run first, because it creates the target folder that composite.xml and the
        // .jpr file are then written into.
        copyFolder(sourceFolder, targetFolder);
        showMessage(" Copied SOA JDeveloper project..");

        // Composite.xml and .jpr files
        HashMap<String, String> soaReplaceMap = new HashMap<String, String>();
        // The same name is substituted into both composite.xml and the .jpr template.
        soaReplaceMap.put(SOA_PROJECT_NAME_REGEX, renameString);

        // This points to the same folder as targetFolder, written relative to the working
        // directory.
        String targetFolderString = TARGET_SOA_PROJECT_FOLDER + File.separator + renameString;
        String targetCompositeFile = targetFolderString + File.separator + SOA_COMPOSITE_XML;

        generateFromTemplate(TEMPLATE_COMPOSITE_XML, targetCompositeFile, soaReplaceMap);
        showMessage(" Generated composite.xml (" + targetCompositeFile + ") for " + longCode
                + " Webservice..");

        // JPR file
        String targetJPRFile = targetFolderString + File.separator + renameString + JDEV_PROJ_EXTENSION;

        generateFromTemplate(TEMPLATE_PROJECT_JPR, targetJPRFile, soaReplaceMap);
        showMessage(" Generated SOA Jdeveloper project file (" + targetJPRFile + ") for " + longCode
                + " Webservice..");

        // delete template jpr file.
        new File(targetFolder, TEMPLATE_PROJECT_NAME + JDEV_PROJ_EXTENSION).delete();

    }

    /**
     * This method accepts sourceLine and HashMap contains keys,values.
     * 
     * Keys represent regular experssions and values represents strings with which regular expression matched string in
     * source lines is replaced.
     * 
     * In case of no match between keys of map and source line String, source string is returned as is.
     * 
     * @param sourceLine Source line in which text is to be replaced.
     * @param replaceMap contains keys(regex),values(string with which regex matched string is to be replaced).
     * @return String with replaced with appropriate string. In case of no match, original string is itself returned.
     */
    private static String replaceString(String sourceLine, final HashMap<String, String> replaceMap) {

        // Entries are applied in HashMap iteration order, which is unspecified. The result is only
        // order-independent while no value contains another key's pattern.
        Iterator<Map.Entry<String, String>> iterator = replaceMap.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, String> replaceEntry = iterator.next();

            // Keys are regular expressions, which is why the braces in the placeholder constants
            // are escaped. Values are quoted so that a "$" or "\" in a code is written literally
            // rather than read as a group reference.
            sourceLine = sourceLine.replaceAll(replaceEntry.getKey(),
                    Matcher.quoteReplacement(replaceEntry.getValue()));

        }

        return sourceLine;
    }

    /**
     * This method writes the message onto stdout and also into log file with level INFO.
     * 
     * @param message message to be logged along with INFO level
     */
    private static void showMessage(final String message) {
        System.out.println(message);
        logger.log(Level.INFO, message);
    }

    /**
     * This method removes all the whitespaces from input string
     * 
     * @param string String from which whitespaces to be removed
     * @return Equivalent String without whitespaces
     */
    private static String removeWhiteSpace(String string) {
        return string.replaceAll("\\s", "");
    }

    /**
     * This method validates the arguments. It verifies the length of short code, whether it contains whitespaces,
     * whether any command line arguments are missing, long code length.
     * 
     * @param args command line arguments to be validated
     * @throws Exception in case of any issue with the command line arguments
     */
    private static void validateArguments(String... args) throws Exception {

        // Exactly two arguments are required, so the indexing in main cannot go out of bounds.
        if (args.length != 2) {
            throw new IllegalArgumentException("Invalid command line arguments.");
        }
        String longCode = args[0];
        String shortCode = args[1];

        // log the long code, short code
        logger.log(Level.INFO, "WS Connector Long Code :: {0}", longCode);
        logger.log(Level.INFO, "WS Connector Short Code :: {0}", shortCode);
        

        // Checks run in this order and only the first failure is reported. Lengths count chars,
        // and empty codes pass.
        if (shortCode.length() > SHORT_CODE_LENGTH) {
            throw new Exception("\"ShortCode\" argument should be within " + SHORT_CODE_LENGTH
                    + " characters only.");
        }
        else if (longCode.length() > LONG_CODE_LENGTH) {
            throw new Exception("\"LongCode\" argument should be within " + LONG_CODE_LENGTH
                    + " characters only.");
        }
        else if (shortCode.indexOf(" ") != -1) {
            throw new Exception("\"ShortCode\" argument should not contain whitespaces. "
                    + "Provide a valid code");
        }

    }
}
