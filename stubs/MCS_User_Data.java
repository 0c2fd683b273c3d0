/**
 * Stand-in for the conference service's user data (T.120 MCS): a byte buffer and its length.
 */
public class MCS_User_Data
{
    public byte[] data;
    public int length;
}
