/*
 * Keeps one lazily created shared instance with a public image array, and loads images by resource
 * path, logging the path and returning null when loading fails.
 */
import javax.microedition.lcdui.Image;

public final class ImageLoader
{
    public Image[] images;
    public static ImageLoader instance = null;

    private ImageLoader()
    {
    }

    public static ImageLoader getInstance()
    {
        if (instance == null)
            instance = new ImageLoader();

        return instance;
    }

    public static Image loadImage(String path)
    {
        try
        {
            return Image.createImage(path);
        }
        catch (Exception e)
        {
            System.out.println(new StringBuffer("Error loading Image ").append(path).toString());
            // Callers must check for null.
            return null;
        }
    }
}
