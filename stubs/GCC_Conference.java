import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Stand-in for the meeting's conference service (T.120-style GCC/MCS with the ARM APE library).
 * In-process: one object is shared by every participant of the program. It keeps the roster of the
 * file-transfer session, its named caches, the shared data blocks and the conference-wide handles,
 * records what is sent with a recording option, is the cipher of an end-to-end encrypted meeting,
 * and delivers every callback on its one callback thread, in the order things happened.
 */
public class GCC_Conference
{
    private static int s_lastConfId = 0;

    final int m_confId;
    private final SecretKey m_key;
    private final ExecutorService m_thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "conference");
        t.setDaemon(true);
        return t;
    });

    final List<GCC_Node_Controller_SAP> m_nodes = new ArrayList<GCC_Node_Controller_SAP>();
    final List<ARMApe> m_enrolled = new ArrayList<ARMApe>();
    int m_channelId = 1001;
    private int m_lastUserId = 100;
    private int m_lastHandle = 0;

    final Map<String, Integer> m_nameHandles = new HashMap<String, Integer>();
    final Map<Integer, NamedCache> m_caches = new HashMap<Integer, NamedCache>();
    final Map<Integer, byte[]> m_sharedData = new HashMap<Integer, byte[]>();

    /** What the meeting's recording got: the data sent with a recording option. */
    final List<byte[]> m_recorded = new ArrayList<byte[]>();

    /** A named cache: its ordered entries (entry number = index + 1) and who subscribed to it. */
    static class NamedCache
    {
        final List<byte[]> m_entries = new ArrayList<byte[]>();
        final Set<ARMApe> m_subscribers = new LinkedHashSet<ARMApe>();
    }

    public GCC_Conference(boolean bEncrypted)
    {
        synchronized (GCC_Conference.class)
        {
            m_confId = ++s_lastConfId;
        }
        try
        {
            m_key = bEncrypted ? KeyGenerator.getInstance("AES").generateKey() : null;
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }

    boolean isEncrypted()
    {
        return m_key != null;
    }

    /** Runs a callback; what it throws is printed and the conference goes on. */
    static void call(Runnable callback)
    {
        try
        {
            callback.run();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    /** Queues a callback for the conference's callback thread. */
    void post(Runnable callback)
    {
        m_thread.execute(() -> call(callback));
    }

    synchronized int newUserId()
    {
        return ++m_lastUserId;
    }

    synchronized int newHandle()
    {
        return ++m_lastHandle;
    }

    synchronized NamedCache cache(int handle)
    {
        NamedCache cache = m_caches.get(handle);
        if (cache == null)
        {
            cache = new NamedCache();
            m_caches.put(handle, cache);
        }
        return cache;
    }

    synchronized void record(byte[] data, int recordingOption)
    {
        if (recordingOption != 0)
            m_recorded.add(data);
    }

    /**
     * Tells every enrolled APE the roster: the added record first, then the removed one, then the rest.
     * Runs on the callback thread.
     */
    void reportRoster(ARMApe added, ARMApe removed)
    {
        List<ARMApe> to = new ArrayList<ARMApe>();
        List<GCC_APE_Record> records = new ArrayList<GCC_APE_Record>();
        synchronized (this)
        {
            if (added != null && !m_enrolled.contains(added))
                return;
            if (added != null)
                records.add(added.record());
            if (removed != null)
                records.add(removed.record());
            for (ARMApe ape : m_enrolled)
            {
                if (ape.m_info == null)
                    continue;   // its own enrolment reports it
                to.add(ape);
                if (ape != added)
                    records.add(ape.record());
            }
        }
        GCC_APE_Record[] list = records.toArray(new GCC_APE_Record[0]);
        for (ARMApe ape : to)
        {
            call(() -> ape.m_macro.on_applicaiton_roster_report_indication(ape.m_key, (short) ape.m_nodeId,
                (short) list.length, (short) (added != null ? 1 : 0), (short) (removed != null ? 1 : 0), list));
        }
    }

    /** The conference's cipher: AES, a fresh IV before each encrypted text. */
    byte[] cipher(int mode, int confId, byte[] data, int offset, int length)
    {
        if (confId != m_confId || m_key == null)
            throw new IllegalStateException("No cipher for conference " + confId);
        try
        {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            if (mode == Cipher.DECRYPT_MODE)
            {
                c.init(mode, m_key, new IvParameterSpec(data, offset, 16));
                return c.doFinal(data, offset + 16, length - 16);
            }
            c.init(mode, m_key);
            byte[] iv = c.getIV();
            byte[] text = c.doFinal(data, offset, length);
            byte[] out = new byte[iv.length + text.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(text, 0, out, iv.length, text.length);
            return out;
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
