/**
 * The local participant as the host describes it.
 */
public class UserNameID
{
    public int nodeId;
    public String userName;
    /**
     * Set when the local participant is the presenter.
     */
    public boolean isPresenter;
}
