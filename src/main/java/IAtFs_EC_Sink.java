/**
 * The host's event-center sink: told when a new file is shared during application sharing.
 */
public interface IAtFs_EC_Sink
{
    /**
     * Called each time a file is shared during application sharing.
     */
    public void sharingNewFile();
}
