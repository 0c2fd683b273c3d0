/**
 * Events the component reports to the host: 1 = the window was closed,
 * 2 = a file was shared during application sharing.
 */
public interface IAtFs_Callback
{
    /**
     * nEvent is one of the two codes listed above.
     */
    public void OnFtEvent(int nEvent, Object param);
}
