/**
 * The sender item on this user's side.<br>
 * The meaning of <code>m_sendingCount</code> is the data index.<br>
 * Sent index, but may be not confirmed, and may be still in sending status.
 */
class FsSharingItem {

    private FileTransferCli m_ftCli = null;
    private FsItemInfo m_fileItem = null;
    /**
     * m_sendingCount counts blocks handed to the network, m_confirmCount those acknowledged; the
     * first never runs ahead by more than one.
     */
    private byte m_status = FsConst.SHARE_OPEN;
    private FsPrepareDataThread m_dividing = null;
    private int m_sendingCount = 0;
    private int m_confirmCount = 0;

    /**
	 * Constructor
	 */
    FsSharingItem(FileTransferCli ftCli, FsItemInfo fitem) {
        this.DumpMsg(0, "###1 In FsSharingItem constructor");
        m_ftCli = ftCli;
        m_fileItem = fitem;
        this.DumpMsg(0, "###3 In FsSharingItem constructor");
    }

    /**
	 * 
	 * @param status
	 * @return false if in the same status.
	 */
    public boolean setStatus(byte status) {
        if (status == m_status) {
            return false;
        }
        if (status < FsConst.SHARE_OPEN && status >= 0) {
            return false;
        }
        m_status = status;
        return true;
    }

    public byte getStatus() {
        return m_status;
    }

    public boolean busy() {
        return this.m_status == FsConst.SHARE_SHARING;
    }

    public synchronized boolean prepare() {
        this.DumpMsg(0, "prepare......");
        long fileSize = m_fileItem.getFileSize();
        // Rounds up: a size of 2500 with a block length of 1000 gives 2 plus 1 for the remainder,
        // so 3 blocks.
        m_fileItem.blockCount = (int) (fileSize / FsConst.FS_BLOCK_LENGTH);
        if (0L != fileSize % FsConst.FS_BLOCK_LENGTH) {
            m_fileItem.blockCount++;
        }
        // An empty file is finished without starting a dividing thread.
        if (m_fileItem.blockCount == 0) {
            sharingFileFinished();
            return true;
        }
        // Counters and status are reset only when the divider is first created; a later call
        // reuses the divider and only reopens its stream.
        if (this.m_dividing == null) {
            m_sendingCount = 0;
            m_confirmCount = 0;
            m_status = FsConst.SHARE_SHARING;
            m_ftCli.updateFT(false);
            m_dividing = new FsPrepareDataThread(m_ftCli, m_fileItem);
        }
        if (!m_dividing.prepare()) {
            m_status = FsConst.STATUS_INVALID;
            m_ftCli.updateFT(false);
            this.DumpMsg(0, "XXX prepare InputStream occurs Exception!");
            return false;
        }
        if (this.checkStatus()) {
            // FileInputStream is open, start dividing
            new Thread(m_dividing).start();
            nextSending();
        }
        return true;
    }

    public boolean checkStatus() {
        // return true only if the status is sharing or finished
        boolean bCanSend = this.m_status == FsConst.SHARE_SHARING;
        boolean bRet = this.m_status == FsConst.SHARE_SHARED;
        // A divider error stops the divider and puts the item back to SHARE_OPEN, so this returns
        // false.
        if (bCanSend && m_fileItem.getFileSize() > 0) {
            if (this.m_dividing != null && this.m_dividing.isErrorStatus()) {
                this.close();
                this.m_status = FsConst.SHARE_OPEN;
                bCanSend = false;
            }
        }
        return bCanSend || bRet;
    }

    /**
	 * Stops the dividing thread.<br> 
	 * Called when the entire share is finished, or an error occurs.
	 */
    private void close() {
        if (this.m_dividing != null && !this.m_dividing.isClosed()) {
            m_dividing.close();
        }
    }

    /**
	 * Request from another user to cancel the sending: stop sending data blocks immediately.
	 */
    public void cancelSending() {
        // stop the dividing thread
        if (this.m_dividing != null) {
            // Setting the error flag makes the divider's loop exit; the short sleep gives it a
            // chance to see the flag.
            this.m_dividing.error();
            try {
                Thread.sleep(50);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
	 * Send more data blocks to cover the blocks not receiving confirmations.
	 * @return number of data blocks to send out.
	 */
    public synchronized int nextSending() {
        if (m_status != FsConst.SHARE_SHARING) {
            return -1;
        }
        if (m_confirmCount == m_fileItem.blockCount) {
            sharingFileFinished();
            return -1;
        }
        // limit the number of unconfirmed blocks
        int available = 1 - (m_sendingCount - m_confirmCount);
        if (available < 0) {
            return -1;
        }
        // then the minimal value of remaining data blocks
        int can_send = Math.min(m_fileItem.blockCount - m_sendingCount, available);
        for (int i = 0; i < can_send; i++) {
        	if (!checkStatus()) {
        		return i;
        	}
            sendDataBlock();
        }
        return can_send;
    }

    /**
	 * Returns the number of data blocks confirmed by the receiver.
	 */
    public synchronized int getConfirmedCount() {
        return m_confirmCount;
    }

    /**
	 * Called when the sending of a data block is confirmed, then sends the next data block.
	 */
    public synchronized boolean onSendingConfirm(int handle, int iBlockIndex) {
        if (m_fileItem.getDataIdAt(m_confirmCount, false) == handle) {
            // only the handle is checked, not the index of the block
            m_confirmCount++;
            if (m_confirmCount == m_fileItem.blockCount) {
                this.sharingFileFinished();
            } else {
                this.nextSending();
            }
            return true;
        } else {
            this.DumpMsg(1, "This handle is not for this file!!! handle = " + handle);
            return false;
        }
    }

    private void sendDataBlock() {
        // Sends only when every sent block is confirmed and the divider has a block queued.
        if (m_sendingCount < m_fileItem.blockCount && this.m_dividing.getBlockCount() > 0 && m_sendingCount == m_confirmCount) {
            Util.DataBlock b = this.m_dividing.getAndRemoveFirstBlock();
            if (null == b) {
                return;
            }
            this.DumpMsg(0, "Sends shared data index=" + m_sendingCount + ", cache handle = " + b._id);
            // A 12-byte header of file ID, sequence number and block total precedes the compressed
            // data, so 100 compressed bytes give a 112-byte buffer.
            byte[] buf = new byte[12 + b._buf.length];
            CByteStream bs = new CByteStream(buf, 0);
            bs.writeIntX(m_fileItem.m_dwFileID);
            // the sequence No.
            bs.writeIntX(m_sendingCount);
            // total data blocks
            bs.writeIntX(m_fileItem.blockCount);
            // write compressed data
            bs.writeBytes(b._buf, 0, b._buf.length);
            if (m_ftCli.ApeSendSharedData(b._id, buf) == 0) {
                m_sendingCount++;
            } else {
                // sent again under the same index next time
                this.m_dividing.putBackFirstBlock(b);
            }
            setSharingStatus();
        }
    }

    private void setSharingStatus() {
        Object[] msgArgs = { new Integer(this.m_sendingCount), new Integer(this.m_fileItem.blockCount), this.m_fileItem.getUniqueName() };
        String pattern = null;
        if (this.m_sendingCount < this.m_fileItem.blockCount) {
            pattern = FtUtil.getString("send.progress");
        } else {
            pattern = FtUtil.getString("send.ok");
        }
        String ft_info = Util.getFormatString(pattern, msgArgs);
        m_ftCli.setFileTransferInfo(ft_info);
        m_ftCli.updateFT(false);
    }

    private void sharingFileFinished() {
        m_status = FsConst.SHARE_SHARED;
        this.setSharingStatus();
        // Stops the divider once every block is confirmed, or at once for an empty file.
        this.close();
    }

    private void DumpMsg(int flag, String msg) {
        if (flag <= FtUtil.LOG_LEVEL) {
            FtUtil.DumpMsg("[FsSharingItem] " + msg);
        }
    }
}
