import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * The component's panel and its client side of the conference: it attaches the component's APE,
 * enrolls in the file-transfer session, sends data to the participants, works the named caches,
 * hands out handles and keeps the recording state that the host sets.
 */
public abstract class ComponentBase extends JPanel
{
    // recording states set by the host through IAtFs.WbxSetNBRStatus
    public static final int NBR_STOPPED = 0;
    public static final int NBR_RECORDING = 1;
    public static final int NBR_REPORTING = 2;

    // recording options of the data sent while the meeting is recorded
    public static final int RECORD_DATA = 1;
    /**
     * Flag bits, combined with |.
     */
    public static final int RECORD_COMPULSORY = 2;
    public static final int RECORD_DEMAND_PRIVILEGE = 4;

    protected ARMApe m_armApe = null;
    protected GCC_Node_Controller_SAP m_GCCProvider = null;
    protected int m_confId = 0;
    protected GCC_Session_Key m_session_key = new GCC_Session_Key();

    /**
     * volatile so a change made on one thread is seen on the others.
     */
    private volatile boolean m_bConnected = false;
    private int m_nbrStatus = NBR_STOPPED;
    /**
     * Handles taken ahead of need; the list is also the lock.
     */
    private List<Integer> m_handles = new ArrayList<Integer>();

    public abstract int getUserCount();

    public abstract int checkPkiAndSendData(int toAddress, FtPDU pdu, boolean record, boolean compulsory, boolean demandPrivilege);

    public abstract int sendPrivilegeAssignPDU(int toAddress, int pdu_action, int exclusive_user_id);

    public abstract int sendShareFileInfoPDU(String src, String uniqueName, int fileSize, int pdu_action);

    public abstract int sendFileRequestPDU(FsItemInfo fii);

    /**
     * Attaches a new APE for this component to the conference behind the SAP;
     * the APE calls back this component's ARMMacro methods.
     */
    public void initializeArmApe(GCC_Node_Controller_SAP sap, int nSapFlag, short nChannels, int nProtocolType)
    {
        DumpMsg(0, "initializeArmApe");
        m_GCCProvider = sap;
        m_confId = sap.getConferenceId();
        // The component must implement ARMMacro, else the cast throws ClassCastException.
        m_armApe = sap.attachApe((ARMMacro) this, nSapFlag, nChannels, nProtocolType);
    }

    /**
     * Asks to enroll in the file-transfer session.
     * @return 0 when asked (on_session_enroll_confirm answers), non-zero when it can't
     */
    public int enrollSession()
    {
        // Non-zero before initializeArmApe has attached an APE.
        if (m_armApe == null)
            return -1;
        return m_armApe.enroll(m_session_key);
    }

    public void leaveSession()
    {
        DumpMsg(0, "leaveSession");
        if (m_armApe != null)
            m_armApe.leave();
        // The flag is cleared even when no APE was attached.
        setConnected(false);
    }

    /**
     * Ends the session for everyone: the conference tells every participant's host,
     * which then calls IAtFs.InformFsSessionClosed().
     */
    public void closeSession()
    {
        DumpMsg(0, "closeSession");
        if (m_armApe != null)
            m_armApe.close_session();
    }

    public boolean isConnected()
    {
        return m_bConnected;
    }

    public void setConnected(boolean bConnected)
    {
        m_bConnected = bConnected;
    }

    /** The session's channel; it names the session's named caches. */
    public int getChannelId()
    {
        return m_session_key.session_id;
    }

    /**
     * Sends data to the APE with the user id toAddress, or to everyone in the session,
     * this component included, when toAddress is 0.
     */
    public int apeSendData(int toAddress, short priority, byte[] data, int length, int channel, boolean uniform, int recordingOption)
    {
        if (m_armApe == null)
            return -1;
        return m_armApe.send_data(toAddress, data, length, recordingOption);
    }

    public int allocateNamedCacheHandles(NameHandle[] handles)
    {
        if (m_armApe == null)
            return -1;
        return m_armApe.namehandle_allocate_request(handles);
    }

    public int requestNamedCache(int handle, boolean subscribe, boolean retrieve)
    {
        if (m_armApe == null)
            return -1;
        return m_armApe.cache_request(handle, subscribe, retrieve);
    }

    public int namedCacheActionRequest(int handle, int channel, int flags, int entryId, byte action, short priority,
        byte[] data, int offset, int length, boolean uniform, int recordingOption)
    {
        if (m_armApe == null)
            return -1;
        return m_armApe.cache_action_request(handle, action, data, offset, length, recordingOption);
    }

    public int appendNamedCacheData(int handle, short type, byte[] data, int offset, int length, boolean uniform, int recordingOption)
    {
        if (m_armApe == null)
            return -1;
        // Same request as namedCacheActionRequest, with action 1.
        return m_armApe.cache_action_request(handle, (byte) 1, data, offset, length, recordingOption);
    }

    public int initNamedCache(int handle, byte[] data, int offset, int length, boolean uniform, int recordingOption)
    {
        if (m_armApe == null)
            return -1;
        // Same request as namedCacheActionRequest, with action 0.
        return m_armApe.cache_action_request(handle, (byte) 0, data, offset, length, recordingOption);
    }

    /**
     * A conference-wide unique, non-zero handle, answered at once.
     * @return 0 only when none can be had
     */
    public int gccGetHandle()
    {
        // A pooled handle first, taken under the lock.
        synchronized (m_handles)
        {
            if (m_handles.size() > 0)
                return m_handles.remove(0);
        }
        // Only when the pool is empty is the APE asked, outside the lock; no APE gives 0.
        return (m_armApe == null) ? 0 : m_armApe.allocate_handle();
    }

    /** Makes n handles ready for gccGetHandle(). */
    public void checkAndRequestHandles(int n)
    {
        if (m_armApe == null)
            return;
        synchronized (m_handles)
        {
            // Fills the pool up to n; a pool already holding n or more is left as it is. The APE
            // is called under the lock, so gccGetHandle waits meanwhile.
            while (m_handles.size() < n)
                m_handles.add(m_armApe.allocate_handle());
        }
    }

    /** Whether the conference is end-to-end encrypted; m_GCCProvider is then its cipher. */
    public boolean IsPKIMeeting()
    {
        return (m_GCCProvider != null) && m_GCCProvider.isEncrypted();
    }

    public void configNBR(int status, int param)
    {
        DumpMsg(0, "configNBR status=" + status + ", param=" + param);
        // Any value is kept; only NBR_RECORDING and NBR_REPORTING change the recording option.
        // param is only logged.
        m_nbrStatus = status;
    }

    public boolean isNBR2Status()
    {
        return m_nbrStatus == NBR_RECORDING;
    }

    public boolean isReportStatus()
    {
        return m_nbrStatus == NBR_REPORTING;
    }

    /**
     * The recording option of data sent now: 0 while nothing is recorded.
     */
    public int getRecordingOption2(boolean compulsory, boolean demandPrivilege)
    {
        // When recording, compulsory and demandPrivilege together give 1 | 2 | 4 = 7.
        if (!isNBR2Status() && !isReportStatus())
            return 0;

        int option = RECORD_DATA;
        if (compulsory)
            option |= RECORD_COMPULSORY;
        if (demandPrivilege)
            option |= RECORD_DEMAND_PRIVILEGE;
        return option;
    }

    private void DumpMsg(int level, String msg)
    {
        // Messages above FtUtil.LOG_LEVEL are dropped.
        if (level <= FtUtil.LOG_LEVEL)
            FtUtil.DumpMsg("[ComponentBase] " + msg);
    }
}
