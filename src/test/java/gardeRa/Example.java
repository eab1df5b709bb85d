// The calling B4J program's part: a window with a Canvas, one GardeRa, then one command a line from standard input.
package gardeRa;

import java.util.Scanner;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

public class Example {

	public static void main(String[] args) {
		// The player is created on the main thread, but every call on it below is posted to the
		// JavaFX thread.
		GardeRa player = new GardeRa();
		Platform.startup(() -> {
			Canvas canvas = new Canvas(640, 480);
			Stage stage = new Stage();
			stage.setScene(new Scene(new StackPane(canvas)));
			stage.show();
			// Missing arguments are passed as empty strings.
			player.Initialize(canvas, args.length > 0 ? args[0] : "", args.length > 1 ? args[1] : "");
		});
		Scanner in = new Scanner(System.in);
		while (in.hasNextLine()) {
			// The limit of 2 keeps everything after the first space as one argument, so "grab my
			// shot.png" passes the path "my shot.png"; a "grab" line needs that path, or
			// command[1] does not exist.
			String[] command = in.nextLine().trim().split(" ", 2);
			// The loop also ends when input runs out, and both exits reach the same release below.
			if (command[0].equals("release"))
				break;
			Platform.runLater(() -> {
				// Unknown commands are ignored.
				switch (command[0]) {
					case "pause": player.pause(); break;
					case "resume": player.resume(); break;
					case "stop": player.stop(); break;
					case "grab": player.grab(command[1]); break;
					case "dvd": player.playDVD(); break;
				}
			});
		}
		// The finally block runs System.exit even if release throws, because Platform.startup
		// keeps the JavaFX runtime alive.
		Platform.runLater(() -> {
			try {
				player.release();
			} finally {
				System.exit(0);
			}
		});
	}
}
