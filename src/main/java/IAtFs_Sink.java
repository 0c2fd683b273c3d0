import javax.swing.JFrame;

/**
 * What the host hands in to the component: the local participant and its main window.
 */
public interface IAtFs_Sink
{
    /**
     * The local participant: node id, name and presenter flag.
     */
    public UserNameID GetMyself();
    public JFrame GetMainFrame();
}
