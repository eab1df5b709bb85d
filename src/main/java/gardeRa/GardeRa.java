/*
 * Plays a media source through VLC into a JavaFX Canvas. Initialize restores the VLC directory
 * from a properties file or asks the user for it, works out the source from its arguments or a
 * file chooser, loads libvlc from that directory, and starts a direct-rendering player. VLC asks
 * the buffer-format callback for a frame size, which is fixed to the canvas size. It then hands
 * each decoded frame to display, which copies the frame into the canvas pixel writer. The control
 * methods use the player that Initialize creates, so Initialize must have completed first.
 */
package gardeRa;

import anywheresoftware.b4a.BA;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Properties;

import javafx.scene.canvas.Canvas;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritablePixelFormat;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import uk.co.caprica.vlcj.binding.LibVlc;
import uk.co.caprica.vlcj.component.DirectMediaPlayerComponent;
import uk.co.caprica.vlcj.player.MediaPlayer;
import uk.co.caprica.vlcj.player.direct.BufferFormat;
import uk.co.caprica.vlcj.player.direct.BufferFormatCallback;
import uk.co.caprica.vlcj.player.direct.DirectMediaPlayer;
import uk.co.caprica.vlcj.player.direct.format.RV32BufferFormat;
import uk.co.caprica.vlcj.runtime.RuntimeUtil;

@BA.Version(0.01f)
@BA.Author("ExampleAuthor")
@BA.ShortName("gardeRa")
public class GardeRa {

	private PixelWriter pixelWriter;
    private DirectMediaPlayerComponent mediaPlayerComponent;

    /**
     * Shared by all instances: Initialize overwrites these with the last canvas size, and the
     * buffer callback reads them.
     */
    private static int WIDTH = 640;
    private static int HEIGHT = 480;

    private WritablePixelFormat<ByteBuffer> pixelFormat;

    private Canvas canvas;
	private MediaPlayer mp;
	private String vlcDir = null;

	private String webCam;

	public void Initialize(Canvas canvas, String device, String media) {
		
		String ldevice = device;
		String lmedia = media;

		// Sets vlcDir only when gardeRa.properties exists in the working directory and holds
		// VLCLocation; otherwise vlcDir stays null and the directory dialog opens.
		retrieveProps();
		
		if (vlcDir == null) {
			DirectoryChooser directoryChooser= new DirectoryChooser();
			directoryChooser.setTitle("Please find VideoLan VLC directory");
			File dir = directoryChooser.showDialog(canvas.getParent().getScene().getWindow());
			// A cancelled dialog yields an empty string.
			vlcDir = dir == null ? "" : dir.getAbsolutePath();
		}
		
		// skip saving an empty VLC location
		if (vlcDir != "")
			saveProps();

		if (lmedia.equals("") && !ldevice.equals("movie")) {
			// no media file to start stream
			// prompt using fileChooser to set it
			FileChooser fc = new FileChooser();
			fc.setTitle("Find me something to play");
			File chosen = fc.showOpenDialog(canvas.getParent().getScene().getWindow());
			if (chosen == null)
				return;
			lmedia = chosen.getAbsolutePath();
			// file chosen, drop through on last bit.
			ldevice = lmedia;
			lmedia = "";	
		}
		
		
		if (webCam == "") // save webcam source if available
			webCam = lmedia;
		
		if (ldevice.equals("movie"))
		{
			ldevice = "dvd:///" + lmedia;
			lmedia = "";
		}
			
		System.out.println("dev: " + ldevice + "  media: " + lmedia);
		
		WIDTH = (int) canvas.getWidth(); 
		HEIGHT = (int) canvas.getHeight();

		// The search path must be registered before loadLibrary so JNA finds libvlc in the chosen
		// directory.
		NativeLibrary.addSearchPath(
    			RuntimeUtil.getLibVlcLibraryName(), vlcDir);

		Native.loadLibrary(RuntimeUtil.getLibVlcLibraryName(),
						   LibVlc.class);


		this.canvas = canvas;
        pixelWriter = this.canvas.getGraphicsContext2D().getPixelWriter(); 

        pixelFormat = PixelFormat.getByteBgraInstance();

        // Created after pixelWriter and pixelFormat are set, because its display callback uses
        // both.
        mediaPlayerComponent = new CanvasMediaPlayerComponent();
 		mp = mediaPlayerComponent.getMediaPlayer();
    	// The device string is played as the MRL and the media string is passed as the single
    	// player option.
    	mp.playMedia(ldevice, new String[]{lmedia});
 
    }


	public void release() {

		// The null check covers Initialize returning early or never running.
		if (mediaPlayerComponent != null)
			mediaPlayerComponent.release(true);
	}


	public void pause() {
		mp.pause();
	}

	public void resume() {
		mp.play();
	}
	
	public void stop() {
		mp.stop();
	}
	
	public void grab(String filename) {
		mp.saveSnapshot(new File(filename));
	}

	public void playDVD() {
		// Jumps to the first chapter of the current title.
		mp.setChapter(0);
	}

	private class CanvasMediaPlayerComponent extends DirectMediaPlayerComponent {
		
	    public void display(DirectMediaPlayer mediaPlayer, Memory[] nativeBuffers, BufferFormat bufferFormat) {
	        Memory nativeBuffer = nativeBuffers[0];
	        // Wraps the native frame in a buffer; setPixels reads it row by row using the first
	        // plane's pitch, e.g. 2560 bytes for a 640-wide RV32 frame.
	        ByteBuffer byteBuffer = nativeBuffer.getByteBuffer(0, nativeBuffer.size());
	        pixelWriter.setPixels(0, 0, bufferFormat.getWidth(), bufferFormat.getHeight(), pixelFormat, byteBuffer, bufferFormat.getPitches()[0]);
	    }

	    public CanvasMediaPlayerComponent() {
	        super(new CanvasBufferFormatCallback());
	    }
	}


    private class CanvasBufferFormatCallback implements BufferFormatCallback {
    	
        public BufferFormat getBufferFormat(int sourceWidth, int sourceHeight) {
            // The source size is ignored: the canvas is resized to WIDTH and HEIGHT, and VLC
            // renders frames at that size, 4 bytes per pixel.
            canvas.setWidth(WIDTH);
            canvas.setHeight(HEIGHT);
            return new RV32BufferFormat(WIDTH, HEIGHT);  
        }
    }


    private void saveProps() {
		Properties prop = new Properties();
		OutputStream output = null;
		
		try {

			// Writes gardeRa.properties in the working directory, replacing its earlier contents.
			output = new FileOutputStream("gardeRa.properties");

			if (vlcDir != null) {
				prop.setProperty("VLCLocation", vlcDir);

	            prop.store(output, null);
				}
			}
			catch (IOException io) {
				io.printStackTrace();
			} finally {
				if (output != null) {
					try {
						output.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
	}
	
	private void retrieveProps() {
		Properties prop = new Properties();
		InputStream input = null;
		
		File f = new File("gardeRa.properties");
		if (f.exists() == false)
			return;
		
		try {

			input = new FileInputStream("gardeRa.properties");

			// load a properties file
			prop.load(input);
			// Yields null when the key is absent, so the directory dialog still opens.
			vlcDir = prop.getProperty("VLCLocation");
				
			} catch (IOException ex) {
			System.out.println(ex.getMessage());
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

}
