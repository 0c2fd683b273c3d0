/**
 * Stand-in for the conference service's session resource record (T.120 GCC), as an APE hands it in
 * when it enrolls.
 */
public class GCC_Resource_Update_Record
{
    public int action;
    public Resource rsc = new Resource();

    public static class Resource
    {
        public Key rsc_key = new Key();
        public MCS_User_Data parameter;
    }

    public static class Key
    {
        public String rsc_id;
        public int rsc_type;
    }
}
