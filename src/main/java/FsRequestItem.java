/**
 * The file data item for request.
 */
class FsRequestItem {

    /**
	 * Minimum number of new DataIDs sent at once, unless all IDs are ready.
	 */
    private static final int MIN_DATABLOCK_COUNT = 20;
    private FileTransferCli m_ftCli = null;
    FsItemInfo m_fileItem = null;
    int m_userIdTo;
    String m_dest = null;
    private int m_iSentIdCount;

    FsRequestItem(FileTransferCli ftCli, FsItemInfo fitem, String location, int userid) {
        m_ftCli = ftCli;
        m_fileItem = fitem;
        m_dest = location;
        m_userIdTo = userid;
    }

    /**
	 * Actively cancel, for this user.
	 */
    public void abort() {
        // triggered on this user's side
        m_ftCli.sendFileAbortPDU(m_fileItem.getSrcPath(), m_fileItem.getUniqueName(), m_userIdTo, FtPDU.ABORT_UPLOAD_ERROR, false);
    }

    /**
	 * Sends the DataIDs prepared so far to the requesting user.
	 * @return true if all DataIDs have been sent.
	 */
    public boolean response(int nIDNumbers) {
        // IDs from m_iSentIdCount up to nIDNumbers are sent as one batch. With 40 sent and
        // blockCount 100, 55 ready waits, while 60 ready sends IDs 40 to 59 at offset 40; once all
        // IDs are ready, any remainder is sent.
        if (m_iSentIdCount <= nIDNumbers) { // need send DataIDs
            if (nIDNumbers != m_fileItem.blockCount) {
                // too few new IDs: wait until more are ready
                if (nIDNumbers - m_iSentIdCount < MIN_DATABLOCK_COUNT) {
                    return (m_iSentIdCount == m_fileItem.blockCount);
                }
            }
            // now, send DataIDs out
            String str = m_fileItem.getDataIDsString(m_iSentIdCount, nIDNumbers);
            m_ftCli.sendFileDataIDsPDU(m_fileItem, m_userIdTo, str, m_iSentIdCount);
            m_iSentIdCount = nIDNumbers;
        }
        return (m_iSentIdCount == m_fileItem.blockCount);
    }
}	//end of class
