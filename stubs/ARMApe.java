import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the conference service's APE (ARM APE library): one component's attachment to the
 * conference (GCC_Conference). Requests are taken at once; every answer comes later, on the
 * conference's callback thread, through the component's ARMMacro methods.
 */
public class ARMApe
{
    private final GCC_Conference m_conf;
    final ARMMacro m_macro;
    final int m_nodeId;
    private final int m_userId;
    private int m_lastRequest = 0;

    GCC_Session_Key m_key;
    volatile byte[] m_info;                           // getUserApeInfo(), asked at enrolment
    GCC_Resource_Update_Record[] m_resources;   // getSessionResources(), asked at enrolment

    ARMApe(GCC_Conference conf, ARMMacro macro, int nodeId)
    {
        m_conf = conf;
        m_macro = macro;
        m_nodeId = nodeId;
        m_userId = conf.newUserId();
    }

    public int get_ape_user_id()
    {
        return m_userId;
    }

    /** An option for the data this APE sends next; the stand-in sends all data the same way. */
    public void config(int option)
    {
    }

    GCC_APE_Record record()
    {
        GCC_APE_Record r = new GCC_APE_Record();
        r.ape_user_id = m_userId;
        r.node_id = m_nodeId;
        r.ape_info = m_info;
        r.ape_info_length = m_info.length;
        return r;
    }

    // ----------------------------- the session -----------------------------

    public int enroll(GCC_Session_Key key)
    {
        synchronized (m_conf)
        {
            if (m_conf.m_enrolled.contains(this))
                return 1;
            key.session_id = m_conf.m_channelId;
            m_key = key;
            m_info = null;
            m_conf.m_enrolled.add(this);
            m_conf.post(() -> m_macro.afterNewApeAttached(m_userId));
            m_conf.post(() -> m_macro.on_session_enroll_confirm(key, (short) 0));
            m_conf.post(() -> {
                m_info = m_macro.getUserApeInfo();
                m_resources = m_macro.getSessionResources();
                m_conf.reportRoster(this, null);
            });
        }
        return 0;
    }

    public int leave()
    {
        synchronized (m_conf)
        {
            if (!m_conf.m_enrolled.remove(this))
                return 1;
            for (GCC_Conference.NamedCache cache : m_conf.m_caches.values())
                cache.m_subscribers.remove(this);
            if (m_info != null)
                m_conf.post(() -> m_conf.reportRoster(null, this));
        }
        return 0;
    }

    /** Ends the session for everyone: each node's host is told, the next session gets a new channel. */
    public int close_session()
    {
        synchronized (m_conf)
        {
            if (!m_conf.m_enrolled.contains(this))
                return 1;
            m_conf.m_enrolled.clear();
            for (GCC_Conference.NamedCache cache : m_conf.m_caches.values())
                cache.m_subscribers.clear();
            m_conf.m_channelId++;
            for (GCC_Node_Controller_SAP node : m_conf.m_nodes)
                m_conf.post(node::sessionClosed);
        }
        return 0;
    }

    /** Sends data to the APE with that user id, or to every enrolled APE (this one too) when it is 0. */
    public int send_data(int toAddress, byte[] data, int length, int recordingOption)
    {
        byte[] copy = Arrays.copyOf(data, length);
        List<ARMApe> to = new ArrayList<ARMApe>();
        synchronized (m_conf)
        {
            if (!m_conf.m_enrolled.contains(this))
                return -1;
            for (ARMApe ape : m_conf.m_enrolled)
            {
                if (toAddress == 0 || ape.m_userId == toAddress)
                    to.add(ape);
            }
            m_conf.record(copy, recordingOption);
            for (ARMApe ape : to)
                m_conf.post(() -> ape.m_macro.on_data_indication(ape.m_key, length, length, false, (short) 0, copy, 0, length));
        }
        return to.isEmpty() ? -1 : 0;
    }

    // ----------------------------- handles -----------------------------

    public int allocate_handle()
    {
        return m_conf.newHandle();
    }

    /** The same handle for the same name, for everyone. */
    public int namehandle_allocate_request(NameHandle[] handles)
    {
        NameHandle[] answer = new NameHandle[handles.length];
        synchronized (m_conf)
        {
            for (int i = 0; i < handles.length; i++)
            {
                Integer handle = m_conf.m_nameHandles.get(handles[i].handle_name);
                if (handle == null)
                {
                    handle = m_conf.newHandle();
                    m_conf.m_nameHandles.put(handles[i].handle_name, handle);
                }
                answer[i] = new NameHandle();
                answer[i].handle_name = handles[i].handle_name;
                answer[i].handle_value = handle;
            }
            short request = (short) ++m_lastRequest;
            m_conf.post(() -> m_macro.on_namehandle_allocate_confirm(request, answer, (short) 0));
        }
        return 0;
    }

    // ----------------------------- named caches -----------------------------

    /** Subscribes to later entries and/or retrieves the entries; result 19 when the cache holds nothing. */
    public int cache_request(int handle, boolean subscribe, boolean retrieve)
    {
        synchronized (m_conf)
        {
            GCC_Conference.NamedCache cache = m_conf.cache(handle);
            if (subscribe)
                cache.m_subscribers.add(this);
            if (!retrieve)
                return 0;
            int request = ++m_lastRequest;
            if (cache.m_entries.isEmpty())
                m_conf.post(() -> m_macro.on_cache_retrieve_confirm_ex(handle, request, handle, 0, (byte) 0, (short) 19, (short) 0, null, 0));
            for (int i = 0; i < cache.m_entries.size(); i++)
            {
                byte[] entry = cache.m_entries.get(i);
                int number = i + 1;
                m_conf.post(() -> m_macro.on_cache_retrieve_confirm_ex(handle, request, handle, number, (byte) 1, (short) 0, (short) (number - 1), entry, entry.length));
            }
        }
        return 0;
    }

    /** Action 0 sets the cache up, action 1 appends an entry for every subscriber. */
    public int cache_action_request(int handle, byte action, byte[] data, int offset, int length, int recordingOption)
    {
        byte[] copy = (data == null) ? new byte[0] : Arrays.copyOfRange(data, offset, offset + length);
        synchronized (m_conf)
        {
            GCC_Conference.NamedCache cache = m_conf.cache(handle);
            int number = 0;
            if (action != 0)
            {
                cache.m_entries.add(copy);
                number = cache.m_entries.size();
                m_conf.record(copy, recordingOption);
                for (ARMApe ape : cache.m_subscribers)
                {
                    int n = number;
                    m_conf.post(() -> ape.m_macro.on_cache_retrieve_confirm_ex(handle, 0, handle, n, action, (short) 0, (short) (n - 1), copy, copy.length));
                }
            }
            int entity = number;
            m_conf.post(() -> m_macro.on_cache_action_confirm_ex(handle, handle, action, entity, (short) 0));
        }
        return 0;
    }

    // ----------------------------- shared data -----------------------------

    public int cache_set_request(int handle, int session, byte[] data, int offset, int length)
    {
        synchronized (m_conf)
        {
            m_conf.m_sharedData.put(handle, Arrays.copyOfRange(data, offset, offset + length));
            m_conf.post(() -> m_macro.on_cache_set_confirm(handle, (short) 0));
        }
        return 0;
    }

    public int cache_retrive_request(int handle)
    {
        synchronized (m_conf)
        {
            byte[] data = m_conf.m_sharedData.get(handle);
            if (data == null)
                return -1;
            m_conf.post(() -> m_macro.on_cache_retrive_confirm(handle, (short) 0, data, 0, data.length));
        }
        return 0;
    }

    public int cache_clear_request(int handle)
    {
        synchronized (m_conf)
        {
            return (m_conf.m_sharedData.remove(handle) != null) ? 0 : 1;
        }
    }
}
