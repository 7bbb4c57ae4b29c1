/*
 * Command-line tool that uploads the current log, the rotated .1 log if present, and
 * config.properties to a log upload service with HTTP PUT. main first asks on the console for an
 * optional email, then postLogToServer finds each file and sends them one after another, all with
 * the same timestamp in seconds. A non-200 reply stops the remaining uploads through
 * LogPostFailed. Progress is printed to standard output and errors go to the logger.
 */
package vc.bjn.catalyst.listenerservice.logging;

import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Pattern;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vc.bjn.catalyst.remote.http.HttpClientConfig;

/**
 * This class handles posting log files to the log server.  It will post <code>listenerService.log</code> and if available
 * <code>listenerService.log.1</code> from the <code>logs</code> subdirectory.  The <code>logs</code>
 * subdirectory in the working directory will take precedence over the <code>logs</code>  subdirectory in the directory
 * containing the running jar file.
 *
 */
public class LogSender {
    private static final String CONFIG_FILENAME = "config.properties";
    private static final Logger LOGGER = LoggerFactory.getLogger(LogSender.class);
    private static final String LOG_SUBDIR = "logs";
    private static final String LOG_FILENAME = "listenerService.log";
    private static final String LOG_UPLOAD_URI = "https://logupload.example/put-handler.php";
    /**
     * Query parameter names sent with every upload.
     */
    private static final String PARAM_TIMESTAMP = "timestamp", PARAM_TYPE = "type", PARAM_EMAIL = "email", PARAM_FILENAME = "filename";
    private static final String EMAIL_PATTERN =
            "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
                    + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    private static final Pattern EMAIL_REGEX = Pattern.compile(EMAIL_PATTERN);
    private static final int STATUS_OK = 200;


    /**
     * An extension of "" gives logs/listenerService.log and ".1" gives logs/listenerService.log.1.
     */
    private Path getLogPath(String extension) {
        return findPath(LOG_SUBDIR, LOG_FILENAME + extension);
    }

    private Path getConfigPath() {
        return findPath(CONFIG_FILENAME);
    }

    /**
     * The executable location is the parent of the code source path, i.e. the directory holding
     * the jar; null means the file exists in neither place, which callers treat as missing.
     */
    private Path findPath(String... pathComponents) {
        Path execLocation = appendPaths(
                Paths.get(LogSender.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getParent(), pathComponents);  // Find by executable location
        Path workingLocation = appendPaths(Paths.get("."), pathComponents);  // Find by working directory

        if (Files.exists(workingLocation)) {
            return workingLocation;
            // Entire directory path is appended to execLocation. Hence checking both if they are exists. Using working directory log files will take precedence.
        }else if(Files.exists(execLocation)){
            return execLocation;
        } else {
            return null;
        }
    }

    /**
     * Resolves the components in order, e.g. "." with "logs" and "listenerService.log" gives
     * ./logs/listenerService.log.
     */
    private Path appendPaths(Path basePath, String... pathComponents) {
        Path workingPath = basePath;
        for (String path : pathComponents) {
            workingPath = workingPath.resolve(path);
        }
        return workingPath;
    }

    /**
     * The main log and the config file are required and the .1 log is optional; nothing is
     * uploaded until all of them have been looked up.
     */
    private void postLogToServer(String email) {
        Path logPath = getLogPath("");
        if (logPath == null) {
            LOGGER.error("Couldn't find " + LOG_FILENAME + "; try running this command from the Listener Service directory.");
            return;
        }
        File logFile = logPath.toFile();
        String logFileName = logFile.getName();
        Path logPath1 = getLogPath(".1");
        File logFile1 = logPath1 == null ? null : logPath1.toFile();
        String logFileName1 = logFile1 == null ? null : logFile1.getName();
        Path configPath = getConfigPath();
        if (configPath == null) {
            LOGGER.error("Couldn't find " + CONFIG_FILENAME + "; try running this command from the Listener Service directory.");
            return;
        }
        // Seconds since the epoch, computed once so every upload of one run carries the same
        // value.
        long timestamp = System.currentTimeMillis() / 1000;
        try {
            postToLogServer(timestamp, email, logFileName, logFile);
            if (logFileName1 != null) {
                postToLogServer(timestamp, email, logFileName1, logFile1);
            }
            // The config file is uploaded under the name comment.txt.
            postToLogServer(timestamp, email, "comment.txt", configPath.toFile());
            System.out.println("Logs submitted successfully.  Thank you!");
        } catch (ProcessingException | LogPostFailed e) {
            LOGGER.error("Posting logs failed; exception follows:", e);
        } catch (FileNotFoundException e) {
            LOGGER.error("Unable to locate a file to send to the log server");
        }
    }

    /**
     * Unchecked, so it leaves postToLogServer without a throws clause and is caught in
     * postLogToServer.
     */
    private static class LogPostFailed extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private LogPostFailed() {
            super("Got back a non-200 response from the log server");
        }
    }

    private Response postToLogServer(long timestamp, String email, String filename, File file) throws FileNotFoundException {
        System.out.print("Submitting " + file + "...");
        System.out.flush();
        // A new client is built for each file and closed in the finally block, even when the
        // upload fails.
        HttpClientConfig clientConfig = new HttpClientConfig();
        clientConfig.setUseGzip(true);
        Client client = clientConfig.httpClient(null);
        Response response = null;
        try (FileInputStream stream = new FileInputStream(file)) {
            response = client.target(LOG_UPLOAD_URI)
                    .queryParam(PARAM_TIMESTAMP, timestamp)
                    .queryParam(PARAM_TYPE, "Catalyst-ListenerService")
                    .queryParam(PARAM_EMAIL, email)
                    .queryParam(PARAM_FILENAME, filename)
                    .request()
                    .put(Entity.entity(stream, MediaType.TEXT_PLAIN));
            // Only exactly 200 counts as success; e.g. 201 or 204 raises LogPostFailed.
            if (response.getStatus() != STATUS_OK) {
                LOGGER.error("Got a failed status from uploading logs; please try again another time.");
                throw new LogPostFailed();
            } else {
                System.out.println(" OK!");
                System.out.flush();
            }
        } catch (FileNotFoundException e) {
            // Rethrown so the caller reports a missing file; the only other IOException here comes
            // from closing the stream, and it is just logged.
            throw e;
        } catch (IOException e) {
            LOGGER.error("Unable to close file {} cleanly.", file, e);
        } finally {
            client.close();
        }
        return response;
    }

    private String readEmail() {
        String email = "";
        boolean validEmail = false;
        // System.console() is null when there is no interactive terminal: then no email is asked for.
        Console console = System.console();
        if (console == null) {
            return null;
        }
        // Loops until the trimmed input is empty, meaning no email, or matches the pattern; any
        // other input prompts again.
        while (!validEmail) {
            console.printf("Enter an email address for this report, or just press enter for none: ");
            email = console.readLine();
            // A null readLine at end of input means no email, as the caller takes it.
            if (email == null) {
                return null;
            } else {
                email = email.trim();
                if (email.length() == 0) {
                    validEmail = true;
                }
                if (EMAIL_REGEX.matcher(email).matches()) {
                    validEmail = true;
                }
            }
            if (!validEmail) {
                console.printf("That doesn't look like a valid email address. Please try again.");
            }
        }
        return email;
    }

    public void readEmailAndSendLogs() {
        String email = readEmail();
        // No console or end of input gives null, which becomes an empty string, so the email
        // parameter is still sent.
        if (email == null) {
            email = "";
        }
        postLogToServer(email);
    }

    /**
     * Arguments are ignored.
     */
    public static void main(String[] args) throws IOException {
        LogSender logSender = new LogSender();
        logSender.readEmailAndSendLogs();
    }
}
