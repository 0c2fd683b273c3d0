/**
 * Stand-in for the conference service's application roster record (T.120 GCC): one enrolled APE.
 */
public class GCC_APE_Record
{
    public int ape_user_id;
    public int node_id;
    public byte[] ape_info;
    public int ape_info_length;
}
