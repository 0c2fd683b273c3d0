/**
 * The File Transfer component as the meeting client (the host) loads and drives it.
 */
public interface IAtFs
{
    /**
     * The calls the host makes on the component: initAtFs hands in the sink, InformFsSessionReady
     * passes the conference SAP and local node, InformFsSessionClosed reports the session's end,
     * and WbxSetNBRStatus passes the recording state.
     */
    public void initAtFs(IAtFs_Sink ie);
    public void InformFsSessionReady(GCC_Node_Controller_SAP sap, int nNodeID, String strName, String strUserNodes, int nSapFlag, int nProtocolType, int bSourceActivateFs);
    public void setBounds(int x, int y, int width, int height);
    public void onPresenterChanged(int id1, int id2);
    public void ConnectToServer();
    public void InformFsSessionClosed();
    public boolean EnableFileTransferMenuitem();
    public boolean canCloseFsSession();
    public void disconnectFromServer(boolean bForce);
    public void config(int dwType, Object ptr);
    public void setSpecialSink(Object ptr);
    public int WbxSetNBRStatus(int nStatus, int dwParam);
}
