/**
 * Stand-in for the conference service's named-cache handle: a name and the handle it stands for.
 */
public class NameHandle
{
    public String handle_name;
    public int handle_value;
}
