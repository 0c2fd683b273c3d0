import java.awt.event.ActionEvent;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Stand-in for the meeting client, the host program that loads the File Transfer component.
 * It starts one conference (GCC_Conference) and a participant per name on the command line (two by
 * default, the first one presenter), each with a small main window and its component set going as
 * the host does it. Option -e2e starts an end-to-end encrypted meeting.
 */
public class MeetingClient implements IAtFs_Sink
{
    private final List<MeetingClient> m_meeting;
    final UserNameID m_me = new UserNameID();
    final JFrame m_frame;
    final GCC_Node_Controller_SAP m_sap;
    final FileTransfer m_ft = new FileTransfer();
    private volatile boolean m_bSession = false;

    public MeetingClient(GCC_Conference conf, List<MeetingClient> meeting, String name, int nodeId, boolean presenter)
    {
        m_meeting = meeting;
        m_me.nodeId = nodeId;
        m_me.userName = name;
        m_me.isPresenter = presenter;
        m_sap = new GCC_Node_Controller_SAP(conf, nodeId, () -> {
            m_bSession = false;
            m_ft.InformFsSessionClosed();
        });

        m_frame = new JFrame("Meeting - " + name);
        m_frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        m_frame.setJMenuBar(createMenu());
        m_frame.add(new JLabel("  " + name + " (node " + nodeId + ")"));
        m_frame.setBounds(20 + meeting.size() * 340, 20, 320, 90);
        m_frame.setVisible(true);

        m_ft.initAtFs(this);
        m_ft.setSpecialSink(new IAtFs_Callback() {
            public void OnFtEvent(int nEvent, Object param)
            {
                System.out.println("[" + m_me.userName + "] OnFtEvent(" + nEvent + ", " + param + ")");
            }
        });
        m_ft.setSpecialSink(new IAtFs_EC_Sink() {
            public void sharingNewFile()
            {
                System.out.println("[" + m_me.userName + "] sharingNewFile()");
            }
        });
        String ip = InetAddress.getLoopbackAddress().getHostAddress();
        try
        {
            ip = InetAddress.getLocalHost().getHostAddress();
        }
        catch (Exception e)
        {
        }
        m_ft.config(2, ip);
    }

    public UserNameID GetMyself()
    {
        return m_me;
    }

    public JFrame GetMainFrame()
    {
        return m_frame;
    }

    void startSession()
    {
        m_bSession = true;
        m_ft.InformFsSessionReady(m_sap, m_me.nodeId, m_me.userName, m_me.userName, 0, 0, 1);
    }

    private JMenuBar createMenu()
    {
        JMenu menu = new JMenu("Meeting");
        final JMenuItem ft = menu.add(new JMenuItem("File Transfer"));
        ft.addActionListener((ActionEvent e) -> {
            if (m_bSession)
            {
                m_ft.setBounds(m_frame.getX(), m_frame.getY(), 600, 400);
                return;
            }
            for (MeetingClient c : m_meeting)
                c.startSession();
        });
        menu.addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent e)
            {
                ft.setEnabled(m_ft.EnableFileTransferMenuitem());
            }
            public void menuDeselected(MenuEvent e)
            {
            }
            public void menuCanceled(MenuEvent e)
            {
            }
        });

        menu.add(new JMenuItem("Make presenter")).addActionListener((ActionEvent e) -> {
            int old = 0;
            for (MeetingClient c : m_meeting)
            {
                if (c.m_me.isPresenter)
                    old = c.m_me.nodeId;
                c.m_me.isPresenter = (c == this);
            }
            for (MeetingClient c : m_meeting)
                c.m_ft.onPresenterChanged(old, m_me.nodeId);
        });

        final JCheckBoxMenuItem sharing = new JCheckBoxMenuItem("Application sharing");
        menu.add(sharing).addActionListener((ActionEvent e) -> {
            for (MeetingClient c : m_meeting)
                c.m_ft.config(1, Boolean.valueOf(sharing.isSelected()));
        });

        final JCheckBoxMenuItem recording = new JCheckBoxMenuItem("Recording");
        menu.add(recording).addActionListener((ActionEvent e) -> {
            for (MeetingClient c : m_meeting)
                c.m_ft.WbxSetNBRStatus(recording.isSelected() ? ComponentBase.NBR_RECORDING : ComponentBase.NBR_STOPPED, 0);
        });

        JMenuBar bar = new JMenuBar();
        bar.add(menu);
        return bar;
    }

    /** Starts the participants of one meeting on the conference; the first one is the presenter. */
    static List<MeetingClient> start(GCC_Conference conf, List<String> names)
    {
        List<MeetingClient> meeting = new ArrayList<MeetingClient>();
        for (int i = 0; i < names.size(); i++)
            meeting.add(new MeetingClient(conf, meeting, names.get(i), 10001 + i, i == 0));
        for (MeetingClient c : meeting)
            c.startSession();
        return meeting;
    }

    public static void main(String[] args)
    {
        List<String> names = new ArrayList<String>(Arrays.asList(args));
        boolean bEncrypted = names.remove("-e2e");
        if (names.isEmpty())
            names = Arrays.asList("Alice", "Bob");
        final List<String> participants = names;
        SwingUtilities.invokeLater(() -> start(new GCC_Conference(bEncrypted), participants));
    }
}
