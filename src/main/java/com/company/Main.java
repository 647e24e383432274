/*
 * Reads a violations CSV whose path is typed on standard input, and for each row after the header
 * runs runaql.py under python3 twice, once per config column, against the row's apk. Each row
 * becomes a LineObject whose log and output paths come from those runs. Per-row files live under
 * ViolationInformation/outputs/violation_<id>/, whose outputs and logfile folders makeRequiredDirs
 * creates before anything is written there. Once every row is handled, makeCSVFile writes the
 * header and one filled line per row to a new originals_filled.csv.
 */
package com.company;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class Main {
    public static void main(String[] args) {
        Scanner lineInput = new Scanner(System.in);
        boolean haveFile = false;
        File inputFile = null;
        // Re-prompts until the path names a readable regular file, so a directory or a missing
        // path loops again.
        while (!haveFile) {
            System.out.println("Enter file path for .csv that contains original violations");
            String fileName = lineInput.nextLine();
            inputFile = new File(fileName);
            haveFile = inputFile.isFile() && inputFile.canRead();
            if (!haveFile) {
                System.out.println("\nCouldn't find file, try again");
            }
        }
        Scanner inputFileScanner = null;
        try {
            inputFileScanner = new Scanner(inputFile);
        } catch (FileNotFoundException e) {

        }
        // The first line is kept as the header and copied unchanged to the output; a file with no
        // lines makes nextLine throw NoSuchElementException.
        String header = inputFileScanner.nextLine();
        ArrayList<LineObject> violationArray = new ArrayList<>();
        int i;
        int count = 1;
        while (inputFileScanner.hasNextLine()) {
            String consideration = inputFileScanner.nextLine();
            // Fields are split at every comma and split drops trailing empty fields; a row needs
            // at least nine fields or the constructor call throws ArrayIndexOutOfBoundsException.
            String[] considerationArr = consideration.split(",");
            System.out.println("Currently Generating for #" + count);
            LineObject violation = new LineObject(considerationArr[0], considerationArr[1], considerationArr[2], considerationArr[3], considerationArr[4], considerationArr[5], considerationArr[6], considerationArr[7], considerationArr[8]);
            // Columns 9 to 17 are skipped because makeCSVFile writes its own nine values there
            // (four paths, then five fixed values); e.g. a 20-field row gives restOfLine
            // ",c18,c19".
            for(i=18;i<considerationArr.length;i++) {
                violation.restOfLine = violation.restOfLine + "," + considerationArr[i];
            }
            violationArray.add(violation);
            try {
                // The violation is added to the list before the run, so an IOException only prints
                // its trace and the row is still written, with any path field not yet set printed
                // as "null".
                runAQLScript(considerationArr[0], considerationArr[1], considerationArr[2], considerationArr[3], violation);
            } catch (IOException e) {
                e.printStackTrace();
            }
            count++;
        }
        try {
            makeCSVFile(header, violationArray);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void makeCSVFile(String header, ArrayList<LineObject> list) throws IOException {
        String csvdir = "ViolationInformation/csvfile/";
        File csvFile = new File(csvdir+"originals_filled.csv");
        // On a first run mkdirs also makes originals_filled.csv itself an empty directory; the
        // exists check then deletes it, or the previous run's file, so createNewFile can make a
        // fresh file.
        csvFile.mkdirs();
        if(csvFile.exists()) {
            csvFile.delete();
        }
        csvFile.createNewFile();
        FileWriter writer = new FileWriter(csvFile);
        writer.write(header);
        writer.write(System.getProperty("line.separator"));
        // Each line holds 18 columns, the nine input values, the four generated paths and the five
        // fixed values, followed by restOfLine.
        for(LineObject x : list) {
                String outputLine = "";
                outputLine += x.order + ",";
                outputLine += x.apk + ",";
                outputLine += x.generating_script1 + ",";
                outputLine += x.generating_script2 + ",";
                outputLine += x.t1 + ",";
                outputLine += x.t2 + ",";
                outputLine += x.s1 + ",";
                outputLine += x.s2 + ",";
                outputLine += x.timesAppeared + ",";
                outputLine += x.lf1 + ",";
                outputLine += x.lf2 + ",";
                outputLine += x.outputf1 + ",";
                outputLine += x.outputf2 + ",";
                outputLine += "BLANK,";
                outputLine += "BLANK,";
                outputLine += "FALSE,";
                outputLine += "NA," ;
                outputLine += "BLANK";
                outputLine = outputLine + x.restOfLine;
                writer.write(outputLine);
                writer.write(System.getProperty("line.separator"));
        }
        writer.flush();
        writer.close();
    }

    public static void runAQLScript(String id, String apk, String generatingConfig1, String generatingConfig2, LineObject violation) throws IOException {
        // Directories come first because createAndStoreOutputFile and copyAndMoveLogFiles write
        // into outputs and logfile without creating them.
        makeRequiredDirs(id);
        // Arguments passed separately so values from the CSV are not re-tokenized
        String[] command1 = {"python3", "runaql.py", generatingConfig1, apk, "-f"};
        String[] command2 = {"python3", "runaql.py", generatingConfig2, apk, "-f"};
        // catchOutput reads each process to its end and waits for its exit, so the second script
        // starts only after the first has finished.
        Process command1Run = Runtime.getRuntime().exec(command1);
        String command1Out = catchOutput(command1Run);
        Process command2Run = Runtime.getRuntime().exec(command2);
        String command2Out = catchOutput(command2Run);
        // The apk's file name starts after the last slash, e.g. "apps/x.apk" gives "x"; with no
        // slash it is the whole name.
        violation.lf1 = copyAndMoveLogFiles(id, generatingConfig1, 1, violation.apk.substring(violation.apk.lastIndexOf("/") + 1).replace(".apk", ""));
        // A failed copy for config 1 throws out of this method, leaving lf2 and both output paths
        // unset on the violation.
        violation.lf2 = copyAndMoveLogFiles(id, generatingConfig2, 2, violation.apk.substring(violation.apk.lastIndexOf("/") + 1).replace(".apk", ""));
        // Output files are named after each config's base name, so two configs with the same file
        // name write the same path and the second replaces the first.
        violation.outputf1 = createAndStoreOutputFile(id, command1Out, generatingConfig1);
        violation.outputf2 = createAndStoreOutputFile(id, command2Out, generatingConfig2);
    }

    public static String catchOutput (Process process) throws IOException {
        BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
        BufferedReader error = new BufferedReader(new InputStreamReader(process.getErrorStream()));
        // stderr is read on its own thread while stdout is read here, so a runner that fills the
        // stderr pipe cannot block. Error lines still come after the separator header.
        CompletableFuture<String> errors = CompletableFuture.supplyAsync(() -> error.lines().map(line -> line + "\n").collect(Collectors.joining()));
        String output = "";
        String line;
        while ((line=input.readLine()) != null) {
            output += line + "\n";
        }
        output += "\n\nError Messages from AQL:\n";
        // join waits for the stderr thread, so the returned text holds all of stdout, then the
        // header, then all of stderr.
        output += errors.join();
        input.close();
        error.close();
        process.getOutputStream().close();
        // The run has ended, and its log is written, before the caller copies the log.
        process.onExit().join();
        return output;
    }

    public static String createAndStoreOutputFile(String id, String output, String config) throws IOException {
        // The config path needs ".xml". The name starts after the last slash, if any, e.g.
        // "cfg/a.xml" gives ".../outputs/a_aql_output.txt".
        String filePath = "ViolationInformation/outputs/violation_" + id + "/outputs/" + config.substring(config.lastIndexOf("/") + 1, config.indexOf(".xml")) + "_aql_output.txt";
        File newFile = new File(filePath);
        if(newFile.exists()) {
            newFile.delete();
        }
        newFile.createNewFile();
        FileWriter writer = new FileWriter(newFile);
        writer.write(output);
        writer.flush();
        writer.close();
        // Returns an absolute path, while copyAndMoveLogFiles returns a path relative to the
        // working directory.
        return newFile.getAbsolutePath();
    }

    public static void makeRequiredDirs(String id) {
        String violationFilePath = "ViolationInformation/outputs/violation_" + id + "/";
        File f = new File(violationFilePath);
        // mkdirs also creates the ViolationInformation/outputs parents, which the two mkdir calls
        // below need; each call does nothing if its folder already exists.
        f.mkdirs();
        violationFilePath = "ViolationInformation/outputs/violation_" + id + "/outputs/";
        f = new File(violationFilePath);
        f.mkdir();
        violationFilePath = "ViolationInformation/outputs/violation_" + id + "/logfile/";
        f = new File(violationFilePath);
        f.mkdir();
    }

    public static String copyAndMoveLogFiles(String id, String configFile, int config, String apk) throws IOException {
        String sourceFilePath = getLogFileName(configFile, apk);
        // No log is named, so there is none to copy and no log path to record.
        if (sourceFilePath.isEmpty()) {
            return null;
        }
        // The config number keeps the two logs apart, e.g. config 2 gives "config_2logfile.txt".
        String targetFile = "ViolationInformation/outputs/violation_" + id + "/logfile/" + "config_" + config + "logfile.txt";
        Path source = Paths.get(sourceFilePath);
        Path target = Paths.get(targetFile);
        // A missing source throws NoSuchFileException, which reaches main's catch for that row.
        Files.copy(source,target, StandardCopyOption.REPLACE_EXISTING);
        return targetFile;
    }

    private static String getLogFileName(String configFile, String apkFilename) {
        String name = "";
        Path configPath = Paths.get(configFile);
        Scanner sc = null;
        try {
            sc = new Scanner(configPath.toFile());
            String line = "";
            boolean found = false;
            // Scanning stops at the first line that holds a result element.
            while (sc.hasNextLine() && !found) {
                line = sc.nextLine().trim();
                Pattern pat = Pattern.compile(".*<result>(.*)</result>.*");
                Matcher m = pat.matcher(line);
                if (m.matches()) {
                    // Eight is the length of "<result>" and nine of "</result>", so this takes the
                    // element's text when the trimmed line ends with the closing tag, e.g.
                    // "<result>logs/x.txt</result>" gives "logs/x.txt".
                    name = line.substring(line.indexOf("<result>") + 8, line.length() - 9);
                    // The placeholder becomes the apk's file name without ".apk", as passed in
                    // from runAQLScript.
                    name = name.replace("%APP_APK_FILENAME%", apkFilename);
                    found = true;
                }
            }
        } catch (FileNotFoundException e) {
            // A missing config file only prints a trace; name stays empty, so copyAndMoveLogFiles
            // returns null, as it does when no result line is found.
            e.printStackTrace();
        } finally {
            if (sc != null) {
                sc.close();
            }
        }
        return name;
    }

}
