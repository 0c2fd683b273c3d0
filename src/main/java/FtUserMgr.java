/*
 * Keeps the session's user roster and tracks which node is presenter and which user id holds
 * privilege. onSessionReady puts the local user into the roster, and onSessionRosterChanged adds,
 * renames or removes entries as roster records arrive, matching by node id first and then by user
 * id. Methods that change or scan the roster are synchronized on the manager. reset empties the
 * roster and sets both ids back to -1, so the local user is only listed again after another
 * onSessionReady.
 */
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FtUserMgr
{
    private List m_roster = new ArrayList();
    /**
     * Local user entry; its node id and name are filled in by onSessionReady.
     */
    protected FtUser m_me = new FtUser("MySelf", 0, 0);
    /**
     * -1 means no presenter has been set, and reset restores it.
     */
    private int m_presenter_id = -1;
    private int m_uidHasPrivilege = -1;

    public FtUserMgr()
    {
    }

    public synchronized void onSessionReady(int node_id,
        String user_name)
    {
        m_me.node_id = node_id;
        m_me.setName(user_name);
        m_roster.add(m_me);
    }

    public synchronized void reset()
    {
        DumpMsg(0, "reset()");
        m_presenter_id = -1;
        m_uidHasPrivilege = -1;
        m_roster.clear();
    }

    public List getUserList()
    {
        return m_roster;
    }

    public void setPresenterNodeID(int presenter_id)
    {
        DumpMsg(0, "setPresenterNodeID: Presenter node-id = " + presenter_id);
        m_presenter_id = presenter_id;
    }

    public boolean isPresenter(int node_id)
    {
        return (node_id == m_presenter_id);
    }

    public boolean iAmPresenter()
    {
        return (m_presenter_id == m_me.node_id);
    }

    public void setPrivilegeUserID(int uid)
    {
        DumpMsg(0, "setPrivilegeUserID: Privilege user-id = " + uid);
        m_uidHasPrivilege = uid;
    }

    public int getPrivilegeUserID()
    {
        return m_uidHasPrivilege;
    }

    public boolean iAmPrivilegeUser()
    {
        return (m_uidHasPrivilege == m_me.user_id);
    }

    public synchronized FtUser getUserByNodeId(int node_id)
    {
        for (int i = 0; i < m_roster.size(); i++)
        {
            FtUser user = (FtUser)m_roster.get(i);
            if (user.node_id == node_id)
                return user;
        }

        return null;
    }

    public synchronized FtUser getUserByUserId(int user_id)
    {
        for (int i = 0; i < m_roster.size(); i++)
        {
            FtUser user = (FtUser)m_roster.get(i);

            if (user.user_id == user_id)
                return user;
        }

        return null;
    }

    public synchronized FtUser onSessionRosterChanged(
        GCC_APE_Record record, boolean is_removed)
    {
        int user_id = record.ape_user_id;
        int node_id = record.node_id;
        // A node id match wins; the user id lookup is only a fallback when no entry has that node
        // id.
        FtUser user = this.getUserByNodeId(node_id);
        if (user == null)
            user = this.getUserByUserId(user_id);

        // A removal returns the entry that was dropped, or null when none matched.
        if (is_removed) // remove
        {
            if (user != null)
                m_roster.remove(user);
            return user;
        }

        boolean isAdded = false;
        byte apeinfo[] = record.ape_info;
        int length = record.ape_info_length;
        // Records with fewer than three bytes cannot carry the marker checked below, so they are
        // logged and ignored.
        if (apeinfo == null || apeinfo.length < 3)
        {
            DumpMsg(0, "Incorrect apeinfo: " + (apeinfo == null ? "null" : new String(apeinfo)));
            return null;
        }
        else
        {
            // When bytes 0 and 2 are both 1, the record is treated as coming from the FT server
            // and gets no roster entry.
            if (apeinfo[0] == 1 && apeinfo[2] == 1) // from FT server
            {
                DumpMsg(0, "The apeinfo is from FT server: " + new String(apeinfo));
                return null;
            }

            FtUserInfoPDU pdu = (FtUserInfoPDU)FtPDU.fromByteArray(apeinfo, 0,
                length);

            if (pdu == null)
            {
                DumpMsg(0, "Cannot parse apeinfo: " + new String(apeinfo));
                return null;
            }

            // A new entry starts with an empty name, which the parsed user name replaces just
            // below.
            if (user == null)
            {
                user = new FtUser("", user_id, node_id);
                m_roster.add(user);
                isAdded = true;
            }

            user.setName(pdu.m_userName);
            // Collections.sort needs FtUser to be Comparable, and the roster is kept in that order
            // after each add or rename.
            Collections.sort(m_roster);

            // Only a newly added user is returned; renaming an existing entry returns null, the
            // same as the rejected cases above.
            if (isAdded)
                return user;
            else
                return null;
        }
    }
    
    private void DumpMsg(int level, String message)
    {
        if (level <= FtUtil.LOG_LEVEL)
            FtUtil.DumpMsg("[FtUserMgr] " + message);
    }
}
