/*
 * Horizontal status bar with four bevelled labels: the transfer info text, an empty trace-level
 * cell, the participant count and a connection icon. setInfo only stores the text, using the
 * "fss.info" string when the text is empty. updateStatus pushes the stored text, the user count
 * and the connection state into the labels on the Swing event thread. A Ctrl+Alt double click on
 * the trace-level cell cycles FtUtil.LOG_LEVEL through 0 to 3.
 */
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The status bar of the file transfer component.
 */
@SuppressWarnings("serial")
class FsStatusPane extends JPanel {

    private FileTransferCli m_ftCli = null;
    /**
     * Fallback text, loaded on the first empty setInfo call.
     */
    private String DEFAULT_INFO;
    private String m_ftInfo = "";
    private JLabel m_lblFtInfo;
    private JLabel lblTraceLevel;
    private JLabel LblRosterCount;
    private JLabel LblConnected;

    public FsStatusPane(FileTransferCli client) {
        m_ftCli = client;
        // Errors while building are only printed, so the panel may be left partly filled.
        try {
            init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void init() throws Exception {
        m_lblFtInfo = new JLabel("status");
        Util.setComponentSize(m_lblFtInfo, 10, 22, 400, 22, 10000, 22);
        m_lblFtInfo.setBorder(BorderFactory.createLoweredBevelBorder());

        lblTraceLevel = new JLabel("");
        Util.setComponentSize(lblTraceLevel, 25, 22, 25, 22, 25, 22);
        lblTraceLevel.setBorder(BorderFactory.createLoweredBevelBorder());

        LblRosterCount = new JLabel("");
        LblRosterCount.setToolTipText(FtUtil.getString("fss.participants"));
        LblRosterCount.setHorizontalAlignment(SwingConstants.CENTER);
        Util.setComponentSize(LblRosterCount, 25, 22, 33, 22, 50, 22);
        LblRosterCount.setBorder(BorderFactory.createLoweredBevelBorder());

        LblConnected = new JLabel("", SwingConstants.CENTER);
        Util.setComponentSize(LblConnected, 22, 22, 22, 22, 22, 22);
        LblConnected.setBorder(BorderFactory.createLoweredBevelBorder());

        this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        this.add(Box.createRigidArea(new Dimension(3, 0)));
        this.add(m_lblFtInfo);
        this.add(Box.createRigidArea(new Dimension(3, 0)));
        this.add(this.lblTraceLevel);
        this.add(Box.createRigidArea(new Dimension(3, 0)));
        this.add(LblRosterCount);
        this.add(Box.createRigidArea(new Dimension(3, 0)));
        this.add(LblConnected);
        
        // The trailing gap is 16 pixels on macOS and 3 elsewhere.
        int toolWidth = 3;
		if (MySystem.IsMacOS()) {
			toolWidth = 16;
		}
		this.add(Box.createRigidArea(new Dimension(toolWidth, 0)));

        // Fills the labels once, right after they are built.
        updateStatus();
        
        // Ctrl+Alt double click cycles the log level
        this.lblTraceLevel.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && e.isAltDown() && e.isControlDown()) {
					// Increments and then wraps, giving the sequence 0, 1, 2, 3, 0. Higher levels
					// let more DumpMsg calls print.
					FtUtil.LOG_LEVEL = ++FtUtil.LOG_LEVEL % 4;
					System.out.println("FtUtil.LOG_LEVEL = " + FtUtil.LOG_LEVEL);
				}
			}
        	
        });
    }

    /**
     * Does not refresh the label; the new text appears only at the next updateStatus call.
     */
    public void setInfo(String info) {
        m_ftInfo = info;
        // Null or empty text is replaced by the default.
        if (m_ftInfo == null || m_ftInfo.length() == 0) {
            if (DEFAULT_INFO == null) {
                DEFAULT_INFO = FtUtil.getString("fss.info");
            }
            m_ftInfo = DEFAULT_INFO;
        }
    }

    public void updateStatus() {
        Runnable doWork = new Runnable() {

            public void run() {
                // The values are read when this runs, not when updateStatus is called.
                m_lblFtInfo.setText(m_ftInfo);
                LblRosterCount.setText("" + m_ftCli.getUserCount());
                ImageIcon connected = null;
                String tip = null;
                if (m_ftCli.isConnected()) {
                    connected = new ImageIcon(MySystem.loadImage("fsball"));
                    tip = FtUtil.getString("fss.connected");
                } else {
                    connected = new ImageIcon(MySystem.loadImage("fsball_red"));
                    tip = FtUtil.getString("fss.disconnected");
                }
                LblConnected.setIcon(connected);
                LblConnected.setToolTipText(tip);
            }
        };
        // Runs directly when already on the event thread and is otherwise queued with invokeLater,
        // so the labels are only touched on that thread.
        if (SwingUtilities.isEventDispatchThread()) {
            doWork.run();
        } else {
            SwingUtilities.invokeLater(doWork);
        }
    }
}
