/*
 * Loads images from resource paths and turns any failure into a RuntimeException naming the path.
 * preload stores an immutable copy in a static cache. get returns the cached image when present;
 * otherwise it loads a fresh one each call without caching it.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageLoader {

    private static Hashtable cache = new Hashtable();

    private ImageLoader() {
    }

    public static void preload(String path) {
        final Image image = load(path);
        put(path, image);
    }

    private static void put(String path, Image img) {
        if (img.isMutable()) {
            //Create an immutable copy of the image
            img = Image.createImage(img);
        }

        cache.put(path, img);
    }

    public static Image get(String path) {
        if (!cache.containsKey(path)) {
            return load(path);
        }

        return (Image) cache.get(path);
    }

    private static Image load(String path) {

        try {
            return Image.createImage(path);
        } catch (Exception e) {
            throw new RuntimeException("image not found " + path);
        }
    }
}
