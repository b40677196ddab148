/*
 * Tests the updater window end to end against a local HTTP server that serves files from a sibling
 * served folder, whose address reaches the updater through the updater.baseUrl system property.
 * Each test writes served files, local files and a hashes list into the working folder, opens the
 * window, and presses buttons on the FX thread. It then polls labels or button text until the
 * expected state appears. Tests whose button makes the process exit run this class's main in a
 * child JVM inside a temp folder and check the log file that run leaves.
 */
package main;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Runs in a scratch app folder (surefire's working directory) against a file server on 127.0.0.1. */
class UpdaterTest {
    /**
     * Text the submit button shows once an update has finished; tests poll for it before pressing
     * submit again.
     */
    static final String CONFIRM = "تایید";
    /**
     * Resolved against the test JVM's working directory, so it stays the same when a child JVM
     * runs in a temp folder, because the server lives in this JVM.
     */
    static final Path served = Path.of("../served");
    /**
     * Concurrent because the handler adds from server threads while test threads read and clear
     * it.
     */
    static final Set<String> requested = ConcurrentHashMap.newKeySet();

    @BeforeAll
    static void serve() throws IOException {
        // Port 0 lets the system pick a free port; the real one is read back when the base URL is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requested.add(exchange.getRequestURI().getPath());
            // Stripping the leading slash makes the path relative, so "/lib/new.txt" resolves to
            // ../served/lib/new.txt.
            Path file = served.resolve(exchange.getRequestURI().getPath().substring(1));
            if (Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                // cut.txt breaks off one byte short, as when the connection drops
                exchange.sendResponseHeaders(200, body.length + (file.endsWith("cut.txt") ? 1 : 0));
                exchange.getResponseBody().write(body);
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        // The trailing slash lets the updater append relative list paths directly to the base URL.
        System.setProperty("updater.baseUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @Test
    void startShowsUndecoratedWindowWithIcon() throws Exception {
        Stage stage = open();
        assertTrue(stage.isShowing());
        assertEquals(StageStyle.UNDECORATED, stage.getStyle());
        assertFalse(stage.getIcons().isEmpty());
        // Read on the FX thread: the initial state has both buttons visible, the progress bar
        // disabled and the status label hidden.
        assertTrue(fx(() -> node(stage, "submitBtn").isVisible() && node(stage, "cancelBtn").isVisible()
                && node(stage, "progressBar").isDisabled() && !node(stage, "stateLabel").isVisible()));
    }

    @Test
    void draggingBackgroundMovesWindow() throws Exception {
        Stage stage = open();
        fx(() -> {
            // The events carry scene point (10, 20), so the press grabs the window 10 and 20
            // pixels from its corner. A drag to screen (300, 250) should then place the window at
            // 290 and 230.
            Event.fireEvent(stage.getScene().getRoot(), mouse(MouseEvent.MOUSE_PRESSED, 110, 120));
            Event.fireEvent(stage.getScene().getRoot(), mouse(MouseEvent.MOUSE_DRAGGED, 300, 250));
            return null;
        });
        assertEquals(290, stage.getX());
        assertEquals(230, stage.getY());
    }

    @Test
    void updateBringsAppFolderToServerList() throws Exception {
        // a.txt differs from the local copy, same.txt matches it, lib/new.txt is missing locally,
        // and gone.txt and updater.jar are absent from the list.
        write(served.resolve("a.txt"), "new");
        write(served.resolve("same.txt"), "same");
        write(served.resolve("lib/new.txt"), "lib");
        write(Path.of("a.txt"), "old");
        write(Path.of("same.txt"), "same");
        write(Path.of("gone.txt"), "gone");
        write(Path.of("updater.jar"), "jar");
        Files.deleteIfExists(Path.of("lib/new.txt"));
        Files.deleteIfExists(Path.of("lib"));
        writeList(Path.of(""), "a.txt", "same.txt", "lib/new.txt");
        // Cleared after setup so only this test's downloads are counted.
        requested.clear();

        Stage stage = open();
        press(stage, "submitBtn");
        await(() -> CONFIRM.equals(((Button) node(stage, "submitBtn")).getText()));

        assertEquals("new", Files.readString(Path.of("a.txt")));
        assertEquals("lib", Files.readString(Path.of("lib/new.txt")));
        // A matching hash means the file is never fetched.
        assertFalse(requested.contains("/same.txt"));
        assertFalse(Files.exists(Path.of("gone.txt")));
        assertTrue(Files.exists(Path.of("updater.jar")));
        // The list is expected to be removed after a successful update.
        assertFalse(Files.exists(Path.of("resources/hashes.txt")));
        assertEquals("بروز رسانی با موفقیت انجام شد.", fx(() -> ((Label) node(stage, "stateLabel")).getText()));
    }

    @Test
    void brokenDownloadFailsUpdateAndLeavesNoPartialFile() throws Exception {
        write(served.resolve("cut.txt"), "cut");
        write(Path.of("cut.txt"), "old");
        writeList(Path.of(""), "cut.txt");

        Stage stage = open();
        press(stage, "submitBtn");
        await(() -> "بروز رسانی انجام نشد.".equals(((Label) node(stage, "stateLabel")).getText()));
        // Neither the partial download nor the old copy remains after the failed update, while the
        // list stays for a retry.
        assertFalse(Files.exists(Path.of("cut.txt")));
        assertTrue(Files.exists(Path.of("resources/hashes.txt")));
    }

    @Test
    void missingListFailsAndOffersUpdateAgain() throws Exception {
        Files.deleteIfExists(Path.of("resources/hashes.txt"));
        Stage stage = open();
        press(stage, "submitBtn");
        await(() -> "بروز رسانی انجام نشد.".equals(((Label) node(stage, "stateLabel")).getText()));
        assertTrue(fx(() -> !node(stage, "submitBtn").isDisabled() && node(stage, "cancelBtn").isVisible()));
    }

    @Test
    void downloadRefusesPathOutsideAppFolderAndFailedAnswer() throws Exception {
        // Loads the controller from FXML on the FX thread without showing a stage, so download can
        // be called directly.
        UpdaterController controller = fx(() -> {
            FXMLLoader loader = new FXMLLoader(Updater.class.getResource("/fxml/updater.fxml"));
            loader.load();
            return loader.getController();
        });
        IOException outside = assertThrows(IOException.class, () -> controller.download("../x", "x"));
        assertTrue(outside.getMessage().startsWith("invalid file path"));
        // The server answers 404, which must surface as an IOException after the request has
        // reached the server.
        assertThrows(IOException.class, () -> controller.download("missing.txt", "missing.txt"));
        assertTrue(requested.contains("/missing.txt"));
        assertFalse(Files.exists(Path.of("missing.txt")));
    }

    @Test
    void cancelStartsMainProgramAndExits() throws Exception {
        // The temp folder holds no list, so cancel is pressed without any update.
        runsMainProgram(Files.createTempDirectory("cancel"), "cancelBtn");
    }

    @Test
    void confirmAfterUpdateStartsMainProgramAndExits() throws Exception {
        Path app = Files.createTempDirectory("confirm");
        write(served.resolve("c.txt"), "c");
        writeList(app, "c.txt");
        runsMainProgram(app, "submitBtn");
        assertEquals("c", Files.readString(app.resolve("c.txt")));
    }

    /** The child JVM of the tests that end the process: starts the updater and presses the named button. */
    public static void main(String[] args) throws Exception {
        Stage stage = open();
        // Submit first runs the update; once the button shows the confirm text, the second press
        // below starts the main program.
        if (args[0].equals("submitBtn")) {
            press(stage, "submitBtn");
            await(() -> CONFIRM.equals(((Button) node(stage, "submitBtn")).getText()));
        }
        press(stage, args[0]);
    }

    static void runsMainProgram(Path app, String button) throws Exception {
        // Uses the same java binary and classpath and forwards the base URL explicitly, since
        // system properties are not inherited by the child.
        Process child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-Dupdater.baseUrl=" + System.getProperty("updater.baseUrl"), "main.UpdaterTest", button)
                .directory(app.toFile()).inheritIO().start();
        assertTrue(child.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, child.exitValue());
        Path trace = app.resolve("ZiType.log");
        // Polls up to 50 times 100 ms for the log, which may appear after the child has exited.
        for (int i = 0; i < 50 && !Files.exists(trace); i++) {
            Thread.sleep(100);
        }
        // toRealPath resolves links in the temp path so it matches the path the log records.
        assertEquals("main program started in " + app.toRealPath(), Files.readString(trace).trim());
    }

    static Stage open() throws Exception {
        Updater.main(new String[0]);
        // The most recently opened window is the last one in the list, which is the stage
        // Updater.main just showed.
        return fx(() -> (Stage) Window.getWindows().get(Window.getWindows().size() - 1));
    }

    static Node node(Stage stage, String id) {
        return stage.getScene().lookup("#" + id);
    }

    static void press(Stage stage, String id) throws Exception {
        fx(() -> {
            ((Button) node(stage, id)).fire();
            return null;
        });
    }

    static <T> T fx(Callable<T> call) throws Exception {
        // FutureTask runs the call on the FX thread; get waits up to 30 seconds and rethrows
        // failures wrapped in ExecutionException.
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }

    static void await(Callable<Boolean> done) throws Exception {
        // Polls about 300 times 100 ms, then the final check fails the test if the state never
        // arrived.
        for (int i = 0; i < 300 && !fx(done); i++) {
            Thread.sleep(100);
        }
        assertTrue(fx(done));
    }

    static MouseEvent mouse(javafx.event.EventType<MouseEvent> type, double screenX, double screenY) {
        return new MouseEvent(type, 10, 20, screenX, screenY, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, false, null);
    }

    static void write(Path file, String text) throws IOException {
        // toAbsolutePath gives a bare name such as "a.txt" a parent; its relative form has none.
        Files.createDirectories(file.toAbsolutePath().getParent());
        Files.writeString(file, text);
    }

    /** The server's list of the named served files, {@code path\md5} a line, in the app folder's resources. */
    static void writeList(Path app, String... names) throws Exception {
        StringBuilder list = new StringBuilder();
        for (String name : names) {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(served.resolve(name)));
            // Each line is the name, a backslash, then the lowercase hex MD5 of the served file's
            // bytes.
            list.append(name).append('\\').append(HexFormat.of().formatHex(md5)).append('\n');
        }
        write(app.resolve("resources/hashes.txt"), list.toString());
    }
}
