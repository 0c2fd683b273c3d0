/**
 * A meeting participant: user id, node id and display name.
 * Users sort by name (ignoring case), then by node id.
 */
public class WbxUser implements Comparable
{
    public int user_id;
    public int node_id;
    private String m_name;

    public WbxUser(int uid, int nid, String name)
    {
        user_id = uid;
        node_id = nid;
        m_name = name;
    }

    public String name()
    {
        return m_name;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    public int compareTo(Object o)
    {
        WbxUser u = (WbxUser) o;
        String n1 = (m_name == null) ? "" : m_name;
        String n2 = (u.m_name == null) ? "" : u.m_name;
        int c = n1.compareToIgnoreCase(n2);
        return (c != 0) ? c : Integer.compare(node_id, u.node_id);
    }
}
