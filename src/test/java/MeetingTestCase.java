import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Starts a meeting on the conference stand-in, as the meeting client does, and works the
 * File Transfer windows as a person would: buttons, list clicks, dialogs.
 */
public abstract class MeetingTestCase
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    protected GCC_Conference m_conf;
    protected List<MeetingClient> m_clients;

    protected void start(boolean bEncrypted, String... names) throws Exception
    {
        m_conf = new GCC_Conference(bEncrypted);
        onEdt(() -> m_clients = MeetingClient.start(m_conf, Arrays.asList(names)));
        for (MeetingClient c : m_clients)
            waitFor(c.m_me.userName + " joins", () -> cli(c).isConnected() && cli(c).getUserCount() == names.length);
    }

    @After
    public void closeWindows() throws Exception
    {
        onEdt(() -> {
            for (Window w : Window.getWindows())
                w.dispose();
        });
    }

    static FileTransferCli cli(MeetingClient c)
    {
        return (FileTransferCli) c.m_ft.getFtWindow().getContentPane();
    }

    static FsItemInfo item(MeetingClient c, String name)
    {
        return cli(c).m_fileMgr.getFileInfoBy(name);
    }

    static void onEdt(Runnable r) throws Exception
    {
        SwingUtilities.invokeAndWait(r);
    }

    static void waitFor(String what, BooleanSupplier cond) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 30000;
        while (!cond.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                fail("Timed out waiting until " + what);
            Thread.sleep(20);
        }
    }

    static Component find(Container root, Predicate<Component> which)
    {
        for (Component c : root.getComponents())
        {
            if (which.test(c))
                return c;
            Component found = (c instanceof Container) ? find((Container) c, which) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    static Predicate<Component> text(String text)
    {
        return c -> (c instanceof AbstractButton) && text.equals(((AbstractButton) c).getText());
    }

    /** Clicks the enabled button with that text in the container, without waiting for what it does. */
    static void press(Container root, String text) throws Exception
    {
        waitFor(text + " enabled", () -> find(root, text(text)) != null && find(root, text(text)).isEnabled());
        AbstractButton b = (AbstractButton) find(root, text(text));
        SwingUtilities.invokeLater(b::doClick);
    }

    /** The first showing dialog holding such a component. */
    static Component dialog(Predicate<Component> which)
    {
        for (Window w : Window.getWindows())
        {
            Component c = (w instanceof JDialog && w.isShowing()) ? find((Container) w, which) : null;
            if (c != null)
                return c;
        }
        return null;
    }

    static void answerFileDialog(File f) throws Exception
    {
        waitFor("a file dialog", () -> dialog(c -> c instanceof JFileChooser) != null);
        JFileChooser fc = (JFileChooser) dialog(c -> c instanceof JFileChooser);
        onEdt(() -> {
            fc.setSelectedFile(f);
            fc.approveSelection();
        });
    }

    static void answerMessageBox(String button) throws Exception
    {
        waitFor("a message box", () -> dialog(c -> c instanceof JOptionPane) != null);
        Container box = (Container) dialog(c -> c instanceof JOptionPane);
        press(box, button);
        waitFor("the message box closes", () -> !box.isShowing());
    }

    /** A mouse press on the list: row -1 is the title row. */
    static void click(MeetingClient c, int x, int row, int modifiers) throws Exception
    {
        FsListPanel list = cli(c).m_fileListPanel;
        int y = (row < 0) ? 5 : list.heightPerLine + 4 + row * list.heightPerLine + 5;
        int button = ((modifiers & InputEvent.BUTTON3_DOWN_MASK) != 0) ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1;
        onEdt(() -> list.m_lPane.dispatchEvent(new MouseEvent(list.m_lPane, MouseEvent.MOUSE_PRESSED,
            System.currentTimeMillis(), modifiers | InputEvent.getMaskForButton(button), x, y, 1, false, button)));
    }

    static void select(MeetingClient c, String name) throws Exception
    {
        click(c, 30, cli(c).m_fileMgr.getFileItemIndex(item(c, name)), 0);
    }

    /** The status bar's labels: message, trace box, participants, connection. */
    static List<JLabel> statusLabels(MeetingClient c)
    {
        List<JLabel> labels = new ArrayList<JLabel>();
        find(cli(c), p -> p instanceof FsStatusPane && find((FsStatusPane) p, l -> l instanceof JLabel && !labels.add((JLabel) l)) == null);
        return labels;
    }

    static void closeWindow(MeetingClient c)
    {
        Window w = c.m_ft.getFtWindow();
        SwingUtilities.invokeLater(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
    }

    static void hostMenu(MeetingClient c, String item) throws Exception
    {
        press(c.m_frame.getJMenuBar().getMenu(0).getPopupMenu(), item);
    }

    File file(String name, byte[] data) throws Exception
    {
        File f = new File(m_tmp.newFolder(), name);
        Files.write(f.toPath(), data);
        return f;
    }

    /** Opens the file at the participant; it is listed for everyone under that name. */
    void share(MeetingClient c, File f, String listed) throws Exception
    {
        press(cli(c), FtUtil.getString("btn.open"));
        answerFileDialog(f);
        for (MeetingClient m : m_clients)
            waitFor(listed + " listed at " + m.m_me.userName, () -> item(m, listed) != null);
    }

    /** Selects the file at the participant, presses Save and picks a new place; answers that place. */
    File startSave(MeetingClient c, String name) throws Exception
    {
        File target = new File(m_tmp.newFolder(), name);
        select(c, name);
        press(cli(c), FtUtil.getString("btn.save"));
        answerFileDialog(target);
        return target;
    }

    File save(MeetingClient c, String name) throws Exception
    {
        File target = startSave(c, name);
        waitFor(name + " saved", () -> item(c, name).getStatus() == FsConst.RECEV_SAVED);
        return target;
    }
}
