package app.remoteconsole;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.net.URL;

/**
 * Loads the console's images from its class path, waiting until each one is complete.
 */
class ImageLoader
{
    private Component observer;

    public ImageLoader(Component observer)
    {
	this.observer = observer;
    }

    /**
     * Returns null when the resource does not exist.
     */
    public Image loadImage(String path)
    {
	URL url = getClass().getClassLoader().getResource(path);
	if (url == null) {
	    System.out.println("ImageLoader: " + path + " not found");
	    return null;
	}
	Image image = Toolkit.getDefaultToolkit().getImage(url);
	MediaTracker tracker = new MediaTracker(observer);
	tracker.addImage(image, 0);
	try {
	    // Returns when loading ends, whether or not it succeeded. A broken image file is still
	    // returned, not null, and an interrupt returns the image as far as it got.
	    tracker.waitForID(0);
	} catch (InterruptedException e) {
	}
	return image;
    }
}
