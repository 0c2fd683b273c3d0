import static org.junit.Assert.*;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

import org.junit.Test;

/**
 * One test for each use of the File Transfer component, run through FileTransfer as the
 * meeting client joins it, on the conference stand-in.
 */
public class FileTransferTest extends MeetingTestCase
{
    static byte[] bytes(String s)
    {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** n whole blocks, every second one random (does not compress), the others zero, then a short tail. */
    static byte[] blocks(int n, int tail)
    {
        byte[] data = new byte[n * FsConst.FS_BLOCK_LENGTH + tail];
        Random r = new Random(n);
        for (int i = 1; i < n; i += 2)
        {
            byte[] block = new byte[FsConst.FS_BLOCK_LENGTH];
            r.nextBytes(block);
            System.arraycopy(block, 0, data, i * FsConst.FS_BLOCK_LENGTH, FsConst.FS_BLOCK_LENGTH);
        }
        for (int i = n * FsConst.FS_BLOCK_LENGTH; i < data.length; i++)
            data[i] = (byte) r.nextInt();
        return data;
    }

    static boolean canOpen(MeetingClient c)
    {
        return find(cli(c), text(FtUtil.getString("btn.open"))).isEnabled();
    }

    static int uid(MeetingClient c)
    {
        return cli(c).getUserMgr().m_me.user_id;
    }

    static void popupItem(MeetingClient c, String... path) throws Exception
    {
        JPopupMenu popup = cli(c).m_fileListPanel.m_trigMnu;
        for (int i = 0; i < path.length - 1; i++)
            popup = ((JMenu) find(popup, text(path[i]))).getPopupMenu();
        press(popup, path[path.length - 1]);
    }

    @Test
    public void joiningConnectsEnrollsAndGivesThePresenterThePrivilege() throws Exception
    {
        start(false, "Ann", "Ben");
        MeetingClient ann = m_clients.get(0), ben = m_clients.get(1);

        assertTrue(ann.m_ft.getFtWindow().isShowing() && ben.m_ft.getFtWindow().isShowing());
        waitFor("Ben learns that Ann holds the privilege", () -> cli(ben).getUserMgr().getPrivilegeUserID() == uid(ann));
        waitFor("only Ann may open", () -> canOpen(ann) && !canOpen(ben));
        assertNotEquals(uid(ann), uid(ben));
    }

    @Test
    public void sharedFileIsListedForEveryoneUnderAUniqueName() throws Exception
    {
        start(false, "Ann", "Ben");
        MeetingClient ann = m_clients.get(0), ben = m_clients.get(1);
        String name = "R&D <plan> \"ü\".txt";
        File first = file(name, bytes("first"));

        share(ann, first, name);
        assertEquals(FsConst.SHARE_OPEN, item(ann, name).getStatus());
        assertEquals(first.getCanonicalPath(), item(ann, name).getLocation());
        assertEquals(FsConst.RECEV_NOTSAVED, item(ben, name).getStatus());
        assertEquals(first.getCanonicalPath(), item(ben, name).getSrcPath());

        share(ann, file(name, bytes("second")), "R&D <plan> \"ü\"_1.txt");

        // unchanged: no new entry; changed: announced anew with its new size
        share(ann, first, name);
        Files.write(first.toPath(), bytes("first, changed"));
        share(ann, first, name);
        waitFor("Ben sees the new size", () -> item(ben, name).getFileSize() == first.length());
        assertEquals(2, cli(ben).m_fileMgr.getFileItemCount());
        assertEquals(2, cli(ann).m_fileMgr.getFileItemCount());
    }

    @Test
    public void savedFileEqualsTheSharedOneAndStaysSavedOnRejoin() throws Exception
    {
        start(false, "Ann", "Ben");
        MeetingClient ann = m_clients.get(0), ben = m_clients.get(1);
        byte[] data = blocks(25, 1000);
        share(ann, file("big.bin", data), "big.bin");

        File saved = save(ben, "big.bin");
        assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
        waitFor("Ann has shared it", () -> item(ann, "big.bin").getStatus() == FsConst.SHARE_SHARED);

        closeWindow(ben);
        waitFor("Ben left", () -> !cli(ben).isConnected() && cli(ann).getUserCount() == 1);
        hostMenu(ben, "File Transfer");
        waitFor("Ben sees it saved again", () -> item(ben, "big.bin") != null
            && item(ben, "big.bin").getStatus() == FsConst.RECEV_SAVED);
        assertEquals(saved.getAbsolutePath(), item(ben, "big.bin").getLocation());
    }

    @Test
    public void cancelStopsTheSaveDeletesThePartAndTheSharerDropsTheRequest() throws Exception
    {
        start(false, "Ann", "Ben");
        MeetingClient ann = m_clients.get(0), ben = m_clients.get(1);
        share(ann, file("huge.bin", blocks(120, 0)), "huge.bin");
        File target = startSave(ben, "huge.bin");
        waitFor("Ben is saving", () -> item(ben, "huge.bin").getStatus() == FsConst.RECEV_SAVING);

        click(ben, 30, 0, InputEvent.BUTTON3_DOWN_MASK);
        popupItem(ben, FtUtil.getString("menuitem.cancel"));

        waitFor("not saved again", () -> item(ben, "huge.bin").getStatus() == FsConst.RECEV_NOTSAVED);
        assertFalse(target.exists());
        Field requests = FsItemInfo.class.getDeclaredField("m_requestList");
        requests.setAccessible(true);
        waitFor("Ann dropped the request", () -> {
            try
            {
                return ((List<?>) requests.get(item(ann, "huge.bin"))).isEmpty();
            }
            catch (IllegalAccessException e)
            {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void privilegeGoesToAParticipantIsLearntByLateJoinersAndComesBack() throws Exception
    {
        start(false, "Ann", "Ben");
        MeetingClient ann = m_clients.get(0), ben = m_clients.get(1);

        click(ann, 30, 0, InputEvent.BUTTON3_DOWN_MASK);
        popupItem(ann, FtUtil.getString("menuitem.set_priv_to"), "Ben");
        waitFor("only Ben may open", () -> canOpen(ben) && !canOpen(ann));

        // taken away while Ben's open dialog shows: the dialog closes
        press(cli(ben), FtUtil.getString("btn.open"));
        waitFor("Ben's open dialog", () -> dialog(c -> c instanceof javax.swing.JFileChooser) != null);
        click(ann, 30, 0, InputEvent.BUTTON3_DOWN_MASK);
        popupItem(ann, FtUtil.getString("menuitem.set_priv_to"), "Ann");
        waitFor("the dialog closes", () -> dialog(c -> c instanceof javax.swing.JFileChooser) == null);
        click(ann, 30, 0, InputEvent.BUTTON3_DOWN_MASK);
        popupItem(ann, FtUtil.getString("menuitem.set_priv_to"), "Ben");
        waitFor("Ben holds it again", () -> canOpen(ben));

        onEdt(() -> {
            MeetingClient cid = new MeetingClient(m_conf, m_clients, "Cid", 10003, false);
            m_clients.add(cid);
            cid.startSession();
        });
        MeetingClient cid = m_clients.get(2);
        for (MeetingClient c : m_clients)
            waitFor("three at " + c.m_me.userName, () -> cli(c).isConnected() && cli(c).getUserCount() == 3);
        waitFor("Cid learns that Ben holds it", () -> cli(cid).getUserMgr().getPrivilegeUserID() == uid(ben));

        closeWindow(ben);
        waitFor("back to Ann", () -> canOpen(ann) && cli(cid).getUserMgr().getPrivilegeUserID() == uid(ann));
        assertEquals(2, cli(cid).getUserCount());
    }

    @Test
    public void newPresenterTakesThePrivilegeAndTheOldOnesMenuCloses() throws Exception
    {
        start(false, "Ann", "Ben");
        MeetingClient ann = m_clients.get(0), ben = m_clients.get(1);
        click(ann, 30, 3, InputEvent.BUTTON3_DOWN_MASK);
        JPopupMenu popup = cli(ann).m_fileListPanel.m_trigMnu;
        assertTrue(popup.isVisible());

        hostMenu(ben, "Make presenter");
        waitFor("Ben holds the privilege", () -> canOpen(ben) && !canOpen(ann));
        waitFor("Ann's menu closes", () -> !popup.isVisible());
        assertTrue(cli(ben).getUserMgr().iAmPresenter());
    }

    @Test
    public void theListSortsSelectsAndResizesColumns() throws Exception
    {
        start(false, "Ann", "Ben");
        MeetingClient ann = m_clients.get(0);
        share(ann, file("c.txt", new byte[30]), "c.txt");
        share(ann, file("a.txt", new byte[10]), "a.txt");
        share(ann, file("b.txt", new byte[20]), "b.txt");
        FsListPanel list = cli(ann).m_fileListPanel;
        FsItemMgr files = cli(ann).m_fileMgr;
        int sizeX = list.columnWidth[0] + list.columnWidth[1] + 10;

        click(ann, sizeX, -1, 0);
        assertEquals(10, files.GetFileItemByIndex(0).getFileSize());
        assertEquals(30, files.GetFileItemByIndex(2).getFileSize());
        click(ann, sizeX, -1, 0);
        assertEquals(30, files.GetFileItemByIndex(0).getFileSize());

        click(ann, 30, 0, 0);
        assertSame(files.GetFileItemByIndex(0), list.GetCurrentFileItem());
        onEdt(() -> list.m_lPane.dispatchEvent(new KeyEvent(list.m_lPane, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED)));
        assertSame(files.GetFileItemByIndex(1), list.GetCurrentFileItem());
        onEdt(() -> list.m_lPane.dispatchEvent(new KeyEvent(list.m_lPane, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_PAGE_UP, KeyEvent.CHAR_UNDEFINED)));
        assertSame(files.GetFileItemByIndex(0), list.GetCurrentFileItem());
        click(ann, 30, 2, InputEvent.CTRL_DOWN_MASK);
        assertTrue(list.indexIsSelected(2) && !list.indexIsSelected(0));
        click(ann, 30, 1, InputEvent.SHIFT_DOWN_MASK);
        assertTrue(list.indexIsSelected(1) && !list.indexIsSelected(2));

        click(ann, 30, 1, InputEvent.BUTTON3_DOWN_MASK);
        assertTrue(list.m_trigMnu.isVisible());

        int width = list.columnWidth[0];
        onEdt(() -> {
            list.m_lPane.dispatchEvent(new MouseEvent(list.m_lPane, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, width, 5, 1, false, MouseEvent.BUTTON1));
            assertTrue(list.isDragging());
            list.m_lPane.dispatchEvent(new MouseEvent(list.m_lPane, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, width + 40, 5, 1, false, MouseEvent.BUTTON1));
            list.m_lPane.dispatchEvent(new MouseEvent(list.m_lPane, MouseEvent.MOUSE_RELEASED, 0, 0, width + 40, 5, 1, false, MouseEvent.BUTTON1));
        });
        assertEquals(width + 40, list.columnWidth[0]);
        assertFalse(list.isDragging());
    }

    @Test
    public void closingAsksWhileSharingLeaversTakeTheirFilesAndThePresenterEndsTheSession() throws Exception
    {
        start(false, "Ann", "Ben", "Cid");
        MeetingClient ann = m_clients.get(0), ben = m_clients.get(1), cid = m_clients.get(2);
        // a second session: its windows are the same as the first one's
        closeWindow(ann);
        waitFor("the first session ends", () -> !cli(ben).isConnected() && !cli(cid).isConnected());
        hostMenu(ann, "File Transfer");
        for (MeetingClient c : m_clients)
            waitFor("three at " + c.m_me.userName, () -> cli(c).isConnected() && cli(c).getUserCount() == 3);
        List<String> told = Collections.synchronizedList(new ArrayList<String>());
        ben.m_ft.setSpecialSink((IAtFs_Callback) (n, p) -> told.add("event " + n));

        click(ann, 30, 0, InputEvent.BUTTON3_DOWN_MASK);
        popupItem(ann, FtUtil.getString("menuitem.set_priv_to"), "Ben");
        share(ben, file("ben.bin", blocks(120, 0)), "ben.bin");
        File target = startSave(cid, "ben.bin");
        waitFor("Ben is sharing", () -> item(ben, "ben.bin").getStatus() == FsConst.SHARE_SHARING);

        closeWindow(ben);
        answerMessageBox(FtUtil.getString("btn.no"));
        onEdt(() -> assertNull("asked once", dialog(c -> c instanceof javax.swing.JOptionPane)));
        assertTrue(cli(ben).isConnected());
        closeWindow(ben);
        answerMessageBox(FtUtil.getString("btn.yes"));
        waitFor("Ben's host is told", () -> !told.isEmpty());
        onEdt(() -> assertEquals(List.of("event 1"), told));
        waitFor("Ben's file leaves every list", () -> item(ann, "ben.bin") == null && item(cid, "ben.bin") == null);
        waitFor("Cid's save stops", () -> !target.exists());
        waitFor("two left", () -> cli(ann).getUserCount() == 2 && cli(cid).getUserCount() == 2);

        closeWindow(ann);
        waitFor("the session ends for Cid", () -> !cli(cid).isConnected() && !cid.m_ft.getFtWindow().isShowing());
        assertFalse(cid.m_ft.EnableFileTransferMenuitem());
        assertTrue(ann.m_ft.EnableFileTransferMenuitem());
        assertFalse(cli(ann).isConnected());
    }

    @Test
    public void applicationSharingConfirmsTheOpenAndTellsTheHost() throws Exception
    {
        start(false, "Ann", "Ben");
        MeetingClient ann = m_clients.get(0), ben = m_clients.get(1);
        List<String> told = Collections.synchronizedList(new ArrayList<String>());
        for (MeetingClient c : m_clients)
        {
            c.m_ft.setSpecialSink((IAtFs_Callback) (n, p) -> told.add(c.m_me.userName + " event " + n));
            c.m_ft.setSpecialSink((IAtFs_EC_Sink) () -> told.add(c.m_me.userName + " sharingNewFile"));
        }
        hostMenu(ann, "Application sharing");

        press(cli(ann), FtUtil.getString("btn.open"));
        answerMessageBox(FtUtil.getString("btn.ok"));
        answerFileDialog(file("slides.txt", bytes("slides")));
        waitFor("listed at Ben", () -> item(ben, "slides.txt") != null);
        assertEquals(List.of("Ann sharingNewFile", "Ann event 2"), told);

        closeWindow(ben);
        waitFor("Ben's host is told", () -> told.contains("Ben event 1"));
    }

    @Test
    public void recordingPutsTheUserInfoOnceAndRecordsTheSends() throws Exception
    {
        start(false, "Ann", "Ben");
        MeetingClient ann = m_clients.get(0), ben = m_clients.get(1);
        ann.m_ft.config(2, "ann-host");
        hostMenu(ann, "Recording");
        share(ann, file("one.txt", bytes("one")), "one.txt");
        share(ann, file("two.txt", bytes("two")), "two.txt");
        save(ben, "one.txt");

        List<String> annInfo = downloadCache(ann), benInfo = downloadCache(ben);
        assertEquals(1, annInfo.size());
        assertTrue(annInfo.get(0), annInfo.get(0).contains("type=\"1\"") && annInfo.get(0).contains("<ip>ann-host</ip>"));
        assertTrue(benInfo.get(0).contains("type=\"1\""));
        assertTrue(benInfo.get(1).contains("type=\"2\""));
        synchronized (m_conf)
        {
            assertTrue(m_conf.m_recorded.stream().anyMatch(d -> new String(d, StandardCharsets.UTF_8).contains("type=\"5\"")));
        }
    }

    private List<String> downloadCache(MeetingClient c)
    {
        synchronized (m_conf)
        {
            int handle = m_conf.m_nameHandles.get("ft_dofileinfo_cache_" + cli(c).getChannelId() + c.m_me.nodeId);
            List<String> entries = new ArrayList<String>();
            for (byte[] e : m_conf.m_caches.get(handle).m_entries)
                entries.add(new String(e, StandardCharsets.UTF_8));
            return entries;
        }
    }

    @Test
    public void endToEndEncryptedMeetingEncryptsEveryDataPdu() throws Exception
    {
        start(true, "Ann", "Ben");
        MeetingClient ann = m_clients.get(0), ben = m_clients.get(1);
        List<byte[]> heard = Collections.synchronizedList(new ArrayList<byte[]>());
        ARMMacro listener = (ARMMacro) Proxy.newProxyInstance(ARMMacro.class.getClassLoader(), new Class<?>[] { ARMMacro.class }, (p, m, args) -> {
            if (m.getName().equals("on_data_indication"))
                heard.add((byte[]) args[5]);
            return (m.getReturnType() == int.class) ? 0 : (m.getReturnType() == byte[].class) ? new byte[0] : null;
        });
        new GCC_Node_Controller_SAP(m_conf, 10099, () -> {}).attachApe(listener, 0, (short) 0, 0).enroll(new GCC_Session_Key());

        byte[] data = blocks(2, 77);
        share(ann, file("secret.bin", data), "secret.bin");
        assertArrayEquals(data, Files.readAllBytes(save(ben, "secret.bin").toPath()));

        click(ann, 30, 0, InputEvent.BUTTON3_DOWN_MASK);
        popupItem(ann, FtUtil.getString("menuitem.set_priv_to"), "Ben");
        waitFor("Ben holds the privilege", () -> canOpen(ben));
        waitFor("the broadcast is heard", () -> !heard.isEmpty());
        byte[] wire = heard.get(0);
        assertArrayEquals(new byte[] { 0, 1, (byte) 134, 0 }, java.util.Arrays.copyOf(wire, 4));
        assertFalse(new String(wire, StandardCharsets.ISO_8859_1).contains("<fs"));
    }

    @Test
    public void statusBarShowsTheMessageTheCountAndTheConnection() throws Exception
    {
        start(false, "Ann", "Ben");
        MeetingClient ann = m_clients.get(0), ben = m_clients.get(1);
        share(ann, file("note.txt", bytes("note")), "note.txt");
        save(ben, "note.txt");
        List<JLabel> labels = statusLabels(ben);

        String done = Util.getFormatString(FtUtil.getString("receive.ok"), new Object[] { 1, 1, "note.txt" });
        waitFor("the message shows", () -> done.equals(labels.get(0).getText()));
        assertEquals("2", labels.get(2).getText());
        assertEquals(FtUtil.getString("fss.connected"), labels.get(3).getToolTipText());

        int level = FtUtil.LOG_LEVEL;
        onEdt(() -> labels.get(1).dispatchEvent(new MouseEvent(labels.get(1), MouseEvent.MOUSE_CLICKED, 0,
            InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK, 5, 5, 2, false, MouseEvent.BUTTON1)));
        assertEquals((level + 1) % 4, FtUtil.LOG_LEVEL);
        FtUtil.LOG_LEVEL = level;
    }
}
