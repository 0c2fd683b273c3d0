/*
 * Static helpers for localized strings and trace logging. initializeUtil must run before
 * getString, because it loads the "atfilesr" bundle for the system locale.
 */
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class FtUtil
{
    private static ResourceBundle m_res = null;
    private static MessageFormat m_formatter;
    /**
     * A message is logged when its level is at or below this value, so with 0 only level-0
     * messages pass.
     */
    public static int LOG_LEVEL = 0;

    public static void initializeUtil()
    {
        m_formatter = new MessageFormat("");
        try
        {
            m_res = ResourceBundle.getBundle("atfilesr", MySystem.getLocale());
            m_formatter.setLocale(MySystem.getLocale());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Locale loc = new Locale("en", "US");
            m_res = ResourceBundle.getBundle("atfilesr", loc);
            m_formatter.setLocale(loc);
        }
    }

    public static String getString(String key)
    {
        return m_res.getString(key);
    }

    public static void DumpMsg(String msg)
    {
        log.trace(msg);
    }
    public static void DumpException(Throwable ex)
    {
        log.traceException(ex);
    }

    private void DumpMsg(int level, String msg)
    {
        if (level <= LOG_LEVEL)
            DumpMsg("[FtUtil] " + msg);
    }
}
