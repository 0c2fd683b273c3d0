import java.awt.Component;
import java.io.File;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * The modal file open / save dialogs of File Transfer.
 */
public class FileSON
{
    /**
     * volatile because clear() may run on another thread.
     */
    private volatile FileFilter m_filter = null;

    /** The chooser whose dialog is showing, null if none. */
    private volatile JFileChooser m_chooser = null;

    /**
     * Shows an open dialog in dir; answers the chosen files, or null if cancelled.
     */
    public File[] openFile(Component parent, File dir)
    {
        // A null dir opens in the chooser's default directory.
        JFileChooser fc = new JFileChooser(dir);
        fc.setDialogType(JFileChooser.OPEN_DIALOG);
        fc.setMultiSelectionEnabled(true);
        if (m_filter != null)
            fc.setFileFilter(m_filter);
        if (showDialog(fc, parent) != JFileChooser.APPROVE_OPTION)
            return null;
        File[] files = fc.getSelectedFiles();
        // Falls back to the single selected file when the multi-selection list comes back empty.
        if (files.length == 0 && fc.getSelectedFile() != null)
            files = new File[] { fc.getSelectedFile() };
        return files;
    }

    /**
     * Shows a save dialog proposing file; answers the chosen file, or null if cancelled.
     */
    public File saveAsFile(Component parent, File file)
    {
        // With no file proposed, the dialog opens in the default directory.
        JFileChooser fc = new JFileChooser(file == null ? null : file.getParentFile());
        fc.setDialogType(JFileChooser.SAVE_DIALOG);
        fc.setSelectedFile(file);
        if (showDialog(fc, parent) != JFileChooser.APPROVE_OPTION)
            return null;
        return fc.getSelectedFile();
    }

    /**
     * Sets the filter of the open dialog, e.g. ("*.txt", "Text Files"); "*.*" accepts every file.
     */
    public void setFilter(final String pattern, final String description)
    {
        m_filter = new FileFilter()
        {
            public boolean accept(File f)
            {
                // Directories always pass, so the user can still move through them.
                if (f.isDirectory() || pattern.equals("*.*") || pattern.equals("*"))
                    return true;
                // "*.txt" matches names ending in ".txt" in any case; any other pattern must be
                // the whole name.
                if (pattern.startsWith("*"))
                    return f.getName().toLowerCase().endsWith(pattern.substring(1).toLowerCase());
                return f.getName().equalsIgnoreCase(pattern);
            }

            public String getDescription()
            {
                return description;
            }
        };
    }

    public boolean isShowingOpenDialog()
    {
        // Read once: the field may turn null between the check and the use.
        JFileChooser fc = m_chooser;
        return fc != null && fc.getDialogType() == JFileChooser.OPEN_DIALOG;
    }

    /**
     * Forgets the filter and cancels the dialog that is showing, if any.
     * May be called from any thread.
     */
    public void clear()
    {
        m_filter = null;
        Runnable cancel = new Runnable()
        {
            public void run()
            {
                JFileChooser fc = m_chooser;
                if (fc != null)
                    fc.cancelSelection();
            }
        };
        // cancelSelection must run on the event dispatch thread.
        if (SwingUtilities.isEventDispatchThread())
            cancel.run();
        else
            SwingUtilities.invokeLater(cancel);
    }

    private int showDialog(JFileChooser fc, Component parent)
    {
        // Set before the modal dialog blocks and cleared in finally, so the field only holds a
        // chooser while its dialog shows.
        m_chooser = fc;
        try
        {
            // A null button text keeps the default text of the dialog type.
            return fc.showDialog(parent, null);
        }
        finally
        {
            m_chooser = null;
        }
    }
}
