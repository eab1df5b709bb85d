/*
 * Tests GardeRa against a real libvlc drawing on a shown JavaFX Canvas. Setup for the whole class
 * starts JavaFX once, finds the libvlc folder under /usr/lib and writes a 32x32 single-colour PNG.
 * Before each test, gardeRa.properties is written naming that folder and a fresh Stage is shown;
 * after each test, the player is released and the Stage closed. Every GardeRa call and canvas read
 * is posted with runLater and awaited, and expected states are polled for up to ten seconds.
 * Private fields are read by reflection, and dialogs are dismissed by sending Escape through
 * xdotool.
 */
package gardeRa;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.lang.reflect.Field;
import java.nio.file.*;
import java.util.Properties;
import java.util.concurrent.*;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.*;

import uk.co.caprica.vlcj.binding.internal.libvlc_state_t;
import uk.co.caprica.vlcj.component.DirectMediaPlayerComponent;
import uk.co.caprica.vlcj.player.*;

// Every call is made on the JavaFX thread, on a Canvas in a shown Stage, as a B4J program makes it.
public class GardeRaTest {

	private static final int COLOUR = 0x2080E0;
	private static String vlcDir;
	private static File folder;
	private static File picture;

	private final GardeRa gardeRa = new GardeRa();
	private Canvas canvas;
	private Stage stage;

	@BeforeClass
	public static void startJavaFX() throws Exception {
		// Turning off implicit exit keeps JavaFX running after each test closes its Stage, so
		// later tests can still post work.
		Platform.startup(() -> Platform.setImplicitExit(false));
		try (Stream<Path> files = Files.walk(Paths.get("/usr/lib"), 2)) {
			// The walk searches /usr/lib and two levels below it; if no libvlc.so file is found,
			// get() throws and the whole class fails.
			vlcDir = files.filter(file -> file.getFileName().toString().startsWith("libvlc.so")).findFirst().get().getParent().toString();
		}
		folder = Files.createTempDirectory("gardeRa").toFile();
		picture = new File(folder, "picture.png");
		BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		// i runs from 0 to 1023 (32*32); i % 32 is the column and i / 32 the row, so i = 33 sets
		// pixel (1,1).
		for (int i = 0; i < 1024; i++)
			image.setRGB(i % 32, i / 32, COLOUR);
		ImageIO.write(image, "png", picture);
	}

	@Before
	public void showCanvas() throws Exception {
		Properties properties = new Properties();
		properties.setProperty("VLCLocation", vlcDir);
		// The relative path puts the file in the working directory, where the tests read and
		// delete it.
		try (FileOutputStream out = new FileOutputStream("gardeRa.properties")) {
			properties.store(out, null);
		}
		run(() -> {
			canvas = new Canvas(640, 480);
			stage = new Stage();
			stage.setScene(new Scene(new StackPane(canvas)));
			stage.show();
		});
	}

	@After
	public void releaseAndClose() throws Exception {
		run(() -> {
			gardeRa.release();
			stage.close();
		});
	}

	@Test
	public void playsThePictureOntoTheCanvasAndKeepsTheVlcFolder() throws Exception {
		play();
		Properties saved = new Properties();
		try (FileInputStream in = new FileInputStream("gardeRa.properties")) {
			saved.load(in);
		}
		assertEquals(vlcDir, saved.getProperty("VLCLocation"));
	}

	@Test
	public void cancellingTheFolderDialogSavesNothingAndStillPlays() throws Exception {
		new File("gardeRa.properties").delete();
		// xdotool runs in the background, so it can catch a window that opens during the play()
		// call that follows.
		escape("VLC");
		play();
		assertFalse(new File("gardeRa.properties").exists());
	}

	@Test
	public void cancellingTheFileDialogPlaysNothingAndReleasesWithoutThrowing() throws Exception {
		escape("Find me");
		run(() -> gardeRa.Initialize(canvas, "", ""));
		assertNull(player());
		run(gardeRa::release);
	}

	@Test
	public void grabSavesTheCurrentFrame() throws Exception {
		play();
		File shot = new File(folder, "shot.png");
		run(() -> gardeRa.grab(shot.getPath()));
		BufferedImage image = ImageIO.read(shot);
		assertTrue(isColour(image.getRGB(image.getWidth() / 2, image.getHeight() / 2)));
	}

	@Test
	public void pauseResumeAndStopSetThePlayersState() throws Exception {
		MediaPlayer player = play();
		call(gardeRa::pause, player, libvlc_state_t.libvlc_Paused);
		call(gardeRa::resume, player, libvlc_state_t.libvlc_Playing);
		call(gardeRa::stop, player, libvlc_state_t.libvlc_Stopped);
	}

	@Test
	public void movieOpensTheDvdInTheFolder() throws Exception {
		run(() -> gardeRa.Initialize(canvas, "movie", folder.getPath()));
		assertEquals("dvd:///" + folder.getPath(), player().mrl());
	}

	@Test
	public void releaseFreesThePlayerAndItsLibVlcInstance() throws Exception {
		MediaPlayer player = play();
		// The factory is fetched before release so that its flag can still be checked afterwards.
		MediaPlayerFactory factory = ((DirectMediaPlayerComponent) field(gardeRa, GardeRa.class, "mediaPlayerComponent")).getMediaPlayerFactory();
		run(gardeRa::release);
		// The field is compared through its string form, so the check holds whatever type the
		// field has.
		assertEquals("true", field(player, DefaultMediaPlayer.class, "released").toString());
		assertEquals(true, field(factory, MediaPlayerFactory.class, "released"));
	}

	// Plays the picture and waits until the canvas shows its colour.
	private MediaPlayer play() throws Exception {
		run(() -> gardeRa.Initialize(canvas, picture.getPath(), ":image-duration=-1"));
		// (320,240) is the centre of the 640x480 canvas; the snapshot runs on the JavaFX thread
		// through waitFor.
		waitFor(() -> isColour(canvas.snapshot(null, null).getPixelReader().getArgb(320, 240)));
		return player();
	}

	private MediaPlayer player() throws Exception {
		return (MediaPlayer) field(gardeRa, GardeRa.class, "mp");
	}

	private void call(Runnable call, MediaPlayer player, libvlc_state_t state) throws Exception {
		run(call);
		waitFor(() -> player.getMediaPlayerState() == state);
	}

	private static void escape(String title) throws IOException {
		// --sync makes xdotool wait until a matching window exists; start() returns without
		// waiting for it.
		new ProcessBuilder("xdotool", "search", "--sync", "--name", title, "windowfocus", "key", "Escape").start();
	}

	private static boolean isColour(int argb) {
		// Shifts 0, 8 and 16 compare blue, green and red, and alpha is ignored; red 0x29 against
		// 0x20 differs by 9 and fails.
		for (int shift = 0; shift < 24; shift += 8)
			if (Math.abs((argb >> shift & 0xFF) - (COLOUR >> shift & 0xFF)) > 8)
				return false;
		return true;
	}

	private static Object field(Object owner, Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// The condition is checked on the JavaFX thread every 50 ms until the 10-second deadline.
		long end = System.currentTimeMillis() + 10000;
		while (!fx(condition)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	private static void run(Runnable call) throws Exception {
		fx(Executors.callable(call));
	}

	private static <T> T fx(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		Platform.runLater(task);
		// get rethrows a failure from the task inside an ExecutionException, and throws
		// TimeoutException if the JavaFX thread is blocked for 10 seconds.
		return task.get(10, TimeUnit.SECONDS);
	}
}
