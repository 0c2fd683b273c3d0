/*
 * Receives one file from another user. It opens the local target file, sends a request for the
 * block ids, then requests blocks by id and writes each one, restored through Util.tryRestoreData,
 * strictly in index order. The status moves from RECEV_REQUEST to RECEV_SAVING to RECEV_SAVED;
 * error sets STATUS_INVALID and abort sets STATUS_ABORTED. close deletes the target file whenever
 * the status is below zero. requestDataNext keeps at most five requests ahead of the confirmed
 * count, and each block saved in onDataBlockReceived triggers the next request, so incoming PDUs
 * drive the transfer. The public methods that change state synchronize on the item.
 */
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.SwingUtilities;

/**
 * The receiving item on this user's side.
 */
class FsReceivingItem {

    private FileTransferCli m_ftCli = null;
    private byte m_status = FsConst.RECEV_NOTSAVED;
    /**
     * Blocks requested so far. Its difference from m_confirmCount, the blocks written, is the
     * number still in flight.
     */
    private int m_requestCount = 0;
    private int m_confirmCount = 0;
    private BufferedOutputStream m_fos = null;
    /**
     * One reusable buffer, passed to tryRestoreData as the target for every block.
     */
    private byte[] UncompressedBuffer = new byte[FsConst.FS_MEM_BLOCK_SIZE];
    private FsItemInfo m_fileItem;

    /**
	 * Constructor
	 */
    FsReceivingItem(FileTransferCli ftCli, FsItemInfo fitem) {
        m_ftCli = ftCli;
        m_fileItem = fitem;
    }

    public boolean setStatus(byte status) {
        if (status == m_status) {
            return false;
        }
        // Rejects the current status and any value from 0 up to just below RECEV_NOTSAVED.
        // Negative values and values at or above RECEV_NOTSAVED are accepted. Returns true only
        // when the status changed.
        if (status < FsConst.RECEV_NOTSAVED && status >= 0) {
            return false;
        }
        m_status = status;
        return true;
    }

    public byte getStatus() {
        return m_status;
    }

    /**
	 * These two states can not be selected.
	 */
    public boolean busy() {
        return m_status == FsConst.RECEV_REQUEST || m_status == FsConst.RECEV_SAVING;
    }

    /**
	 * Create a receipt item and wait for DataIDs.
	 */
    public synchronized void prepare() {
        try {
            // Closes any earlier stream first. If the status is negative, this also deletes the
            // file at the location.
            close();
            File f = new File(m_fileItem.getLocation());
            if (!f.exists()) {
                f.createNewFile();
            }
            this.m_requestCount = 0;
            this.m_confirmCount = 0;
            // FileOutputStream truncates an existing file, so its earlier contents are discarded.
            this.m_fos = new BufferedOutputStream(new FileOutputStream(f));
            // set the status
            m_ftCli.setFileTransferInfo(FtUtil.getString("waiting.for.data"));
            // Old ids are cleared and the status set to RECEV_REQUEST before the request PDU is
            // sent.
            this.m_fileItem.clearDataIdList();
            m_status = FsConst.RECEV_REQUEST;
            m_ftCli.sendFileRequestPDU(m_fileItem);
            m_ftCli.updateFT(false);
            // An empty file needs no blocks. The status goes straight to SAVING, and
            // receiveFileFinished closes the empty file and reports completion.
            if (this.m_fileItem.getFileSize() == 0L) {
                m_status = FsConst.RECEV_SAVING;
                this.receiveFileFinished();
            }
        } catch (Exception e) {
            e.printStackTrace();
            error();
        }
    }

    /**
     * Flushes and then closes inside a finally block, so the stream is closed even if flush
     * throws. Returns false if either call throws, and receiveFileFinished treats that as an
     * incomplete write.
     */
    private boolean close() {
        DumpMsg(0, "Close receiving.....");
        try {
            if (this.m_fos != null) {
                try {
                    this.m_fos.flush();
                } finally {
                    this.m_fos.close();
                }
            }
            this.m_fos = null;
            // A negative status marks the partial file as unwanted: it is deleted and the status
            // reset to RECEV_NOTSAVED.
            if (m_status < 0) {
                File f = new File(m_fileItem.getLocation());
                if (f.exists()) {
                    f.delete();
                }
                m_status = FsConst.RECEV_NOTSAVED;
            }
            m_ftCli.updateFT(false);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            this.m_fos = null;
            return false;
        }
        return true;
    }

    /**
     * Sets STATUS_INVALID, closes the file and sends an abort PDU with ABORT_DOWN_ERROR. The
     * message box is shown through invokeLater so that it runs on the Swing event thread.
     */
    private void error() {
        DumpMsg(0, "On error in receiving.....");
        m_status = FsConst.STATUS_INVALID;
        close();
        m_ftCli.sendFileAbortPDU(m_fileItem.getSrcPath(), m_fileItem.getUniqueName(), m_fileItem.userID, FtPDU.ABORT_DOWN_ERROR, false);
        final String errorInfo = FtUtil.getString("save.error.msg");
        m_ftCli.setFileTransferInfo(errorInfo);
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                String strOK = FtUtil.getString("btn.ok");
                String[] btns = new String[] { strOK };
                Util.MessageBox(m_ftCli, (byte) -2, FtUtil.getString("error.msg.title"), errorInfo, btns);
            }
        });
    }

    /**
	 * Aborts receiving; sends the abort PDU if cancelled on this side.
	 */
    public synchronized void abort(boolean byReceiver) {
        DumpMsg(0, "Abort.....");
        // The status is set before close, so close decides on deletion using STATUS_ABORTED.
        m_status = FsConst.STATUS_ABORTED;
        this.close();
        this.m_fileItem.clearDataIdList();
        m_ftCli.setFileTransferInfo(FtUtil.getString("save.aborted"));
        if (byReceiver) {
            m_ftCli.sendFileAbortPDU(m_fileItem.getSrcPath(), m_fileItem.getUniqueName(), m_fileItem.userID, FtPDU.ABORT_DOWN_USERCANCEL, false);
        }
    }

    /**
	 * Triggered by PDU, start downloading.
	 */
    public synchronized void onDataIDsReceived() {
        DumpMsg(0, "onDataIDsReceived nIDNumbers=" + this.m_fileItem.blockCount);
        // A block count of zero finishes at once, without entering SAVING.
        if (this.m_fileItem.blockCount == 0) {
            this.receiveFileFinished();
            return;
        }
        // switch to downloading status
        if (m_status == FsConst.RECEV_REQUEST) {
            m_status = FsConst.RECEV_SAVING;
        }
        if (m_status == FsConst.RECEV_SAVING) {
            requestDataNext();
        } else {
            DumpMsg(0, "### No downloading in onDataIDsReceived!");
        }
    }

    /**
	 * Request next data block. The return value is the number of data requested.
	 */
    public synchronized int requestDataNext() {
        if (m_status != FsConst.RECEV_SAVING) {
            return -1;
        }
        // Once every block is confirmed, the file is finished here and -1 is returned.
        if (m_confirmCount == this.m_fileItem.blockCount) {
            receiveFileFinished();
            return -1;
        }
        // Window of five outstanding requests. For example, 7 requested and 4 confirmed leaves 5 -
        // 3 = 2 new requests.
        int available = 5 - (m_requestCount - m_confirmCount);
        int count = 0;
        // Also capped by the number of ids known so far. With 10 ids known and 9 already
        // requested, only 1 more is asked for.
        int cans = Math.min(m_fileItem.getDataIdCount() - m_requestCount, available);
        for (int i = 0; i < cans; i++) {
            int id = this.m_fileItem.getDataIdAt(m_requestCount + i, false);
            // A nonzero result stops the loop. Only successful requests advance m_requestCount, so
            // the failed id is tried again on the next call.
            if (m_ftCli.ApeRequestSharedData(id) == 0) {
                count++;
            } else {
                break;
            }
        }
        m_requestCount += count;
        return count;
    }

    public synchronized boolean onDataBlockReceived(int handle, int iBlockIndex, byte[] buf, int offset, int length) {
        if (m_status != FsConst.RECEV_SAVING) {
            return false;
        }
        // according to the index of vector
        if (iBlockIndex == m_confirmCount && m_fileItem.getDataIdAt(iBlockIndex, false) == handle) {
            saveData(buf, offset, length, iBlockIndex);
            DumpMsg(1, "saveData....m_confirmCount=" + m_confirmCount);
            // saveData has already advanced m_confirmCount on success, so this compares the
            // updated count.
            if (m_confirmCount < this.m_fileItem.blockCount) {
                // save data and continue downloading...
                requestDataNext();
            } else {
                this.receiveFileFinished();
            }
            return true;
        } else {
            DumpMsg(0, "### Rarely occurs index disorder: received handle=" + handle + ", block index = " + iBlockIndex + ", need confirm index = " + m_confirmCount + ", last request index = " + (m_requestCount - 1));
        }
        return false;
    }

    private int saveData(byte[] buf, int offset, int length, int iIndex) {
        // Returns -1 without writing if the stream is closed or the status is not SAVING. An
        // exception calls error(), which changes the status and stops further saving.
        if (m_fos == null || m_status != FsConst.RECEV_SAVING) {
            return -1;
        }
        try {
            Util.DataBlock bz = new Util.DataBlock(buf, offset, length);
            Util.DataBlock ub = new Util.DataBlock(UncompressedBuffer, 0, 0);
            // restore original data, and fill the buffer
            Util.tryRestoreData(bz, ub);
            m_fos.write(ub._buf, ub._offset, ub._data_len);
            m_confirmCount++;
            setReceivingStatus();
        } catch (Exception e) {
            e.printStackTrace();
            this.error();
            return -1;
        }
        return 0;
    }

    /**
	 * Set status information according to the receiving progress.
	 */
    private void setReceivingStatus() {
        // Arguments are the confirmed count, the total and the name. The pattern switches to the
        // completion text once all blocks are confirmed.
        Object[] msgArgs = { new Integer(this.m_confirmCount), new Integer(this.m_fileItem.blockCount), this.m_fileItem.getUniqueName() };
        String pattern = null;
        if (this.m_confirmCount < this.m_fileItem.blockCount) {
            pattern = FtUtil.getString("receive.progress");
        } else {
            pattern = FtUtil.getString("receive.ok");
        }
        String ft_info = Util.getFormatString(pattern, msgArgs);
        m_ftCli.setFileTransferInfo(ft_info);
        m_ftCli.updateFT(false);
    }

    private void receiveFileFinished() {
        // RECEV_SAVED is set before close, so close decides on deletion using this status. If
        // flushing or closing fails, error() is reported instead of the download info.
        m_status = FsConst.RECEV_SAVED;
        if (!close()) {
            // the file is not written out completely
            error();
            return;
        }
        m_ftCli.sendMyDownloadInfoPDU(this.m_fileItem);
        this.setReceivingStatus();
    }

    private static void DumpMsg(int flag, String msg) {
        if (flag <= FtUtil.LOG_LEVEL) {
            FtUtil.DumpMsg("[FsReceivingItem] " + msg);
        }
    }
}	// end of class
