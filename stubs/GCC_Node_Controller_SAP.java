import javax.crypto.Cipher;

/**
 * Stand-in for the conference service's node controller SAP: one participant's (node's) access to
 * the conference (GCC_Conference), as the host hands it to the component. It attaches the
 * component's APE, says whether the meeting is end-to-end encrypted, is the conference's cipher,
 * and tells its host when the file-transfer session is closed.
 */
public class GCC_Node_Controller_SAP
{
    private final GCC_Conference m_conf;
    private final int m_nodeId;
    private final Runnable m_onSessionClosed;

    public GCC_Node_Controller_SAP(GCC_Conference conf, int nodeId, Runnable onSessionClosed)
    {
        m_conf = conf;
        m_nodeId = nodeId;
        m_onSessionClosed = onSessionClosed;
        synchronized (conf)
        {
            conf.m_nodes.add(this);
        }
    }

    public ARMApe attachApe(ARMMacro macro, int nSapFlag, short nChannels, int nProtocolType)
    {
        return new ARMApe(m_conf, macro, m_nodeId);
    }

    public int getConferenceId()
    {
        return m_conf.m_confId;
    }

    public boolean isEncrypted()
    {
        return m_conf.isEncrypted();
    }

    public byte[] encrypt(int confId, byte[] data, int offset, int length, boolean flag)
    {
        return m_conf.cipher(Cipher.ENCRYPT_MODE, confId, data, offset, length);
    }

    public byte[] decrypt(int confId, byte[] data, int offset, int length, boolean flag)
    {
        return m_conf.cipher(Cipher.DECRYPT_MODE, confId, data, offset, length);
    }

    void sessionClosed()
    {
        m_onSessionClosed.run();
    }
}
