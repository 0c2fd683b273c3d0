import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The rules and error paths that saving rests on.
 */
public class FileTransferRulesTest extends MeetingTestCase
{
    @Test
    public void anEmptyFileIsSavedEmpty() throws Exception
    {
        start(false, "Ann", "Ben");
        MeetingClient ann = m_clients.get(0), ben = m_clients.get(1);
        share(ann, file("empty.txt", new byte[0]), "empty.txt");

        File saved = save(ben, "empty.txt");
        assertTrue(saved.isFile());
        assertEquals(0, saved.length());
        waitFor("Ann has shared it", () -> item(ann, "empty.txt").getStatus() == FsConst.SHARE_SHARED);
    }

    @Test
    public void aSaveThatCannotBeDoneEndsNotSavedWithNothingLeft() throws Exception
    {
        start(false, "Ann", "Ben");
        MeetingClient ann = m_clients.get(0), ben = m_clients.get(1);

        // the shared file is gone when it is requested: the sharer aborts the save
        File gone = file("gone.txt", new byte[100]);
        share(ann, gone, "gone.txt");
        assertTrue(gone.delete());
        File target = startSave(ben, "gone.txt");
        waitFor("the save is aborted", () -> FtUtil.getString("save.aborted").equals(statusLabels(ben).get(0).getText()));
        assertEquals(FsConst.RECEV_NOTSAVED, item(ben, "gone.txt").getStatus());
        assertFalse(target.exists());

        // the place cannot be written: an error box, not saved
        share(ann, file("ok.txt", new byte[100]), "ok.txt");
        select(ben, "ok.txt");
        press(cli(ben), FtUtil.getString("btn.save"));
        answerFileDialog(new File(m_tmp.getRoot(), "no/such/dir/ok.txt"));
        answerMessageBox(FtUtil.getString("btn.ok"));
        assertEquals(FsConst.RECEV_NOTSAVED, item(ben, "ok.txt").getStatus());

        // the disk is full when the last bytes are written out: an error box, not saved
        File full = new File(m_tmp.getRoot(), "full.txt");
        Files.createSymbolicLink(full.toPath(), new File("/dev/full").toPath());
        select(ben, "ok.txt");
        press(cli(ben), FtUtil.getString("btn.save"));
        answerFileDialog(full);
        answerMessageBox(FtUtil.getString("btn.ok"));
        assertEquals(FsConst.RECEV_NOTSAVED, item(ben, "ok.txt").getStatus());
    }
}
