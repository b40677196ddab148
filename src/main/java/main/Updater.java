/*
 * Opens the updater window: it starts the JavaFX toolkit from a plain main method, then builds an
 * undecorated, resizable stage on the FX application thread, with an icon and a scene loaded from
 * the updater FXML resource, and reports load errors to Sentry.
 */
package main;

import io.sentry.Sentry;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class Updater {
    public static void main(String[] args) {
        // Sentry is set up first so that a failure in the FXML load below can be captured.
        Sentry.init(options -> {
            options.setDsn("https://examplePublicKey@sentry.example/0");
        });

        new JFXPanel(); // this will prepare JavaFX toolkit and environment
        System.out.println("here1");
        // Stages and scenes must be created on the FX application thread, so the window is built
        // in this queued task and not in main itself.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                System.setProperty("prism.lcdtext", "false");
                Stage dialog = new Stage();
                Image image = new Image(String.valueOf(Updater.class.getResource("/icons/zi-round-transparent.png")));
                dialog.getIcons().add(image);
                FXMLLoader fxmlLoader = new FXMLLoader();
                fxmlLoader.setLocation(Updater.class.getResource("/fxml/updater.fxml"));

                try {
                    fxmlLoader.load();
                } catch (Exception e) {
                    Sentry.captureException(e);
                    e.printStackTrace();
                }
                Parent root = fxmlLoader.getRoot();
                Scene scene = new Scene(root);
                dialog.setScene(scene);
                dialog.setResizable(true);
                // An undecorated stage has no title bar, so the window can only be moved by the
                // scene's own mouse handlers.
                dialog.initStyle(StageStyle.UNDECORATED);
                dialog.show();

            }
        });
    }

}
