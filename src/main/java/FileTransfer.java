/*
 * Lets a host drive a file-transfer panel (FileTransferCli) through the IAtFs interface and shows
 * it in its own window. The host must call initAtFs first, because the stored sink is used later.
 * InformFsSessionReady then marks the session as running, sets up users and the window,
 * initializes the protocol layer and connects. Showing the window always happens on the Swing
 * event thread through popupWindow and run. Closing the window calls onCloseWindow, which
 * disconnects, and InformFsSessionClosed clears the session flag.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.SwingUtilities;

public class FileTransfer implements IAtFs, Runnable{
   /**
    * Host sink passed to initAtFs; InformFsSessionReady and EnableFileTransferMenuitem dereference
    * it, so initAtFs must come first.
    */
   private IAtFs_Sink m_par = null;
    
    /**
     * Null until the first InformFsSessionReady builds it; later sessions reuse the same window.
     */
    FtWindow m_ftWnd;
    private FileTransferCli m_fsCli;
    
    /**
     * Guards against a second InformFsSessionReady and blocks ConnectToServer until the session is
     * ready; only InformFsSessionClosed clears it.
     */
    private boolean m_bSessionProgress = false;
    
    IAtFs_Callback m_callback;
    private FtUserMgr                m_userMgr;
    
    public FileTransfer() {
        System.out.println("FT component version: 2009.05.31.1000");
        
        FtUtil.initializeUtil();
        
        m_userMgr = new FtUserMgr();
        m_fsCli = new FileTransferCli(m_userMgr);
    }
	
	// ----------------- Begin of IAtFs interface -------------------
	public void initAtFs(IAtFs_Sink ie) {
DumpMsg(0, "initAtFs...");
	    m_par = ie;
	    
	    try{
	        m_fsCli.init(m_par, this);
        }catch(Exception e){
            log.traceException(e);
        }
DumpMsg(0, "END of initAtFs.");
	}
    public FtWindow getFtWindow()
    {
        return m_ftWnd;
    }
    
    public void popupWindow()
    {
        if (SwingUtilities.isEventDispatchThread())
            run();
        else
            SwingUtilities.invokeLater(this);
    }

    /**
     * Does nothing while the client is closing; otherwise shows a hidden window or brings a
     * visible but inactive one to the front. Reached through ConnectToServer only when the session
     * flag is set, and by then the window exists.
     */
    public void run()
    {
        if (m_fsCli.m_isClosing)
            return;
        
        if (!m_ftWnd.isShowing())
            m_ftWnd.setVisible(true);
        else if (!m_ftWnd.isActive())
        {
DumpMsg(0, "Is not active, try to front!");
            m_ftWnd.toFront();
        }
    }
    
    public void InformFsSessionReady(GCC_Node_Controller_SAP sap, int nNodeID, String strName, String strUserNodes, int nSapFlag, int nProtocolType, int bSourceActivateFs)
	{
DumpMsg(0, "InformFsSessionReady...");
	    if (m_bSessionProgress)
	        return;
	    
	    m_bSessionProgress = true;
	    
	    m_userMgr.onSessionReady(nNodeID, strUserNodes);
	    UserNameID user = m_par.GetMyself();
	    if ((user != null) && user.isPresenter)
	        m_userMgr.setPresenterNodeID(m_userMgr.m_me.node_id);
	    
        if (m_ftWnd == null) {
    	    m_ftWnd = new FtWindow(m_par.GetMainFrame());
    	    m_ftWnd.setContentPane(m_fsCli);
	    m_ftWnd.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
    		    // Bounds are saved before onCloseWindow runs, so they are kept even when closing
    		    // is refused.
    		    m_ftWnd.rememberBounds(m_ftWnd.getBounds());
			    onCloseWindow();
			}
			public void windowClosed(WindowEvent e) {
                // The event goes only to a callback registered through setSpecialSink.
                if (m_callback != null)
                    m_callback.OnFtEvent(1, null);
			}
		});
	    }
	    
        m_fsCli.initializeArmApe(sap, nSapFlag, (short) 10, nProtocolType);
	    
	    ConnectToServer();
        
DumpMsg(0, "END of InformFsSessionReady.");
	}
    
    final void onCloseWindow()
    {
DumpMsg(1, "onCloseWindow");
        if (!canCloseFsSession())
            return;
        
        boolean bForce = false;
        // Presenter, or sole user in the list: the whole session is closed; anyone else only tears
        // down their own client.
        if (m_userMgr.iAmPresenter() || (m_userMgr.getUserList().size() == 1))
        {
            bForce = true;
        }
        
        disconnectFromServer(bForce);
    }
    
	public void setBounds(int x, int y, int width, int height) {
	    if (m_ftWnd == null)
	    {
	        return;
	    }
	    
DumpMsg(0, "setBounds x=" + x + ", y=" + y + ", width=" + width + ", height=" + height);
	    
	    // The coordinates are only logged; showing is deferred to the event thread.
	    SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                m_ftWnd.setVisible(true);
            }
        });
	    
	    ConnectToServer();
DumpMsg(0, "END of setBounds.");
	}
	
	public void onPresenterChanged(int id1, int id2)
	{
DumpMsg(0, "onPresenterChanged...");
	    m_fsCli.onPresenterChanged(id1, id2);
DumpMsg(0, "END of onPresenterChanged.");
	}
	public void ConnectToServer()
	{
DumpMsg(0, "ConnectToServer...");
	    if (!m_bSessionProgress)
	        return;
	    
	    if (!m_fsCli.isConnected())
	    {
	        // Resets the shared pool in FsItemInfo so buffer counts left over from an earlier
	        // connection do not carry into the new one.
	        FsItemInfo.resetBufs();
	        m_fsCli.ConnectToServer();
	    }
	    
	    popupWindow();
DumpMsg(0, "END of ConnectToServer.");
	}
	public void InformFsSessionClosed()
	{
DumpMsg(0, "InformFsSessionClosed...");
	    m_fsCli.Destruction();
	    m_bSessionProgress = false;
DumpMsg(0, "END of InformFsSessionClosed.");
	}
	public boolean EnableFileTransferMenuitem()
	{
	    boolean bMyselfIsPresenter = false;

	    UserNameID user = m_par.GetMyself();
	    if (user != null && user.isPresenter)
	        bMyselfIsPresenter = true;
	    
	    if (bMyselfIsPresenter)
	        return true;

	    if (!bMyselfIsPresenter)
        {
	        return (m_bSessionProgress);
        }
	    
		return false;
	}
	
	public boolean canCloseFsSession()
	{
	    return m_fsCli.canCloseFsSession();
	}
    
	public void disconnectFromServer(boolean bForce)
	{
DumpMsg(0, "disconnectFromServer...");
	    if (bForce)
	        m_fsCli.closeSession();
	    else
	        m_fsCli.Destruction();
DumpMsg(0, "END of disconnectFromServer.");
	}
	public void config(int dwType, Object ptr)
	{
DumpMsg(0, "config...");
	    m_fsCli.config(dwType, ptr);
DumpMsg(0, "END of config.");
	}
	public void setSpecialSink(Object ptr)
	{
DumpMsg(0, "setSpecialSink...");
	    if (ptr == null)
	        return;
	    // Kept for window-closed notifications only if it implements IAtFs_Callback; any non-null
	    // ptr is still forwarded to the client.
	    if (ptr instanceof IAtFs_Callback)
	        m_callback = (IAtFs_Callback)ptr;
	    m_fsCli.setSpecialSink(ptr);
	}
	public int WbxSetNBRStatus(int nStatus, int dwParam)
	{
DumpMsg(0, "WbxSetNBRStatus...");
	    m_fsCli.WbxSetNBRStatus(nStatus, dwParam);
DumpMsg(0, "END of WbxSetNBRStatus.");
	    // Always returns 0, whatever the client does.
	    return 0;
	}
//------------------ End of IAtFs interface -------------------

    private void DumpMsg(int level, String strMsg)
    {
        if (level <= FtUtil.LOG_LEVEL)
            FtUtil.DumpMsg("[FileTransfer] " + strMsg);
    }
}
