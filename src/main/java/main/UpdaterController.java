/*
 * Brings the working directory in line with a remote file list. Pressing start runs a background
 * Task that first hashes every local file with MD5 into fileHashLocal. It then reads the expected
 * path-to-hash list from resources/hashes.txt into fileHashServer, downloads changed and missing
 * files from baseUrl, and deletes local files that the list does not name. The maps, the digest
 * and the reader are fields shared by that Task and its helpers, and every UI change made from the
 * worker goes through Platform.runLater. The state field gates the buttons: it stays "pre" until
 * the Task succeeds and then becomes "ok", after which confirming launches the executable and
 * exits.
 */
package main;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXProgressBar;

import io.sentry.Sentry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Paint;
import javafx.stage.Stage;

import javax.net.ssl.HttpsURLConnection;

public class UpdaterController {
    @FXML
    private AnchorPane rootAnchor;
    @FXML
    private JFXButton submitBtn;

    @FXML
    private JFXButton cancelBtn;

    @FXML
    private JFXProgressBar progressBar;

    @FXML
    private Label fileLabel;

    @FXML
    private Label stateLabel;

    @FXML
    private Label nameFile;

    private File hashCodesFileLocal;
    /**
     * One digest instance is reused for every file, which works because digest() resets it after
     * each hash.
     */
    private MessageDigest md5Digest;
    /**
     * Opened on the worker thread in start and read to the end by putHashCodeFileServer.
     */
    private FileInputStream myReader;
    /**
     * Keys are paths relative to the working directory joined with "/", and values are lowercase
     * hex MD5 strings.
     */
    private HashMap<String, String> fileHashLocal;
    /**
     * Filled from hashes.txt. updateAllFiles removes every key that also exists locally, so the
     * keys left afterwards are files with no local copy.
     */
    private HashMap<String, String> fileHashServer;
    /**
     * Holds "pre" before a successful update and after a failed one, and "ok" once the Task
     * succeeds.
     */
    private String state;
    /**
     * Offset of the mouse press inside the scene, which keeps the window at the same spot under
     * the cursor while it is dragged.
     */
    private double anchorX;
    private double anchorY;

    /**
     * Relative paths are appended to it directly, so it needs a trailing slash.
     */
    private String baseUrl = System.getProperty("updater.baseUrl", "https://assets.example/desktop/");

    public void initialize() {
        state = "pre";
    }


    @FXML
    void rootAnchorDrag(MouseEvent event) {
        // The window position is the screen point minus the press offset. For example, a press at
        // scene (30, 10) followed by a drag to screen (500, 300) puts the window at (470, 290).
        Stage stage = (Stage) submitBtn.getScene().getWindow();
        stage.setX(event.getScreenX() - anchorX);
        stage.setY(event.getScreenY() - anchorY);
    }

    @FXML
    void rootAnchorPress(MouseEvent event) {
        anchorX = event.getSceneX();
        anchorY = event.getSceneY();
    }

    /**
     * Each line holds a path and a hash separated by one backslash, since the regex "\\\\" matches
     * a single backslash. The line "lib/a.jar\ff00" therefore maps "lib/a.jar" to "ff00".
     */
    private void putHashCodeFileServer() {
        Scanner scanner = new Scanner(myReader);
        while (scanner.hasNextLine()) {
            String line = scanner.nextLine();
            fileHashServer.put(line.split("\\\\")[0], line.split("\\\\")[1]);
        }
        scanner.close();
        try {
            myReader.close();
        } catch (IOException e) {
            Sentry.captureException(e);
        }
    }

    /**
     * Walks the tree depth-first and builds relativePath with "/". The root call passes "", so
     * top-level entries get their bare names, for example "lib" and then "lib/a.jar".
     */
    private void findAllFile(File file, String relativePath) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                nameFile.setText(file.getName());
            }
        });
        // Skipped entries are never recorded, so updateAllFiles neither downloads nor deletes
        // them, and a skipped directory drops its whole subtree. The contains checks match
        // anywhere in the path.
        if (relativePath.equals("clientDb") || relativePath.contains("objectbox-jni-windows") || relativePath.equals("updater.jar") || relativePath.equals("resources/config.properties") || relativePath.equals("resources/hashes.txt") || relativePath.equals("HashForUpdate.jar") || relativePath.contains("git")) {
            System.out.println("unnecessary file: " + relativePath);
            return;
        }
        if (file.isFile()) {
            try {

                String checksum = getFileChecksum(md5Digest, file);
                // An unreadable file is left out of the map, so it counts as absent and is
                // downloaded again if hashes.txt lists it.
                fileHashLocal.put(relativePath, checksum);

            } catch (IOException e) {
                System.out.println(file.getName() + "  : error");
                e.printStackTrace();
            }
        } else {
            File[] files = file.listFiles();
            for (File curFile : files) {
                if (!relativePath.isEmpty()) {
                    findAllFile(curFile, relativePath + "/" + curFile.getName());
                } else {
                    findAllFile(curFile, curFile.getName());
                }
            }
        }
    }

    /**
     * Reads the file in 1024-byte chunks so that large files are never held in memory whole.
     */
    private String getFileChecksum(MessageDigest digest, File file) throws IOException {
//Get file input stream for reading the file content
        FileInputStream fis = new FileInputStream(file);

//Create byte array to read data in chunks
        byte[] byteArray = new byte[1024];
        int bytesCount = 0;

//Read file data and update in message digest
        while ((bytesCount = fis.read(byteArray)) != -1) {
            digest.update(byteArray, 0, bytesCount);
        }

//close the stream; We don't need it now.
        fis.close();

//Get the hash's bytes
        byte[] bytes = digest.digest();

//Convert the hash bytes to hexadecimal format
        StringBuilder sb = new StringBuilder();
        // Each byte becomes exactly two lowercase hex digits: adding 0x100 forces three digits and
        // substring(1) drops the leading "1". For example, 0x0a gives 266, which is "10a" and is
        // kept as "0a", while -1 masks to 255, giving "1ff", kept as "ff".
        for (int i = 0; i < bytes.length; i++) {
            sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
        }

//return complete hash
        return sb.toString();
    }

    /**
     * Three phases run in a fixed order. First, local files whose hash differs are overwritten and
     * files not on the list are queued for removal. Second, the leftover list entries are
     * downloaded. Third, the deletions run. A download error is rethrown and stops everything, so
     * deletions happen only after every download has succeeded.
     */
    private void updateAllFiles() throws IOException {
        ArrayList<String> removedFiles = new ArrayList<>();
        float sum = 0;
        // Progress is sum/count, so the third of four files shows 0.75.
        float count = fileHashLocal.size();
        for (String fileRelative : fileHashLocal.keySet()) {
            sum++;
            // The queued Runnable needs effectively final copies, because sum changes on every
            // iteration.
            float finalSum = sum;
            float finalCount = count;
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    fileLabel.setText(fileRelative);
                    progressBar.setProgress(finalSum / finalCount);
                }
            });
            if (fileHashServer.get(fileRelative) != null) {
                if (!fileHashLocal.get(fileRelative).equals(fileHashServer.get(fileRelative))) {
                    try {
                        System.out.println("download file: " + fileRelative);
                        download(fileRelative, fileRelative);
                    } catch (IOException e) {
                        e.printStackTrace();
                        throw e;
                    }
                }
                // Removing the key here is what lets the second loop treat every remaining key as
                // a new file.
                fileHashServer.remove(fileRelative);
            } else {
                removedFiles.add(fileRelative);
            }
        }
        sum = 0;
        // Progress restarts from zero for the new-file phase. If there are no new files, this loop
        // does not run.
        count = fileHashServer.size();
        for (String fileName : fileHashServer.keySet()) {
            sum++;
            float finalSum = sum;
            float finalCount = count;
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    fileLabel.setText(fileName);
                    progressBar.setProgress(finalSum / finalCount);
                }
            });
            try {
                download(fileName, fileName);
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
        for (String path : removedFiles) {
            try {
                // A failed delete is reported to Sentry and the loop moves on to the next path.
                Files.delete(Path.of(path));
            } catch (IOException e) {
                Sentry.captureException(e);
                System.out.println("cannot delete file: " + path);
            }
            System.out.println("delete file: " + path);
        }
        try {
            // Because the list is removed after a full update, the next start fails when it tries
            // to open it, unless a new list has been provided.
            Files.delete(Path.of("resources/hashes.txt"));
        } catch (IOException e) {
            Sentry.captureException(e);
            System.out.println("cannot delete file: " + "resources/hashes.txt");
        }
    }

    /**
     * outputPath picks the local target and inputPath is appended to baseUrl. updateAllFiles
     * passes the same relative path for both.
     */
    public void download(String outputPath, String inputPath) throws IOException {
        Path baseDir = Paths.get("").toAbsolutePath().normalize();
        Path target = baseDir.resolve(outputPath).normalize();
        // Normalizing the path and then checking the prefix rejects targets outside the working
        // directory. For example, "../x.jar" throws before any request is made.
        if (!target.startsWith(baseDir)) {
            throw new IOException("invalid file path: " + outputPath);
        }
        URL input = new URL(baseUrl + inputPath);
        System.out.println("input : " + input);
        HttpURLConnection connection;
        // HttpsURLConnection extends HttpURLConnection, so both branches fit one variable. Any
        // other scheme returns without writing a file or throwing.
        if ("http".equals(input.getProtocol())) {
            connection = (HttpURLConnection) input.openConnection();
        } else if ("https".equals(input.getProtocol())) {
            connection = (HttpsURLConnection) input.openConnection();
        } else {
            System.err.println("UNSUPPORTED PROTOCOL!");
            return;
        }
        connection.connect();
        // Integer division groups status codes: 200 and 206 both give 2 and pass, while 404 gives
        // 4 and throws.
        if (connection.getResponseCode() / 100 != 2) {
            System.out.println("connection error");
            throw new IOException(connection.getResponseCode() + connection.getResponseMessage());
        }
        File file = target.toFile();
        // Creates missing parent folders so that files in new subdirectories can be written.
        file.getParentFile().mkdirs();

        long contentLength = connection.getContentLengthLong();
        System.out.println("Content Length = " + contentLength + " bytes.");

        try (InputStream in = connection.getInputStream();
             FileOutputStream out = new FileOutputStream(file)) {
            int totalRead = 0;
            byte[] buffer = new byte[1024];
            // an unknown length (-1) is read until the end of the stream
            while (contentLength < 0 || totalRead < contentLength) {
                int read = in.read(buffer);

                if (read == -1) {
                    break;
                }

                out.write(buffer, 0, read);

                // accumulate total bytes read:
                totalRead += read;
                System.out.println("Downloading>>total read is " + totalRead + " bytes.");
            }
            // A stream that ends early, for example after 500 of 1000 announced bytes, counts as a
            // failure. When the length is -1, this check never fires.
            if (totalRead < contentLength) {
                throw new IOException("incomplete download: " + inputPath);
            }
            System.out.println("Download finished!\nTotal Read = " + totalRead);
        } catch (IOException ex) {
            file.delete();
            throw ex;
        }
    }

    private void closeAndRunZiType() {
        System.out.println("run exe");
        try {
            File currentFolder = new File(".");
            System.out.println(currentFolder.getCanonicalPath());
            System.out.println(currentFolder.getAbsolutePath());
            // Starts the executable in the current folder and then exits. If exec throws, the exit
            // is skipped and the error text appears in stateLabel.
            Runtime.getRuntime().exec("ZiType.exe", null, new File(currentFolder.getCanonicalPath()));
            System.exit(0);
        } catch (IOException e) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    stateLabel.setText(e.getMessage());
                    stateLabel.setVisible(true);
                    System.out.println("message : " + e.getMessage());
                }
            });
            e.printStackTrace();
        }
    }

    @FXML
    void cancel(ActionEvent event) {
        // Only in "pre" does cancel skip the update and launch the program. In "ok" it does
        // nothing.
        if (state.equals("pre")) {
            closeAndRunZiType();
        }
    }

    @FXML
    public void start(ActionEvent event) {
        stateLabel.setText("در حال اماده سازی");
        stateLabel.setTextFill(Paint.valueOf("#fafafa"));
        if (state.equals("pre")) {
            stateLabel.setVisible(true);
            // The parent of the absolute "." is the working directory itself, for example "/app/."
            // gives "/app". This is the root that findAllFile scans.
            File file = new File(".");
            Path currentRelativePath = Paths.get("");
            String s = currentRelativePath.toAbsolutePath().toString();
            System.out.println("s:" + s);
            System.out.println("file = " + file.getAbsoluteFile().getParent());
            String currentFolder = file.getAbsoluteFile().getParent();
            System.out.println("current root : " + currentFolder);
            // The order matters: the local scan and the list read must both finish before
            // updateAllFiles compares the two maps.
            Task task = new Task() {
                @Override
                protected Object call() throws Exception {
                    try {
                        md5Digest = MessageDigest.getInstance("MD5");
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                    try {
                        myReader = new FileInputStream("resources/hashes.txt");
                        System.out.println("Successfully wrote to the file.");
                    } catch (IOException e) {
                        System.out.println("An error occurred.");
                        e.printStackTrace();
                        // A missing hashes.txt fails the Task before any control is locked or any
                        // file is scanned.
                        throw e;
                    }
                    // Fresh maps on each run mean a retry after a failure starts empty.
                    fileHashLocal = new HashMap<>();
                    fileHashServer = new HashMap<>();
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            cancelBtn.setVisible(false);
                            submitBtn.setDisable(true);
                            stateLabel.setVisible(true);
                            progressBar.setDisable(false);
                            // A negative progress value shows an indeterminate bar, because the
                            // number of files is not yet known during the scan.
                            progressBar.setProgress(-1);
                        }
                    });
                    File file = new File(currentFolder);
                    findAllFile(file, "");
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            stateLabel.setText("در حال گرفتن تغییرات...");
                        }
                    });
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            cancelBtn.setVisible(false);
                            submitBtn.setDisable(true);
                            stateLabel.setVisible(true);
                            progressBar.setDisable(false);
                        }
                    });
                    putHashCodeFileServer();
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            stateLabel.setText("در حال بروز رسانی...");
                        }
                    });
                    updateAllFiles();
                    return null;
                }
            };
            runATask(task);
        } else if (state.equals("ok")) {
            closeAndRunZiType();
        }
    }

    public void runATask(Task<Void> task) {
        // The handlers are registered before the thread starts, and the Task runs them on the FX
        // thread, so they can touch controls directly.
        task.setOnSucceeded((event) -> {
            // Switching to "ok" makes the next submit click launch the program instead of updating
            // again.
            state = "ok";
            stateLabel.setText("بروز رسانی با موفقیت انجام شد.");
            stateLabel.setTextFill(Paint.valueOf("#fff59d"));
            submitBtn.setText("تایید");
            submitBtn.setDisable(false);
            try {
                myReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        });

        task.setOnCancelled((event) -> {
            System.out.println("cancel");
        });

        // state stays "pre", so the re-enabled submit button reruns the whole update, and the
        // visible cancel button allows launching without updating.
        task.setOnFailed((event) -> {
            task.getException().printStackTrace();
            Sentry.captureException(task.getException());
            System.out.println("failed");
            submitBtn.setDisable(false);
            cancelBtn.setVisible(true);
            stateLabel.setText("بروز رسانی انجام نشد.");
            stateLabel.setTextFill(Paint.valueOf("#fff59d"));
        });

        Thread th = new Thread(task);
        // As a daemon, the worker does not by itself keep the JVM alive.
        th.setDaemon(true);
        th.start();
    }

}
