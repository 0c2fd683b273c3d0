/**
 * A growable list of int values.
 */
public class IVector
{
    /**
     * Starts at 16 slots and doubles when full: 16, 32, 64.
     */
    private int[] m_data = new int[16];
    private int m_count = 0;

    public int size()
    {
        return m_count;
    }

    public void append(int v)
    {
        if (m_count == m_data.length)
            m_data = java.util.Arrays.copyOf(m_data, m_count * 2);
        m_data[m_count++] = v;
    }

    public int valueAt(int i)
    {
        if (i < 0 || i >= m_count)
            throw new ArrayIndexOutOfBoundsException(i);
        return m_data[i];
    }

    /**
     * Removes the value at index i and answers it.
     */
    public int removeElementAt(int i)
    {
        int v = valueAt(i);
        // Moves the values after i one slot left.
        System.arraycopy(m_data, i + 1, m_data, i, m_count - i - 1);
        m_count--;
        return v;
    }

    public void removeAllElements()
    {
        // Keeps the capacity; old values are only overwritten by later appends.
        m_count = 0;
    }

    /**
     * Answers the values at [from, to) as "v,v,...,", each followed by a comma.
     */
    public String toString(int from, int to)
    {
        StringBuilder sb = new StringBuilder();
        // Bounds are clamped to [0, size), so out-of-range bounds give a shorter or empty string.
        for (int i = Math.max(from, 0); i < Math.min(to, m_count); i++)
            sb.append(m_data[i]).append(',');
        return sb.toString();
    }
}
