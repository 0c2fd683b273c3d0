import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * General helpers: strings, message boxes, component sizes and the
 * compression of shared file data blocks.
 */
public class Util
{
    public static final String fileSep = File.separator;

    /** Size of the block header: deflated flag and original length. */
    private static final int HEADER_LEN = 8;

    /**
     * A block of data inside a buffer; _id is the cache handle of a block queued for sending.
     */
    public static class DataBlock
    {
        public byte[] _buf;
        public int _offset;
        public int _data_len;
        /**
         * Stays 0 for blocks made with the three-argument constructor.
         */
        public int _id;

        public DataBlock(byte[] buf, int offset, int len)
        {
            _buf = buf;
            _offset = offset;
            _data_len = len;
        }

        public DataBlock(int id, byte[] buf)
        {
            this(buf, 0, buf.length);
            _id = id;
        }
    }

    public static String getDefaultPath()
    {
        return System.getProperty("user.home");
    }

    public static int getDefInt(String s, int def)
    {
        if (s == null)
            return def;
        try
        {
            // Trimmed so " 12 " parses; text that is not a number or overflows int gives def.
            return Integer.parseInt(s.trim());
        }
        catch (NumberFormatException e)
        {
            return def;
        }
    }

    public static byte[] getUTF8Bytes(String s)
    {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public static String getUTF8String(byte[] b, int off, int len)
    {
        return new String(b, off, len, StandardCharsets.UTF_8);
    }

    public static String getFormatString(String pattern, Object[] args)
    {
        return MessageFormat.format(pattern, args);
    }

    /**
     * Shows a modal option dialog with the given buttons.
     * @param type 1 = question, -2 = error, otherwise information
     * @return the index of the pressed button, -1 if the dialog was closed
     */
    public static int MessageBox(Component parent, byte type, String title, String text, String[] buttons)
    {
        int msgType = JOptionPane.INFORMATION_MESSAGE;
        if (type == 1)
            msgType = JOptionPane.QUESTION_MESSAGE;
        else if (type == -2)
            msgType = JOptionPane.ERROR_MESSAGE;
        // buttons needs at least one entry: the first is the default.
        return JOptionPane.showOptionDialog(parent, text, title, JOptionPane.DEFAULT_OPTION,
            msgType, null, buttons, buttons[0]);
    }

    public static void setComponentSize(JComponent c, int minW, int minH, int prefW, int prefH, int maxW, int maxH)
    {
        c.setMinimumSize(new Dimension(minW, minH));
        c.setPreferredSize(new Dimension(prefW, prefH));
        c.setMaximumSize(new Dimension(maxW, maxH));
    }

    /**
     * Builds in bz an exact-size block: header (1 if deflated else 0, original length)
     * followed by the deflated data when smaller, else the raw data.
     * When br's buffer is 8 free bytes followed by the data, raw data is not copied.
     */
    public static void tryCompressData(DataBlock br, DataBlock bz)
    {
        int len = br._data_len;
        // Room for the header plus the raw data, so the raw fallback fits too.
        byte[] z = new byte[HEADER_LEN + len];
        int zlen = 0;
        Deflater def = new Deflater();
        def.setInput(br._buf, br._offset, len);
        def.finish();
        while (!def.finished() && zlen < len)
        {
            // Output is capped at len bytes: deflated data that would not be smaller stops here.
            int n = def.deflate(z, HEADER_LEN + zlen, len - zlen);
            if (n == 0)
                break;
            zlen += n;
        }
        // Deflated only when smaller: 1000 bytes deflating to 300 give a 308-byte block, 1000 that
        // don't shrink give 1008.
        boolean deflated = def.finished() && zlen < len;
        def.end();

        if (deflated)
        {
            bz._buf = Arrays.copyOf(z, HEADER_LEN + zlen);
        }
        else if (br._offset == HEADER_LEN && br._buf.length == HEADER_LEN + len)
        {
            // This writes the header over br's first 8 bytes, and bz shares br's buffer.
            bz._buf = br._buf;      // header goes into the 8 free bytes, no copy
        }
        else
        {
            System.arraycopy(br._buf, br._offset, z, HEADER_LEN, len);
            bz._buf = z;
        }
        CByteStream bs = new CByteStream(bz._buf, 0);
        // Header, little-endian: flag, then original length.
        bs.writeIntX(deflated ? 1 : 0);
        bs.writeIntX(len);
        bz._offset = 0;
        // The block always spans the whole buffer from 0.
        bz._data_len = bz._buf.length;
    }

    /**
     * Restores the original bytes of a block built by tryCompressData.
     * Deflated data is inflated into ub._buf; raw data is referenced inside bz._buf.
     * @throws DataFormatException if the block is damaged
     */
    public static void tryRestoreData(DataBlock bz, DataBlock ub) throws DataFormatException
    {
        if (bz._data_len < HEADER_LEN)
            throw new DataFormatException("Data block too short: " + bz._data_len);
        CByteStream bs = new CByteStream(bz._buf, bz._offset);
        int flag = bs.readIntX();
        int len = bs.readIntX();
        int zoff = bz._offset + HEADER_LEN;
        int zlen = bz._data_len - HEADER_LEN;

        if (flag == 0)
        {
            if (len != zlen)
                throw new DataFormatException("Raw block length " + zlen + " differs from " + len);
            // Not copied: ub shares bz's buffer, so a change to one shows in the other.
            ub._buf = bz._buf;
            ub._offset = zoff;
            ub._data_len = len;
            return;
        }
        // Any flag other than 0 or 1, or a negative length, is rejected.
        if (flag != 1 || len < 0)
            throw new DataFormatException("Bad data block header: " + flag + ", " + len);

        // ub._buf must already hold at least len bytes; inflated data that does not fit is
        // rejected.
        ub._offset = 0;
        int n = 0;
        Inflater inf = new Inflater();
        try
        {
            inf.setInput(bz._buf, zoff, zlen);
            while (!inf.finished())
            {
                int k = inf.inflate(ub._buf, n, ub._buf.length - n);
                // No progress possible: input ran out before the stream's end, a dictionary is
                // needed, or the buffer is full. Throwing keeps the loop from running forever.
                if (k == 0 && (inf.needsInput() || inf.needsDictionary() || n == ub._buf.length))
                    throw new DataFormatException("Damaged or oversized data block");
                n += k;
            }
        }
        finally
        {
            // Frees the inflater's native memory even when an exception is thrown.
            inf.end();
        }
        if (n != len)
            throw new DataFormatException("Inflated length " + n + " differs from " + len);
        ub._data_len = len;
    }
}
