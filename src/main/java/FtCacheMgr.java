/**
 * FT Cache Manager
 *
 */
class FtCacheMgr {

	/**
	 * Shared Info named cache
	 */
    private NameHandle m_sharedInfo    = new NameHandle();
    
	/**
	 * Download Info Named cache
	 */
    private NameHandle m_downloadInfo    = new NameHandle();

    /**
     * Status info named cache
     */
    private NameHandle m_status_cache    = new NameHandle();
    
    /**
     * Last received Cache id
     */
    private int        m_lastCacheID   = 1;  
    
    /**
     * owner FileTransferCli
     */
    private FileTransferCli m_owner;
    
    /**
     * Base Shared Info handle name 
     */
    private static final String BASE_NAME_SHFILEINFO  = "ft_shfileinfo_cache_";

    /**
     * Base Download Info handle name 
     */
    private static final String BASE_NAME_DOFILEINFO  = "ft_dofileinfo_cache_";
    
    /**
     * constructor
     * @param ref FTC owner 
     */
    public FtCacheMgr(FileTransferCli ref) {
    	// Every later call in this class goes through this owner, so it must be set before handles
    	// are allocated or any cache event arrives.
    	m_owner = ref;
    }
    
    /**
     * Get the last received cache id
     * @return int
     */
	public int getLastCacheID() { return m_lastCacheID; }

    /**
     * Get shared info cache handle
     * @return int
     */
	public int sharedHandle() { return m_sharedInfo.handle_value; }
	
	/**
	 * Get my downloaded file list cache handle 
	 * @return int
	 */
	public int downloadedHandle() { return m_downloadInfo.handle_value; }

	/**
	 * Reset the status
	 */
	public void reset() {
		DumpMsg(1, "reset status.");
		// Only these two handles go back to 0. The status cache handle and m_lastCacheID keep
		// their values.
		m_sharedInfo.handle_value    = 0;
		m_downloadInfo.handle_value  = 0;
	}
	
	/**
	 * Allocte name cache handles
	 * 
	 * @param session grabbed session id
	 */
	public void allocateAllCacheHandles(int session) {
    	// Names are built per session, so each session gets its own caches. The download name also
    	// has the local node id appended with no separator: session 12 and node 5 give
    	// "ft_dofileinfo_cache_125".
    	m_sharedInfo.handle_name = BASE_NAME_SHFILEINFO + String.valueOf(session);
    	m_downloadInfo.handle_name = BASE_NAME_DOFILEINFO + String.valueOf(session)
    								   + m_owner.getUserMgr().m_me.node_id;
    	m_status_cache.handle_name = "ft_info_cache_" + String.valueOf(session);
    	
    	// The confirm handler matches handles by name, not by array position, so this order is not
    	// relied on.
    	NameHandle[] handles = new NameHandle[3];
    	
    	handles[0] = m_sharedInfo;
        handles[1] = m_downloadInfo;
        handles[2] = m_status_cache;
    	
    	m_owner.allocateNamedCacheHandles(handles);
	}
	
	/**
	 * called when named cache handles allocated 
	 * @param occupant occupant id/session id
	 */
	public void onNamedCacheHandleAllocateConfirm(int occupant, NameHandle[] handles) {
		// Names matching none of the three caches are ignored. Each returned handle_name must be
		// non-null, because equals is called on it.
		for (int ii = 0; ii < handles.length; ii++) {
			int handle = handles[ii].handle_value;
			String name  =  handles[ii].handle_name;
			DumpMsg(0, "cache name: " + name + ", handle: " + handle);
			if (name.equals(m_sharedInfo.handle_name)) {
				// The shared and download caches request their content as soon as their handle is
				// known. The status cache only stores its handle.
				m_sharedInfo.handle_value   = handle;
				
				// request content
				m_owner.requestNamedCache(m_sharedInfo.handle_value, true, true);
			} else if (name.equals(m_downloadInfo.handle_name)) {
				m_downloadInfo.handle_value = handle;
				
				// request content
				m_owner.requestNamedCache(m_downloadInfo.handle_value, false, true);
			} else if (name.equals(m_status_cache.handle_name)) {
				m_status_cache.handle_value    = handle;
			}
		}
	}
		
	/**
	 * event, when named cache action confirmed
	 * 
	 * @param cacheId cache id
	 * @param action action id
	 * @param errorCode error id
	 */
    public void onNamedCacheActionConfirm(int cacheId, byte action, short errorCode) {
    	DumpMsg(1, "onNamedCacheActionConfirm cache=" + cacheId + " in action " + action);
    	
    	switch (action) {
    	// Action 0 on the shared cache requests it again, this time with false as the last flag;
    	// the first request passed true.
    	case 0:
    		if (cacheId == m_sharedInfo.handle_value) {
    			m_owner.requestNamedCache(m_sharedInfo.handle_value, true, false);
    		} 
    		break;
    	}
    }
    
    /**
     * event, when named cache data changes
     * 
     * @param cacheId cache id
     * @param lastSeqNum last sequence number
     * @param channelId channel id
     * @param action action id
     * @param data data
     * @param offset offset
     * @param len length
     */
    public void onNamedCacheDataChanged(int cacheId, int lastSeqNum, byte channelId, short action, byte[] data, int offset, int len) {        	
    	DumpMsg(0, "onNamedCacheDataChanged handle = " + cacheId + ", data-length = " + len);

    	// For the shared cache, code 19 sends action requests to both the shared and status
    	// caches. If the status handle has not been confirmed yet, it is still 0 here.
    	if (action == 19) { // Named Cache is initialized
    		if (cacheId == m_sharedInfo.handle_value) {
    			// send the initial action request to the shared and status caches
            	byte[] sFilter = {' ', ' '};
            	m_owner.namedCacheActionRequest(m_sharedInfo.handle_value, m_owner.getChannelId(),
            			0, 1, (byte) 0, (short) 1,
            			sFilter, 0, 2, false, 0);
            	byte[] sStatusFilter = {' ', ' '};
            	m_owner.namedCacheActionRequest(m_status_cache.handle_value, m_owner.getChannelId(),
            			0, 1, (byte) 0, (short) 1,
            			sStatusFilter, 0, 2, false, 0);
			} else if (cacheId == m_downloadInfo.handle_value) {
				// after initialized it, we should require it data
				m_owner.initNamedCache(m_downloadInfo.handle_value, null, 0, 0, false, 0);
            }
        } else {
        	// m_lastCacheID only grows. It starts at 1, so sequence numbers of 1 or less never
        	// change it. It is updated before the payload filter below.
        	if (m_lastCacheID < lastSeqNum) {
        		m_lastCacheID = lastSeqNum;
        	}

        	// Other actions, and payloads of 2 bytes or fewer, are skipped after the id update.
        	if ((action == 0) && (len > 2)) {
        		if (cacheId == m_sharedInfo.handle_value) {
					this.receiveSharedFileInfoPDU(lastSeqNum, channelId, data, offset, len);
				} else if (cacheId == m_downloadInfo.handle_value) {
					this.receiveMyDownloadedInfoPDU(lastSeqNum, channelId, data, offset, len);
				} 
        	}
        }
    }
    
    /**
     * handler of sharefile info pdu
     * @param seqNum
     * @param channelId
     * @param data
     * @param offset
     * @param len
     */
    private void receiveSharedFileInfoPDU(int seqNum, byte channelId, byte[] data, int offset, int len) {
    	// Unparseable data and wrong PDU types are dropped. The type check is what makes the cast
    	// below valid.
    	FtPDU pdu = FtPDU.fromByteArray(data, offset, len);
    	if (pdu == null) {
    		return;
    	}
    	if (pdu.m_type != FtPDU.XML_PDU_TYPE_SHAREFILEINFO) {
    		DumpMsg(0, "XXX Error: incorrect file-info pdu-type! type=" + pdu.m_type);
    		return;
    	}
    	m_owner.HandleShareFileInfoPDU((FtShareFileInfoPDU )pdu);
    }

    /**
     * handler of download info pdu
     * @param seqNum
     * @param channelId
     * @param data
     * @param offset
     * @param len
     */
    private void receiveMyDownloadedInfoPDU(int seqNum, byte channelId, byte[] data, int offset, int len) {
    	// Unparseable data and wrong PDU types are dropped. The type check is what makes the cast
    	// below valid.
    	FtPDU pdu = FtPDU.fromByteArray(data, offset, len);
    	if (pdu == null) {
    		return;
    	}
    	if (pdu.m_type != FtPDU.XML_PDU_TYPE_DOWNFILEINFO) {
    		DumpMsg(0, "XXX Error: incorrect down-info pdu-type! type=" + pdu.m_type);
    		return;
    	}
    	m_owner.HandleMyDownloadInfoPDU((FtDownloadInfoPDU )pdu);
    }
    
    /**
     * dump messages
     * @param level
     * @param msg
     */
    private void DumpMsg(int level, String msg) {
    	// Lower levels are more important. Level 0 messages print whenever LOG_LEVEL is 0 or more.
    	if (level <= FtUtil.LOG_LEVEL) {
    		FtUtil.DumpMsg("[FtCacheMgr] " + msg);
    	}
    }
}
