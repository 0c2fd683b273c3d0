/*
 * Non-modal dialog, titled from the resource bundle, that reapplies a stored rectangle each time
 * it is shown.
 */
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class FtWindow extends JDialog
{
    private Rectangle m_bounds;

    public FtWindow(JFrame parent)
    {
        super(parent, false);

        this.setTitle(FtUtil.getString("fs.title"));
        m_bounds = new Rectangle();
        Toolkit kit = Toolkit.getDefaultToolkit();
        Dimension dim = kit.getScreenSize();
        // On a 1920x1080 screen this gives x=96, y=180, width=1173 (21120/18 truncated) and
        // height=540.
        m_bounds.x = dim.width / 20;
        m_bounds.y = dim.height / 6;
        m_bounds.width = (dim.width * 11) / 18;
        m_bounds.height = dim.height / 2;

        // The window controls do not close it; code must hide it.
        this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        super.setBounds(m_bounds);
    }

    public void  setVisible( boolean visible )
    {
        // Showing the window snaps it back to the stored bounds.
        if (visible)
            super.setBounds(m_bounds);

        super.setVisible(visible);
    }

    /**
     * Stores the rectangle without moving the window; it takes effect at the next
     * setVisible(true).
     */
    public void rememberBounds(Rectangle bounds)
    {
        m_bounds.setBounds(bounds);
    }

    public void  setBounds(Rectangle bounds)
    {
        m_bounds.setBounds(bounds);
        super.setBounds(m_bounds);
    }
}
