/*
 * Reads an item's source file in order on a worker thread and cuts it into blocks of
 * FsConst.FS_BLOCK_LENGTH bytes. Each block is passed through Util.tryCompressData and queued
 * under a handle from the client, in a vector that the sending side drains. prepare must run
 * before the thread starts: it reopens the stream at byte 0, empties the queue and resets the
 * block index. Every queued block holds one global buffer: removing a block releases it, and
 * putting one back requests it again. Two volatile flags, error and closed, let other threads stop
 * the loop, and the stream is closed when the loop exits.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Use a thread to divide data file into several smaller blocks for sharing.
 */
public class FsPrepareDataThread implements Runnable {

    /**
	 * Log level for the rarely occurring failures to obtain a handle or a buffer. Used in DumpMsg.
	 */
    private static final int ERR_OBTAIN_GLOBALBUF = 0;
    private FileTransferCli m_ftCli = null;
    private FsItemInfo m_fileItem;
    /**
     * Queue shared between the dividing thread and the sender. Every access locks on the vector
     * itself.
     */
    private Vector m_vBlocks = new Vector();
    /**
     * Index of the next block to read, which also counts the blocks queued since prepare. The loop
     * ends when it reaches blockCount.
     */
    private int m_iBlock = 0;
    private FileInputStream m_FIS = null;

    /**
     * Volatile so that a flag set from another thread through error() or close() is seen at the
     * loop's next check.
     */
    private volatile boolean m_bError = false;
    private volatile boolean m_bClosed = false;

    /**
	 * Constructor
	 */
    public FsPrepareDataThread(FileTransferCli ftCli, FsItemInfo fileItem) {
        this.m_ftCli = ftCli;
        this.m_fileItem = fileItem;
    }

    /**
	 * Open file input stream ready to read data from beginning.
	 */
    public boolean prepare() {
        DumpMsg(0, "prepare......");
        // Both flags are cleared so that dividing can run again after an earlier close or error.
        m_bClosed = false;
        m_bError = false;
        File f = new File(m_fileItem.getSrcPath());
        try {
            // Any stream left from a previous run is closed first, so reading restarts at the
            // beginning of the file.
            closeFIS();
            this.m_FIS = new FileInputStream(f);
            // Blocks still queued from a previous run each hold a global buffer. All of them are
            // released in one call before the queue is emptied.
            if (this.m_vBlocks.size() > 0) {
                FsItemInfo.releaseGlobalBufs(this.m_vBlocks.size());
                this.m_vBlocks.clear();
            }
            this.m_iBlock = 0;
        } catch (Exception e) {
            // Setting the error flag makes divideFile stop at its first check if the thread is
            // started anyway.
            m_bError = true;
            return false;
        }
        // set the prepare status
        this.m_ftCli.setFileTransferInfo(FtUtil.getString("prepare.data"));
        return true;
    }

    /**
	 * Begin to divide, and store into vector after divided.
	 */
    public void run() {
        DumpMsg(0, "Start dividing........" + m_fileItem.blockCount);
        this.divideFile();
        DumpMsg(0, "End dividing!");
    }

    public void addNewBlock(Util.DataBlock block) {
        synchronized (this.m_vBlocks) {
            this.m_vBlocks.add(block);
        }
    }

    /**
     * Removes the oldest block under the lock. Its global buffer is released only if a block was
     * actually removed, so an empty queue returns null and leaves the buffer count unchanged.
     */
    public Util.DataBlock getAndRemoveFirstBlock() {
        // returns null if cannot remove a block
        Util.DataBlock block = null;
        synchronized (this.m_vBlocks) {
            if (this.m_vBlocks.size() > 0) {
                block = (Util.DataBlock) this.m_vBlocks.remove(0);
            }
        }
        if (block != null) {
            FsItemInfo.releaseGlobalBufs(1);
        }

        return block;
    }

    /**
     * Reinserts the block at the head so it is sent next, and requests back the buffer that
     * getAndRemoveFirstBlock released.
     */
    public void putBackFirstBlock(Util.DataBlock block) {
        synchronized (this.m_vBlocks) {
            this.m_vBlocks.add(0, block);
        }
        FsItemInfo.requestGlobalBufs(1);
    }

    public int getBlockCount() {
        int iRetValue = 0;
        synchronized (this.m_vBlocks) {
            iRetValue = this.m_vBlocks.size();
        }
        return iRetValue;
    }

    private void divideFile() {
        long len = m_fileItem.getFileSize();
        Util.DataBlock br = null;    // original data block just read-in
        Util.DataBlock bz = null;    // compressed data block
        Util.DataBlock bs = null;    // data block queued for sending
        try {
            while (m_iBlock < m_fileItem.blockCount) {
                if (this.isErrorStatus() || this.isClosed()) {
                    DumpMsg(0, "Is error=" + this.isErrorStatus() + " or is closed=" + this.isClosed());
                    break;
                }
                // A buffer size of zero holds back block preparation. The thread polls every 500
                // ms without taking a handle.
                if (FsItemInfo.getBufferSize() == 0) {
                    Thread.sleep(500);
                    continue;
                } else {
                    int handle = m_ftCli.gccGetHandle();
                    // A handle of 0 counts as none available, and the loop retries after 100 ms.
                    if (handle == 0) {
                        Thread.sleep(100);
                        DumpMsg(ERR_OBTAIN_GLOBALBUF, "### Why there is not any handle usable?");
                        continue;
                    } else if (FsItemInfo.requestGlobalBufs(1) == 0) {
                        Thread.sleep(500);
                        DumpMsg(ERR_OBTAIN_GLOBALBUF, "### Why no buffer to use while prepare data block index=" + m_iBlock);
                        continue;
                    } else {
                        // compute the data length in the block
                        int datalen = 0;
                        // Every block is full length except the last. With a block length of 1000
                        // and a 2500-byte file, blocks 0 and 1 get 1000 bytes and block 2 gets
                        // 2500 - 2000 = 500. The long cast keeps the product from overflowing int
                        // on large files.
                        if ((long) FsConst.FS_BLOCK_LENGTH * (m_iBlock + 1) <= len) {
                            datalen = FsConst.FS_BLOCK_LENGTH;
                        } else {
                            datalen = (int) (len - (long) FsConst.FS_BLOCK_LENGTH * m_iBlock);
                        }
                        // The array has 8 extra bytes in front, and the file data is read in
                        // starting at offset 8.
                        br = new Util.DataBlock(new byte[8 + datalen], 8, datalen);
                        // store compressed data
                        bz = new Util.DataBlock(null, 0, 0);
                        // A negative read means the stream ended before blockCount blocks were
                        // read. The buffer taken for this block is returned and dividing stops.
                        if (this.m_FIS.read(br._buf, 8, datalen) < 0) {
                            FsItemInfo.releaseGlobalBufs(1);
                            break;
                        }
                        Util.tryCompressData(br, bz);
                        bs = new Util.DataBlock(handle, bz._buf);
                        // add this block into vector 
                        this.addNewBlock(bs);
                        // Records the block's id under its block index in the item.
                        m_fileItem.addDataId(bs._id, m_iBlock);
                        m_iBlock++;
                    }
                }

                if (this.isErrorStatus() || this.isClosed()) {
                    DumpMsg(0, "Is error=" + this.isErrorStatus() + " or is closed=" + this.isClosed());
                    break;
                } else {
                    // Pauses about 50 ms between blocks.
                    Thread.yield();
                    Thread.sleep(50);
                }
            }
        } catch (Exception e) {
            DumpMsg(0, " divide File Exception :\n" + e);
            e.printStackTrace();
            error();
        }
        // Runs on every exit from the loop, so isClosed reports true once the thread has ended.
        closeFIS();
        close();
    }

    public void error() {
        this.m_bError = true;
    }

    public void close() {
        this.m_bClosed = true;
    }

    public boolean isErrorStatus() {
        return this.m_bError;
    }

    public boolean isClosed() {
        return this.m_bClosed;
    }

    private void closeFIS() {
        try {
            if (this.m_FIS != null) {
                m_FIS.close();
            }
            // Nulled after a successful close, so a second call does nothing.
            this.m_FIS = null;
        } catch (IOException ioe) {
            DumpMsg(0, " close input stream IOException :\n" + ioe);
            ioe.printStackTrace();
        }
    }

    private static void DumpMsg(int flag, String str) {
        // Only messages whose flag is at or below FtUtil.LOG_LEVEL are printed, so raising the
        // level shows more.
        if (flag <= FtUtil.LOG_LEVEL) {
            FtUtil.DumpMsg("[FsPrepareDataThread] " + str);
        }
    }
}	//end of class
