/**
 * Stand-in for the conference service's session key (T.120 GCC): names the session an APE enrolled in.
 */
public class GCC_Session_Key
{
    public int session_id;
}
