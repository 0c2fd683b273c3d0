/**
 * Reads and writes little-endian numbers and raw bytes in a byte array,
 * moving the position on after each call.
 */
public class CByteStream
{
    /**
     * Wraps a caller's byte array with a cursor: each write stores a value low byte first, each
     * read rebuilds it in that order, and both move the cursor past the bytes used. Reads must
     * therefore follow the layout the writes made, and going past the array's end throws
     * ArrayIndexOutOfBoundsException.
     */
    private byte[] m_buf;
    private int m_pos;

    public CByteStream(byte[] buf, int offset)
    {
        m_buf = buf;
        m_pos = offset;
    }

    public void writeShort(short v)
    {
        m_buf[m_pos++] = (byte) v;
        m_buf[m_pos++] = (byte) (v >> 8);
    }

    public short readShort()
    {
        // Masking with 0xff keeps negative bytes from sign-extending; bytes 0xFF, 0xFF give
        // 0xFFFF, which the cast turns into -1.
        int v = (m_buf[m_pos] & 0xff) | ((m_buf[m_pos + 1] & 0xff) << 8);
        m_pos += 2;
        return (short) v;
    }

    public void writeIntX(int v)
    {
        m_buf[m_pos++] = (byte) v;
        m_buf[m_pos++] = (byte) (v >> 8);
        m_buf[m_pos++] = (byte) (v >> 16);
        m_buf[m_pos++] = (byte) (v >> 24);
    }

    public int readIntX()
    {
        int v = (m_buf[m_pos] & 0xff) | ((m_buf[m_pos + 1] & 0xff) << 8)
            | ((m_buf[m_pos + 2] & 0xff) << 16) | ((m_buf[m_pos + 3] & 0xff) << 24);
        m_pos += 4;
        return v;
    }

    public void writeBytes(byte[] b, int off, int len)
    {
        System.arraycopy(b, off, m_buf, m_pos, len);
        m_pos += len;
    }
}
