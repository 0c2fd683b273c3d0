import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.event.InputEvent;
import java.io.InputStream;
import java.util.Locale;
import javax.imageio.ImageIO;

/**
 * Platform helpers: locale, images from the classpath, OS checks and text fitting.
 */
public class MySystem
{
    public static Locale getLocale()
    {
        return Locale.getDefault();
    }

    /**
     * Loads the classpath resource "/name.png"; answers null if it is missing or unreadable.
     */
    public static Image loadImage(String name)
    {
        // The leading slash looks the name up from the classpath root; the stream is closed either
        // way.
        try (InputStream in = MySystem.class.getResourceAsStream("/" + name + ".png"))
        {
            // ImageIO.read also answers null for an unknown image format.
            return (in == null) ? null : ImageIO.read(in);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static boolean IsMacOS()
    {
        return System.getProperty("os.name", "").startsWith("Mac");
    }

    public static boolean IsMacOSX()
    {
        // Narrower than IsMacOS: the name must start with "Mac OS X".
        return System.getProperty("os.name", "").startsWith("Mac OS X");
    }

    /**
     * @param modifiers old-style modifiers as given by MouseEvent.getModifiers()
     */
    @SuppressWarnings("deprecation")
    public static boolean isRightMouseClick(int modifiers)
    {
        // Needs the old masks from getModifiers(), not the ones from getModifiersEx().
        return (modifiers & InputEvent.BUTTON3_MASK) != 0;
    }

    /**
     * Answers the text if it fits into width, else its longest prefix followed
     * by "..." that fits, or "" if not even "..." fits.
     */
    public static String getDottedString(FontMetrics fm, int width, String text)
    {
        if (text == null)
            text = "";
        if (fm.stringWidth(text) <= width)
            return text;
        // Tries ever shorter prefixes, from the longest, and stops at the first that fits.
        for (int i = text.length() - 1; i >= 0; i--)
        {
            // do not split a surrogate pair
            if (i > 0 && Character.isHighSurrogate(text.charAt(i - 1)))
                continue;
            String s = text.substring(0, i) + "...";
            if (fm.stringWidth(s) <= width)
                return s;
        }
        // Reached when not even "..." alone fits.
        return "";
    }
}
