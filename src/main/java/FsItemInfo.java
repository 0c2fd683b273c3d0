/*
 * Models one row of the transfer list: a file being shared or received, its data-block ids and its
 * pending requests. The constructor's image kind picks which job object, FsSharingItem or
 * FsReceivingItem, carries status and progress. getStatus and busy delegate to whichever exists.
 * Sort state is static and shared by every item: changing a value in the sorted column clears it.
 * A static, synchronized counter rations a global pool of transfer buffers across all items.
 */
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class FsItemInfo implements Comparable
{
	private String			m_srcPath;
    private String			m_uniqueName;
    private String			m_location;
	private long			m_size;
    
	int                     userID;
	int                     image;
	int                     blockCount;
	
    /**
     * Ordered data-block ids; every access except removeSharedData locks on this object.
     */
    private IVector         m_shareIDs = new IVector();
    int                     m_dwFileID = 0;

    FsSharingItem           m_sendingJob = null;
    /**
     * Newest requests sit at index 0, because addNewRequestItem inserts at the front.
     */
    private List<FsRequestItem>            m_requestList = new ArrayList<FsRequestItem>();

    FsReceivingItem         m_receivingJob = null;
    
	/**
	 * Encodes column plus one, with the sign as direction: 0 means unsorted, 3 means size
	 * ascending and -3 means size descending.
	 */
	private static int m_iSortFlag = 0;
    private long	m_modifyTime;

    private static int		m_freeBufsCount = FsConst.FS_BUFFER_LIMIT;
    
	public FsItemInfo(FileTransferCli fsCli, String strSrcPath, String strUniqueName, String location, long size, int userID,
                      int nImage)
    {
DumpMsg(0, "###1 In FsItemInfo constructor");
		setSrcPath(strSrcPath);
        setUniqueName(strUniqueName);
        setLocation(location);
		m_size		= size;
		this.userID	= userID;
		image		= nImage;

		// Exactly one job is created here; a sending item also takes a fresh handle as its file
		// id.
		if (image == FsConst.IMAGE_RECEIVE)
		{
            m_receivingJob = new FsReceivingItem(fsCli, this);
        }
        else
        {
            m_sendingJob = new FsSharingItem(fsCli, this);
            m_dwFileID = fsCli.gccGetHandle();
        }
		
        setColumnSort(FsConst.COL_NONE);
DumpMsg(0, "### End of In FsItemInfo constructor");
	}
    
    public void setModifyTime(long modifyTime)
    {
        m_modifyTime = modifyTime;
    }
    
    public long getModifyTime()
    {
        return m_modifyTime;
    }
	public void clearDataIdList()
	{
DumpMsg(0, "### clearDataIdList = " + m_shareIDs.size());
	    synchronized(m_shareIDs)
	    {
	        m_shareIDs.removeAllElements();
	    }
	}
	public int  getDataIdCount()
	{
	    int iCount = 0;
	    synchronized(m_shareIDs)
	    {
	        iCount = m_shareIDs.size();
	    }
	    return iCount;
	}
	public void addDataId(int id, int iAt)
	{
        synchronized (m_shareIDs)
        {
            // Only appends at the exact end. For example, with 3 ids, iAt 3 appends, while iAt 1
            // with the same id already stored there is a silent no-op, so resent PDUs do no harm.
            if (iAt == m_shareIDs.size())
                m_shareIDs.append(id);
            else if (iAt >= m_shareIDs.size() || id != m_shareIDs.valueAt(iAt))
                DumpMsg(0, "XXX why the added data-block id is incorrect? addDataId(id=" + id + ", iAt=" + iAt);
        }
	}
	public int  getDataIdAt(int iAt, boolean del)
	{
        int id = 0;
        
        synchronized (m_shareIDs)
        {
            // Out-of-range indexes return 0, which receiveDataIDsPDU never stores.
            if (iAt >= 0 && iAt < m_shareIDs.size())
            {
                if (del)
                    id = m_shareIDs.removeElementAt(iAt);
                else
                    id = m_shareIDs.valueAt(iAt);
            }
        }
        return id;
	}
    public void receiveDataIDsPDU(FtFileDataIDsPDU pdu)
    {
        if (image == FsConst.IMAGE_SEND)
        {
DumpMsg(0, "XXX Invald data-IDs received! why?");
            return;
        }
        
        // A changed block count or file size means a different transfer, so the old ids are
        // dropped. The size is cast to int before the comparison.
        if (blockCount != pdu.m_nIDNumbers || (int) m_size != pdu.m_fileSize)
            clearDataIdList();
        blockCount = pdu.m_nIDNumbers;
        m_dwFileID = pdu.m_dwFileID;
        m_size = pdu.m_fileSize;

        String strIDs = pdu.m_ids_data;
        if (strIDs.endsWith(","))
            strIDs = strIDs.substring(0, strIDs.length() - 1);
        StringTokenizer tokenizer =
            new StringTokenizer(strIDs, ",");
        
        // Ids are placed starting at the PDU offset. For example, offset 2 with "15,16," stores 15
        // at index 2 and 16 at index 3. Tokens that parse to 0 are skipped and do not advance the
        // index.
        int iDataIndex = pdu.m_offset;
        while (tokenizer.hasMoreTokens())
        {
            String str = tokenizer.nextToken();
            int id = Util.getDefInt(str, 0);
            if (id == 0)
            {
                DumpMsg(0, "XXX Fatal error: file-data-id is zero (0)!");
            }
            else
            {
                addDataId(id, iDataIndex);
                iDataIndex++;
            }
        }
        m_receivingJob.onDataIDsReceived();
    }
    public String	getSrcPath()
	{
		return (m_srcPath != null) ? m_srcPath : "";
	}

	public void setSrcPath(String src)
	{
        if (src == null)
            src = "";
		m_srcPath = src;
	}

    public String	getUniqueName()
    {
        return m_uniqueName == null ? "" : m_uniqueName;
    }

    public void setUniqueName(String unique)
    {
        if (unique == null)
            unique = "";
        // Only a real change resets sorting, and only when the name column is the sort key.
        if (unique.compareTo(getUniqueName()) != 0)
        {
            m_uniqueName = unique;
            if (getSortFieldID() == FsConst.COL_NAME)
                setColumnSort(FsConst.COL_NONE);
        }
    }

    public String	getLocation()
    {
        return m_location;
    }
    
    public void setLocation(String location)
    {
        if (location == null)
            location = "";
        // The comparison ignores case, so a location that differs only in case is not stored.
        if ((m_location == null && location != null) || (m_location != null && location == null) 
            || getLocation().compareToIgnoreCase(location) != 0 )
        {
            m_location = location;
            if (getSortFieldID() == FsConst.COL_LOCATION)
                setColumnSort(FsConst.COL_NONE);
        }
    }

    public long getFileSize()
    {
        return m_size;
    }
    
    public void setFileSize(long filesize)
    {
        if (m_size != filesize)
        {
            m_size = filesize;
            if (getSortFieldID() == FsConst.COL_SIZE)
                setColumnSort(FsConst.COL_NONE);
        }
    }

	public byte getStatus()
    {
        if (m_sendingJob != null)
            return m_sendingJob.getStatus();
        else
            return m_receivingJob.getStatus();
    }

    public void setStatus(byte status)
    {
        boolean bFlag = false;
        if (m_sendingJob != null)
            bFlag = m_sendingJob.setStatus(status);
        else
            bFlag = m_receivingJob.setStatus(status);
        
        // Each job's setStatus reports whether the status actually changed; when nothing changed,
        // sorting and location stay as they are.
        if (!bFlag)
            return;
        if (getSortFieldID() == FsConst.COL_STATUS)
            setColumnSort(FsConst.COL_NONE);
        
        // A not-saved receive has no location, so it becomes an empty string.
        if (status == FsConst.RECEV_NOTSAVED)
            setLocation(null);
    }

    public boolean busy()
    {
        if (m_sendingJob != null)
            return m_sendingJob.busy();
        else
            return m_receivingJob.busy();
    }
    
	public String toString()
	{
		return "\tFullName=" + getSrcPath() +
				    ",  showName=" + getUniqueName() +
                    ",  location=" + getLocation() +
					",  fileSize=" + m_size +
					",  nUserID=" + userID +
                    ", status=" + getStatus();
	}
    public String getDataIDsString(int nOffset, int nEnd)
    {
        String ret = "";
        
        synchronized (m_shareIDs)
        {
            ret = m_shareIDs.toString(nOffset, nEnd);
        }
        return ret;
    }
    public void addNewRequestItem(FsRequestItem request)
    {
        synchronized (m_requestList)
        {
            m_requestList.add(0, request);
        }
    }
    
    public boolean checkRequestQueue()
    {
        boolean ret = false;
        FsRequestItem request = null;
        
        // No queue work is done without a sending job, or while it is still SHARE_OPEN or aborted
        // or invalid.
        if ((m_sendingJob == null) || (m_sendingJob.getStatus() == FsConst.SHARE_OPEN) || m_sendingJob.getStatus() < 0)
            return false;
        
        boolean bFlag = m_sendingJob.checkStatus();
        
        synchronized (m_requestList)
        {
            // Walks from the end, oldest first, so removing by index does not skip entries. If
            // checkStatus fails, every pending request is aborted and removed. The method returns
            // true while requests remain.
            for (int i = m_requestList.size() - 1; i >= 0; i--)
            {
                request = m_requestList.get(i);
                if (request != null)
                {
                    if (bFlag)
                    {
                        if (request.response(m_sendingJob.getConfirmedCount()))
                            m_requestList.remove(i);
                    }
                    else
                    {
                        request.abort();
                        m_requestList.remove(i);
                    }
                }
            }
            ret = (m_requestList.size() > 0);
        }
        return ret;
    }
    public void removeRequest(int dwUserID)
    {
        if (m_sendingJob == null)
            return;
        FsRequestItem request = null;

        synchronized (m_requestList)
        {
            // Removes only the newest matching request for that user.
            for (int i = 0; i < m_requestList.size(); i++)
            {
                request = m_requestList.get(i);
                if (request != null && request.m_userIdTo == dwUserID)
                {
                    m_requestList.remove(i);
                    break;
                }
            }
        }
    }
    public void removeSharedData(FileTransferCli fsCli)
    {
        for (int i = 0; i < m_shareIDs.size(); i++)
            fsCli.ApeDeleteSharedData(m_shareIDs.valueAt(i));
        m_shareIDs.removeAllElements();
    }
    public void initSave(FileTransferCli fsCli, String location)
    {
        setLocation(location);
        if (m_receivingJob == null)
            m_receivingJob = new FsReceivingItem(fsCli, this);
        m_receivingJob.prepare();
    }
    public boolean canSave()
    {
        return ((m_receivingJob != null) && (!m_receivingJob.busy()));
    }
    public boolean canCancel()
    {
        return ((m_receivingJob != null) && (m_receivingJob.busy()));
    }
    public void abortReceiving(int dwUserID)
    {
        if (canCancel())
        {
            // A user id of 0 calls abort(true); the item's own user id calls abort(false); any
            // other id is ignored.
            if (dwUserID == 0)
                m_receivingJob.abort(true);
            else if (dwUserID == userID)
                m_receivingJob.abort(false);
        }
    }
    public void cancelSending()
    {
        if (m_sendingJob != null)
        {
            m_sendingJob.cancelSending();
        }
    }
    public boolean OnIdle()
    {
        // Returns true if requests remain queued, or if either job's next-step call returns zero
        // or more.
        boolean ret = checkRequestQueue();
        
        if ((m_receivingJob != null) && (m_receivingJob.requestDataNext() >= 0))
            ret = true;
        
        if ((m_sendingJob != null) && (m_sendingJob.nextSending() >= 0))
            ret = true;

        return ret;
    }
	
    public static synchronized int getBufferSize()
    {
    	return m_freeBufsCount;
    }
    
    public static synchronized void resetBufs()
    {
    	m_freeBufsCount = FsConst.FS_BUFFER_LIMIT;
    }
    
    /**
     * Grants at most what is free. For example, with 5 free, a request for 8 grants 5 and leaves
     * 0; callers must release exactly what they were granted.
     */
    public static synchronized int requestGlobalBufs(int iRequireBufs)
    {
        int iBufs = iRequireBufs;
        if (m_freeBufsCount < iBufs)
            iBufs = m_freeBufsCount;
        m_freeBufsCount -= iBufs;
        return iBufs;
    }

    public static synchronized void releaseGlobalBufs(int iBufs)
    {
        // The count is capped at the pool limit, so releasing more than was taken cannot grow the
        // pool.
        m_freeBufsCount += iBufs;
        if (m_freeBufsCount > FsConst.FS_BUFFER_LIMIT)
        {
DumpMsg(0, "Why release buffers?");
            m_freeBufsCount = FsConst.FS_BUFFER_LIMIT;
        }
        
    }
	
	public static void setColumnSort(int nColumn)
	{
	    if (nColumn < 0 && nColumn >= 4)
	    {
	        m_iSortFlag = 0;
	        return;
	    }
	    
		// Choosing the current column flips the direction; any other column starts ascending.
		// COL_NONE (-1) always ends at 0: from 0 the flip keeps it 0, and from anything else the
		// flag becomes -1+1.
		if (Math.abs(m_iSortFlag) - 1 == nColumn)
			m_iSortFlag *= -1;
		else
			m_iSortFlag = nColumn + 1;
	}
	
	public static boolean isSortAscent()
	{
		return m_iSortFlag > 0;
	}

	public static byte getSortFieldID()
	{
		return (byte)(Math.abs(m_iSortFlag) - 1);
	}

	public int compareTo(Object obj)
	{
	    // With no sort column, every pair compares equal.
	    if (m_iSortFlag == 0)
	        return 0;

	    byte bID = getSortFieldID();
		FsItemInfo pItem = (FsItemInfo)obj;
		int iResult = 0;

		switch (bID)
		{
			case FsConst.COL_NAME :
				iResult = getUniqueName().compareToIgnoreCase(pItem.getUniqueName());
				break;
			case FsConst.COL_LOCATION :
			    iResult = getLocation().compareToIgnoreCase(pItem.getLocation());
			    break;
			case FsConst.COL_SIZE:
				// Uses the sign of the difference, so large sizes cannot overflow an int result.
				iResult = Long.signum(m_size - pItem.m_size);
				break;
			case FsConst.COL_STATUS:
				iResult = getStatus() - pItem.getStatus();
				break;
		}
		
		// Descending order just negates the ascending result.
		if (!isSortAscent())
				iResult *= -1;

		return iResult;
	}

/**
 * this is for static utility
 */
	private static void DumpMsg(int level, String strMsg)
    {
        if (level <= FtUtil.LOG_LEVEL)
            FtUtil.DumpMsg("[FsItemInfo] " + strMsg);
    }
}
