/*
 * Runs the client side of a file-sharing session as a Swing panel. It enrolls in a session and
 * handles roster, cache and data callbacks. Incoming PDUs go to handlers that update the FsItemMgr
 * file items, while outgoing PDUs leave either through checkPkiAndSendData or through named-cache
 * append requests. Screen updates are not done inline: callers set m_updateFlag under the object
 * lock, and a Swing Timer drives each item's OnIdle and then repaints or relays out the list. init
 * must run before anything else, because it creates the timer, the file manager and the panels
 * that every other method uses.
 */
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class FileTransferCli extends ComponentBase implements ARMMacro,ActionListener
{
	/**
	 * Pending refresh levels stored in m_updateFlag. The timer turns UPDATE_LIST_LAYOUT into
	 * refreshUI(true), UPDATE_PAINT_ONLY into refreshUI(false), and UPDATE_NONE into no refresh.
	 */
	private static final int UPDATE_NONE = 0;
	private static final int UPDATE_PAINT_ONLY = 1;
	private static final int UPDATE_LIST_LAYOUT = 2;

	/**
	 * Swing Timer period in milliseconds, so the list refreshes at most twice a second.
	 */
	private static final int TIMER_INTERVAL = 500;

	private IAtFs_Sink m_par = null;

	private FtUserMgr m_userMgr;

	private Action m_open,m_save,m_cancel;
	private JButton btnOpen,btnSave;

	private JPopupMenu m_popup = new JPopupMenu();
	private JMenu m_setPrivMenu = null;

	protected FsItemMgr m_fileMgr = null;
	protected FsListPanel m_fileListPanel = null;
	private FsStatusPane m_statusPane = null;

	private Timer m_timer = null;
	private FileSON m_fSON = new FileSON();

	///////////////////////
	// last used files
	///////////////////////
	private File m_sFile = null,m_oFile = null;

	/**
	 * Makes sendUserInfoPDU send only once. WbxSetNBRStatus and Destruction clear it so the next
	 * save or open sends again.
	 */
	private boolean m_bUserInfoSent = false;

	private IAtFs_EC_Sink m_ec_sink;
	private IAtFs_Callback m_callback;

	// If there is no Application Sharing, there is no need to confirm "Sharing New File". If an App is sharing but not Present to follow, confirm is necessary.
	// that is, When the app sharing ends, we need to reset the m_bShareNotified to true even if there is no Present. 

	private boolean m_hasPS = false;
	/**
	 * Stays true unless config(1, TRUE) arrives while connected. While it is false, opening a file
	 * first asks for confirmation and then notifies the sinks.
	 */
	private boolean m_bShareNotified = true;

	private FileTransfer m_ft;
	private FtCacheMgr m_cacheMgr;

	/**
	 * Set by Destruction so that late cache confirmations are dropped. init and ConnectToServer
	 * clear it again.
	 */
	boolean m_isClosing = false;

	////////////////////////////////////////////////////////////////////////////
	// Constructor
	////////////////////////////////////////////////////////////////////////////
	public FileTransferCli(FtUserMgr userMgr)
	{
		super();
		m_userMgr = userMgr;
		m_cacheMgr = new FtCacheMgr(this);
	}

	public FtUserMgr  getUserMgr()
	{
		return m_userMgr;
	}

	/**
	 * The order matters: m_par must be set before GetMyself, the actions must exist before the
	 * buttons wrap them, the panels must exist before layoutComps, and updateActions reads
	 * m_fileListPanel.
	 */
	public void init(IAtFs_Sink par, FileTransfer ft)
	{
		m_par = par;

		//
		m_ft = ft;
		
		m_isClosing = false;

		m_timer = new Timer(TIMER_INTERVAL, this);

		m_fileMgr = new FsItemMgr();

		// When GetMyself returns null, m_me keeps whatever node id and name it already had.
		UserNameID nameID = m_par.GetMyself();
		if( nameID != null )
		{
			m_userMgr.m_me.node_id = nameID.nodeId;
			m_userMgr.m_me.setName(nameID.userName);
			if(nameID.isPresenter)
				m_userMgr.setPresenterNodeID(m_userMgr.m_me.node_id);
		}

		createActions();

		//
		btnOpen = new JButton(m_open);
		btnOpen.setToolTipText(FtUtil.getString("btn.open.tips"));

		btnSave = new JButton(m_save);
		btnSave.setToolTipText(FtUtil.getString("btn.save.tips"));

		//
		m_fileListPanel = new FsListPanel(this);

		//
		m_statusPane = new FsStatusPane(this);

		//
		layoutComps();

		//
		updateActions();
	}

	public void layoutComps()
	{
		// Clearing the children first lets this be called again without adding duplicate
		// components.
		removeAll();

		JPanel topPane = new JPanel();
		topPane.setLayout(new BoxLayout(topPane,BoxLayout.X_AXIS));

		//
		topPane.add(btnOpen);
		topPane.add(Box.createRigidArea(new Dimension(3, 0)));
		topPane.add(btnSave);
		topPane.add(Box.createHorizontalGlue());

		topPane.setBorder(BorderFactory.createEmptyBorder(4,4,6,4));

		//
		setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));

		add(topPane);
		add(new JSeparator());
		add(m_fileListPanel);
		add(m_statusPane);
	}

	/**
	 * Fires on the event thread for every Swing Timer tick. It gives each file item an idle step,
	 * applies any pending refresh, and stops the timer once no item reports more work.
	 */
	public void actionPerformed(ActionEvent evt)
	{
		//
		// Timer will still work even after the panel has been removed.
		//
		if ( !isConnected() )
			return;

		DumpMsg(0,"OnTimer...");
		
		if(evt.getSource().equals(m_timer))
		{
			FsItemInfo fii = null;
			boolean active = false;
			// OnIdle returns true while an item still has work, so a single busy item keeps the
			// timer running.
			for(int i = 0; i<m_fileMgr.getFileItemCount(); i++)
			{
				fii = m_fileMgr.GetFileItemByIndex(i);
				if(fii != null)
				{
					if(fii.OnIdle())
						active = true;
				}
			}

			int updateFlag;
			// Reading and resetting the flag together, under the same lock as updateFT, means a
			// request made after the reset is kept for the next tick instead of being lost.
			synchronized(this)
			{
				updateFlag = m_updateFlag;
				m_updateFlag = UPDATE_NONE;
			}
			if(updateFlag != UPDATE_NONE)
			{
				timerEventUpdateFT(updateFlag==UPDATE_LIST_LAYOUT);
			}
			
			// The timer stops only when every item is idle. updateFT and the PDU handlers restart
			// it when new work arrives.
			if(!active)
			{
				DumpMsg(0,"Timer stopped!");

				m_timer.stop();
			}
		}
		DumpMsg(0,"END of OnTimer.");
	}

	public void afterNewApeAttached(int apeIndex)
	{
		m_userMgr.m_me.user_id = m_armApe.get_ape_user_id();
	}

	public byte[] getUserApeInfo()
	{
		return m_userMgr.m_me.getApeInfo();
	}

	/**
	 * Builds a one-element array holding a single resource keyed "c_session_id" whose parameter
	 * data is null and has length zero.
	 */
	public GCC_Resource_Update_Record[] getSessionResources()
	{
		GCC_Resource_Update_Record[] resArray = new GCC_Resource_Update_Record[1];
		if(resArray == null)
		{
			DumpMsg(0,"ERROR Failed to alloc memory");
		}

		//
		resArray[0] = new GCC_Resource_Update_Record();

		//
		resArray[0].action = 0;

		resArray[0].rsc.rsc_key.rsc_id = "c_session_id";
		resArray[0].rsc.rsc_key.rsc_type = 1;
		resArray[0].rsc.parameter = new MCS_User_Data();

		resArray[0].rsc.parameter.data = null;
		resArray[0].rsc.parameter.length = 0;

		return resArray;
	}

	public Dimension getMinimumSize()
	{
		return new Dimension(124, 34);
	}

	/**
	 * Clears the pending-enroll guard for any result, so ConnectToServer can try again. Only a
	 * zero result on a not-yet-connected client marks the client connected, allocates the cache
	 * handles on the channel, and lets a presenter take the privilege.
	 */
	public int on_session_enroll_confirm(GCC_Session_Key sessionKey,short result)
	{
		DumpMsg(0,"on_session_enroll_confirm: result="+result);

		m_bEnrollNotConfirm = false;
		if(result==0 && !isConnected())
		{
			//////////////////////////////////////////////////////////////////////////
			// once the session has been enrolled successfully, set this flag
			//
			setConnected(true);

			// allocate all the cache handles
			m_cacheMgr.allocateAllCacheHandles(getChannelId());
			
			if(m_userMgr.iAmPresenter())
				m_userMgr.setPrivilegeUserID(m_userMgr.m_me.user_id);
		}

		updateFT(false);

		return 0;
	}

	/**
	 * Only data, offset and length are used; the segmentation arguments are ignored. Catching
	 * Throwable means a PDU that fails to parse or handle is logged and the callback still returns
	 * 0.
	 */
	public int on_data_indication(GCC_Session_Key session_key,			// IN	
							int logical_length,			// IN	
							int total_length,			// IN 
							boolean more_to_come,			// IN	
							short segmentation, 			// IN	
							byte[] data,			// IN	
							int offset,				// IN	
							int length				// IN		
						)
	{
		DumpMsg(0,"on_data_indication...");
		
		try
		{
			onDataIndication(data,offset,length);

			updateFT(false);
		}catch(Throwable ex)
		{
			ex.printStackTrace();
		}

		return 0;
	}

	/**
	 * ape_data_ptr holds the added records first, then the removed ones, then the remaining
	 * roster. For example, roster_instance=5, added=2, removed=1 gives indices 0-1 added, index 2
	 * removed, and 3-4 (count 5-2-1=2) handled as additions. A count of zero or below skips the
	 * third loop.
	 */
	public int on_applicaiton_roster_report_indication(	GCC_Session_Key 			session_key,			// IN	
												short						nid,					// IN	
												short						roster_instance,		// IN	
												short						entries_added,			// IN	
												short						entries_removed,		// IN	
												GCC_APE_Record[]			ape_data_ptr			// IN
											)
	{
		DumpMsg(0,"on_applicaiton_roster_report_indication...");

		int i,pos = 0;
		for(i=0; i<entries_added; i++)
		{
			// A null return means the roster manager has nothing new to report for this record, so
			// no user event follows.
			FtUser ftUser = m_userMgr.onSessionRosterChanged(ape_data_ptr[0+i], false);
			if(ftUser != null)
				onAddNewUser(ftUser);
		}

		pos += entries_added;
		for(i=0; i<entries_removed; i++)
		{
			FtUser ftUser = m_userMgr.onSessionRosterChanged(ape_data_ptr[pos+i], true);
			if(ftUser != null)
				onRemoveOldUser(ftUser);
		}

		pos += entries_removed;
		int count = (short)(roster_instance - entries_added - entries_removed);
		for(i=0; i<count; i++)
		{
			FtUser ftUser = m_userMgr.onSessionRosterChanged(ape_data_ptr[pos+i], false);
			if(ftUser != null)
				onAddNewUser(ftUser);
		}

		updateFT(false);

		return 0;
	}

	public int on_cache_set_confirm(int user_handle,				// IN
							   short result						// IN
					 		 )
	{
		DumpMsg(0,"on_cache_set_confirm: handle="+user_handle+", result="+result);

		if(result != 0)
		{
			DumpMsg(0,"XXX Cache set request is not confirmed! handle = " + user_handle);
		}
		// Forwarded even when the result is non-zero, so the file manager can act on failed sends
		// as well.
		m_fileMgr.onSendingConfirm(user_handle, result);

		updateFT(false);

		return 0;
	}

	public int on_cache_retrive_confirm(int cache_handle,	 // IN
						      short result,			 // IN
						      byte[] cache_data_ptr, // IN
						      int offset,		     // IN
						      int cache_data_length	 // IN
						    )
	{
		DumpMsg(0,"on_cache_retrive_confirm: handle="+cache_handle+", result="+result);

		if(result != 0)
		{
			DumpMsg(0,"XXX Cache retrive request is not confirmed! handle = " + cache_handle);
		}
		// Failed retrieves are forwarded too, with their result code, so the receiving item can
		// react.
		m_fileMgr.onDataBlockReceived(cache_handle,result,cache_data_ptr,offset,cache_data_length);

		updateFT(false);

		return 0;
	}

	/**
	 * The cache manager is told only on success. The result code is returned unchanged either way.
	 */
	public int on_namehandle_allocate_confirm(short request_id,			// IN
									NameHandle[] name_handle_list_ptr,	// IN
									short result						// IN		
								)
	{
		DumpMsg(0,"on_namehandle_allocate_confirm: result="+result);

		if(result == 0)
		{
			m_cacheMgr.onNamedCacheHandleAllocateConfirm(request_id,name_handle_list_ptr);
		}

		return result;
	}

	public int on_cache_action_confirm_ex(int user_handle,	 				// IN
					     	int cache_handle,				// IN
					     	byte action,					// IN
					     	int entity_id,                  // IN
					     	short result					// IN
							)
	{
		DumpMsg(0,"on_cache_action_confirm_ex: handle="+user_handle+", action="+action+", result="+result);
			
		try
		{
			// After Destruction starts, confirmations still in flight are ignored instead of
			// touching state that has already been torn down.
			if(m_isClosing)
				return 0;
			m_cacheMgr.onNamedCacheActionConfirm(user_handle,action,result);
		}
		catch(Exception ex)
		{
			DumpMsg(0,"XXX Fatal Error in OnNamedCacheActionConfirm(...)");
		}

		return 0;
	}

	public int on_cache_retrieve_confirm_ex(int user_handle,				// IN	
							      	int request_id,					// IN	
							      	int cache_handle,				// IN	
							      	int entity_id,					// IN	
							      	byte action,					// IN	
							      	short result,					// IN	
							      	short position,					// IN	
							      	byte[] data,		// IN	
							      	int data_length					// IN	
									)
	{
		DumpMsg(0,"on_cache_retrieve_confirm_ex: result="+result);

		try
		{
			if(m_isClosing)
				return 0;
			// The offset passed is 0 because this callback delivers data starting at index 0.
			m_cacheMgr.onNamedCacheDataChanged(user_handle,entity_id,action,result,data,0,data_length);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();

			DumpMsg(0,"XXX Fatal Error in OnNamedCacheDataChanged(...)");
		}

		return 0;
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// Private Operations
	//
	////////////////////////////////////////////////////////////////////////////
	private void createActions()
	{
		m_open = new AbstractAction(FtUtil.getString("btn.open"),null)
		{
			public void actionPerformed(ActionEvent e)
			{
				openOperation();
			}
		};

		//
		m_save = new AbstractAction(FtUtil.getString("btn.save"),null)
		{
			public void actionPerformed(ActionEvent e)
			{
				saveOperation();
			}
		};

		//
		m_cancel = new AbstractAction(FtUtil.getString("menuitem.cancel"),null)
		{
			public void actionPerformed(ActionEvent e)
			{
				cancelOperation();
			}
		};
	}

	/**
	 * One radio item per user in the privilege submenu. It is pre-selected when that user holds
	 * the privilege. Clicking it looks the user up by id to make sure they are still listed, then
	 * sends a privilege-assign PDU with toAddress 0 naming them.
	 */
	static class AssignPrivilegeItem extends JRadioButtonMenuItem implements ActionListener
	{
		FtUser m_user;
		
		private final FileTransferCli owner;

		AssignPrivilegeItem(FileTransferCli cli, FtUser user)
		{
			super(user.name());
			owner = cli;

			m_user = user;

			setSelectedIcon(new ImageIcon(MySystem.loadImage("fsball")));

			setSelected(owner.m_userMgr.getPrivilegeUserID()==user.user_id);

			addActionListener(this);
		}

		public void actionPerformed(ActionEvent e)
		{
			FtUser user = owner.m_userMgr.getUserByUserId(m_user.user_id);
			if(user != null)
			{
				owner.sendPrivilegeAssignPDU(0,1, m_user.user_id);
			}
		}
	}

	/**
	 * Reuses one JMenu and rebuilds its items from the current user list every time. The
	 * ButtonGroup keeps only one item selected. The submenu is enabled only for a presenter with
	 * at least one other user present; with a single user it stays disabled.
	 */
	private void createSetPrivilegeMenu()
	{
		if(m_setPrivMenu == null)
			m_setPrivMenu = new JMenu(FtUtil.getString("menuitem.set_priv_to"));
		else
			m_setPrivMenu.removeAll();

		//
		List userList = m_userMgr.getUserList();
		FtUser user = null;

		ButtonGroup bg = new ButtonGroup();

		for(int i=0; i<userList.size(); i++)
		{
			user = (FtUser)userList.get(i);
			if(user != null)
			{
				AssignPrivilegeItem item = new AssignPrivilegeItem(this,user);
				m_setPrivMenu.add(item);

				bg.add(item);
			}
		}

		boolean bEnable = userList.size() >= 2 && m_userMgr.iAmPresenter();
		m_setPrivMenu.setEnabled(bEnable);
	}

	public JPopupMenu createPopupMenu()
	{
		// The popup is rebuilt on every request so the privilege submenu matches the current
		// users.
		m_popup.removeAll();
		m_popup.add(m_open);
		m_popup.add(m_save);
		m_popup.add(m_cancel);

		createSetPrivilegeMenu();

		m_popup.add(m_setPrivMenu);

		return m_popup;
	}

	/**
	 * Recomputes enablement on the event thread, running inline when already on it. Open needs a
	 * connection plus the privilege; Save and Cancel also depend on the selected item's state.
	 */
	public void updateActions()
	{
		Runnable worker = new Runnable() {
			
			public void run() {
				m_open.setEnabled(isConnected() && m_userMgr.iAmPrivilegeUser());

				FsItemInfo fii = m_fileListPanel.GetCurrentFileItem();

				m_save.setEnabled(isConnected() && fii != null && fii.canSave());
				m_cancel.setEnabled(isConnected() && fii != null && fii.canCancel());

			}
		};
		
		if (SwingUtilities.isEventDispatchThread())
			worker.run();
		else
			SwingUtilities.invokeLater(worker);
	}

	//////////////////////////////////////////////////////////////////////////////////
	// Normally, it only needs to paint the components;
	// If there is a new receiver or sender,
	// it needs to make the layout
	//////////////////////////////////////////////////////////////////////////////////
	private int m_updateFlag = UPDATE_NONE;
	
	/**
	 * May be called from any thread. Each call replaces the pending level with its own, and starts
	 * the timer if needed, so several requests within one tick produce a single refresh.
	 */
	public synchronized void updateFT(boolean layout)
	{
		if(layout)
			m_updateFlag = UPDATE_LIST_LAYOUT;
		else
			m_updateFlag = UPDATE_PAINT_ONLY;
		
		if(!m_timer.isRunning())
			m_timer.start();
	}

	private void timerEventUpdateFT(boolean bLayout)
	{
		updateActions();

		m_fileListPanel.refreshUI(bLayout);
		m_statusPane.updateStatus();
	}
	
	private boolean m_bEnrollNotConfirm = false;
	/**
	 * Returns -1 while an earlier enroll is still waiting for on_session_enroll_confirm. On
	 * success it adds the local user at once; on failure it marks the client disconnected. Both
	 * paths clear the status text and schedule a repaint.
	 */
	public int ConnectToServer()
	{
		m_isClosing = false;
		
		if(m_bEnrollNotConfirm)
			return  -1;

		m_bEnrollNotConfirm = true;

		int result = enrollSession();
		if(result == 0)
			onAddNewUser(m_userMgr.m_me);
		else
		{
			DumpMsg(0,"ERROR, Failed to enroll this session");

			setConnected(false);
		}

		//
		setFileTransferInfo(null);

		//
		updateFT(false);
		
		return result;
	}

	public byte[] DecryptArchive(byte[] data,int offset,int length)
	{
		return m_GCCProvider.decrypt(m_confId, data, offset, length, false);
	}

	/**
	 * Returns -1 when no APE is attached, otherwise the cache_set_request result. Completion is
	 * reported later through on_cache_set_confirm.
	 */
	public int ApeSendSharedData(int name_entity_id,byte[] data)
	{
		DumpMsg(0,"ApeSendSharedData " + name_entity_id + ", data_length=" + data.length);

		int ret = -1;

		//
		if(m_armApe == null)
		{
			DumpMsg(0,"ERROR Invalid value of m_armApe");

			return ret;
		}

		//
		ret = m_armApe.cache_set_request(name_entity_id,m_session_key.session_id,data,0,data.length);
		if(ret != 0)
		{
			DumpMsg(0,"XXX ***ApeSendSharedData failed! ret = " + ret);
		}

		return ret;
	}

	/**
	 * Returns -1 when no APE is attached, otherwise the cache_clear_request result.
	 */
	public int ApeDeleteSharedData(int name_entity_id)
	{
		DumpMsg(1, "ApeDeleteSharedData");

		int ret = -1;

		//
		if(m_armApe == null)
		{
			DumpMsg(0,"ERROR Invalid value of m_armApe");

			return ret;
		}

		//
		ret = m_armApe.cache_clear_request(name_entity_id);
		if(ret != 0)
		{
			DumpMsg(0,"XXX ***ApeDeleteSharedData failed!");
		}

		return ret;
	}

	// name_entity_id : Shared Data ID(also is cache id).
	public int ApeRequestSharedData(int name_entity_id)
	{
		DumpMsg(0,"ApeRequestSharedData entity_id=" + name_entity_id);

		int ret = -1;

		//
		if(m_armApe == null)
		{
			DumpMsg(0,"ERROR Invalid value of m_armApe");

			return ret;
		}

		//
		ret = m_armApe.cache_retrive_request(name_entity_id);
		if(ret != 0)
		{
			DumpMsg(0,"XXX ***ApeRequestSharedData failed!");
		}

		return ret;
	}

	public void setFileTransferInfo(String text)
	{
		m_statusPane.setInfo(text);
	}

	////////////////////////////////////////////////////////////////////////////
	//
	//  Private Methods
	//
	////////////////////////////////////////////////////////////////////////////
	private void onAddNewUser(FtUser ftUser)
	{
		DumpMsg(1,"AddNewUser: userName=" + ftUser.name() +";  user_id="+ftUser.user_id);

		boolean bMyself = (m_userMgr.m_me.node_id == ftUser.node_id);

		if(m_userMgr.iAmPresenter() && isConnected())
		{
			int newPrivilegeUserID = ftUser.user_id;
			if(!bMyself)
			{
				if(m_userMgr.getPrivilegeUserID() == -1)
				{
					// Assign default privilege user ID
					m_userMgr.setPrivilegeUserID(m_userMgr.m_me.user_id);
				}
			}
			else{
				m_userMgr.setPrivilegeUserID(m_userMgr.m_me.user_id);

				newPrivilegeUserID = 0;
			}

			sendPrivilegeAssignPDU(
							newPrivilegeUserID,
							1,
							m_userMgr.getPrivilegeUserID()
					);
		}

		updateFT(false);
	}

	/**
	 * When another user leaves, their file items are dropped. If they held the privilege, a
	 * presenter sends a PDU to address 0 naming itself as the new holder. Removing the local user
	 * changes only the display.
	 */
	private void onRemoveOldUser(FtUser ftUser)
	{
		DumpMsg(1,"onRemoveOldUser " + ftUser.name());

		if(ftUser.user_id != m_userMgr.m_me.user_id)
		{
			m_fileMgr.removeFileItemsBy(ftUser.user_id);

			if(ftUser.user_id == m_userMgr.getPrivilegeUserID())
			{
				// Assign default privilege user ID
				if(m_userMgr.iAmPresenter())
				{
					sendPrivilegeAssignPDU(
						0,
						1,
						m_userMgr.m_me.user_id
						);
				}
			}
		}

		updateFT(false);
	}

	//////////////////////////////////////////////////////////////////////////////////
	@Override
	public int getUserCount()
	{
		return m_userMgr.getUserList().size();
	}

	/**
	 * When called off the event thread it re-posts itself and returns. The submenu's popup is
	 * hidden before the main popup so that no submenu window is left open.
	 */
	private void clearPopupMenu()
	{
		if (!SwingUtilities.isEventDispatchThread())
		{
			DumpMsg(0,"Switch to event thread in clearPopupMenu()");
			SwingUtilities.invokeLater(
				new Runnable()
				{
					public void run()
					{
						clearPopupMenu();
					}
				}
			);
			
			return;
		}
		
		if(m_popup.isVisible())
		{
			if(m_setPrivMenu != null && m_setPrivMenu.isPopupMenuVisible())
			{
				m_setPrivMenu.getPopupMenu().setVisible(false);
			}

			m_popup.setVisible(false);
		}

		return;
	}

	// notification of presentership changes
	public void onPresenterChanged( int nid, int presenterNodeId )
	{
		boolean bIAmOldPresenter = m_userMgr.iAmPresenter();
		
		m_userMgr.setPresenterNodeID(presenterNodeId);

		if(m_userMgr.iAmPresenter())
		{
			 if(!m_userMgr.iAmPrivilegeUser())
			 {
				 // Assign default privilege user ID
				 m_userMgr.setPrivilegeUserID(m_userMgr.m_me.user_id);

				// sendPDU
				if(m_userMgr.getPrivilegeUserID() != 0)
				{					
					sendPrivilegeAssignPDU(
							0,
							1,
							m_userMgr.getPrivilegeUserID()
							);
				}
			 }
		}
		else
		{
			if(bIAmOldPresenter)
			{
				// Clear the file transfer menu, so that close the menu while transforming the Presenter.
				clearPopupMenu();
			}
		}

		updateActions();

		return;
	}


	final void saveOperation()
	{
		// Get an item of current selection,if nothing selected,do nothing
		FsItemInfo fii = m_fileListPanel.GetCurrentFileItem();
		if(fii == null)
		{
			return;
		}

		//
		String currentDirPath = null;
		// The start directory comes from the last save, then the last open, then the default path.
		if(m_sFile == null)
		{
			if(m_oFile == null)
				currentDirPath = Util.getDefaultPath();
			else
				currentDirPath = m_oFile.getParent();
		}
		else
		{
			currentDirPath = m_sFile.getParent();
		}

		//
		String fn = fii.getUniqueName();
		// A name that does not survive a UTF-8 encode and decode unchanged is replaced with
		// "unnamed file", so the proposed path never holds a name that failed the round trip.
		byte[] bytes = Util.getUTF8Bytes(fn);
		String fn2 = Util.getUTF8String(bytes, 0, bytes.length);

		if(fn2.compareTo(fn) != 0)
		{
			DumpMsg(0,"XXXXXX This is java VM unicode conversion problem!");			
			fn2 = "unnamed file";
		}

		//
		m_sFile = new File(currentDirPath + Util.fileSep + fn2);

		//
		m_fSON.clear();

		//
		File retFile = m_fSON.saveAsFile(m_ft.getFtWindow(),m_sFile);
		if(retFile != null)
		{
			sendUserInfoPDU();

			m_sFile = retFile;
			fii.initSave(this,retFile.getAbsolutePath());
		}
	}

	/**
	 * Only items in the RECEV_SAVING or RECEV_REQUEST state can be cancelled. The receive job, if
	 * present, is aborted and the status line reports it.
	 */
	final void cancelOperation()
	{
		//
		FsItemInfo fii = m_fileListPanel.GetCurrentFileItem();
		if(fii == null)
			return;

		if(fii.getStatus() == FsConst.RECEV_SAVING || 
			fii.getStatus() == FsConst.RECEV_REQUEST)
		{
			if(fii.m_receivingJob != null)
				fii.m_receivingJob.abort(true);
			setFileTransferInfo(FtUtil.getString("save.canceled"));
		}

		return;
	}

	/**
	 * Asks for confirmation if needed, lets the user pick a file, and then either skips it,
	 * re-announces an existing entry, or shares it under a unique name. For an item already shared
	 * by this user: a busy item is skipped; one not in SHARE_SHARED is re-announced with
	 * PDU_MODIFY; one with the same size and modification time is skipped; a changed file falls
	 * through and is shared under a new name.
	 */
	final void openOperation()
	{
		if(!canOpenFile())
			return;

		if(m_oFile == null)
		{
			if(m_sFile != null)
				m_oFile = m_sFile;
			else
				m_oFile = new File(Util.getDefaultPath() + Util.fileSep + "anyfile");
		}

		//
		m_fSON.clear();
		//
		m_fSON.setFilter("*.*", "All Files");

		//
		File[] fArray = m_fSON.openFile(m_ft.getFtWindow(),m_oFile.getParentFile());
		if(fArray == null || fArray.length==0)
			return;

		//
		File file = fArray[0];
		if(file != null)
		{
			// It may allocate cache handles if there is any not released in FT cache manager. 
			checkAndRequestHandles(30);
			
			// Runs before the canonical path is resolved, so the sinks are notified even if
			// resolving the path then fails.
			afterOpenFileConfirm();
			
			//
			m_oFile = file;

			//
			String src = null;
			try
			{
				src = m_oFile.getCanonicalPath();
			}
			catch(IOException ex)
			{
				ex.printStackTrace();

				return;
			}

			//
			FsItemInfo fii = m_fileMgr.getFileInfoBy(src, m_userMgr.m_me.user_id);
			if(fii != null)
			{
				if(fii.busy())
				{
					DumpMsg(1,"FT is sharing this file. Don't open it again!");

					return;
				}

				if(fii.getStatus() != FsConst.SHARE_SHARED)
				{
					// re-announce the already shared file under its existing name
					sendShareFileInfoPDU(
								src,
								fii.getUniqueName(),
								(int)m_oFile.length(),
								FtPDU.PDU_MODIFY
							);

					return;
				}

				if(fii.getFileSize()==m_oFile.length() &&
					fii.getModifyTime()==m_oFile.lastModified())
				{
					DumpMsg(1,"This file has been open. Don't open it again!");

					return;
				}
			}

			// find a unique name by appending "_<num>" before the extension
			String fn = m_oFile.getName();
			String fn2 = fn;
			String suffix = "";
			int pos = fn.lastIndexOf('.');
			if(pos >= 0)
			{
				fn2 = fn.substring(0, pos);
				suffix = fn.substring(pos);
			}

			int num = 1;
			// Appends a counter before the extension until the name is free. For example,
			// report.txt becomes report_1.txt, then report_2.txt; a name without a dot, such as
			// notes, becomes notes_1.
			while(m_fileMgr.getFileInfoBy(fn) != null)
			{
				fn = fn2 + "_" + num + suffix;
				num++;
			}

			sendUserInfoPDU();

			//
			sendShareFileInfoPDU(
						src,
						fn,
						(int)m_oFile.length(),
						FtPDU.PDU_APPEND
					);
		}// file not null
	}

	/**
	 * The dialog appears only when m_hasPS is set and sharing has not yet been confirmed. Any
	 * choice other than the first button, OK, refuses the open.
	 */
	private boolean canOpenFile()
	{
		if(m_hasPS && !m_bShareNotified)
		{
			String[] BUTTONS = {FtUtil.getString("btn.ok"),FtUtil.getString("btn.cancel")};
			if(Util.MessageBox(m_ft.getFtWindow(), (byte)1, FtUtil.getString("fs.msg.title"), FtUtil.getString("ec.ps.openfile"), BUTTONS)!=0)
				return false;
		}

		return true;
	}

	/**
	 * Notifies both sinks, when present, and sets the flag so later opens skip the dialog until
	 * config clears it again.
	 */
	private void afterOpenFileConfirm()
	{
		if(m_hasPS && !m_bShareNotified)
		{
			if(m_ec_sink != null)
				m_ec_sink.sharingNewFile();
			
			if(m_callback != null)
				m_callback.OnFtEvent(2, null);

			m_bShareNotified = true;
		}
	}

	/////////////////////////////////////////////////////////////////////////////
	//
	//    Received Data 4 Handle
	//
	/////////////////////////////////////////////////////////////////////////////
	private int onDataIndication(byte[] data,int offset,int length)
	{
		byte[] plain = data;

		if(super.IsPKIMeeting())
		{
			CByteStream bs = new CByteStream(data, offset);
			short type = bs.readShort();
			short action = bs.readShort();
			if(type==FtPDU.OLD_VERSION && action==FsConst.FS_PDU_ENCRYPTED)
			{
				DumpMsg(1,"This E2E meeting ? " + super.IsPKIMeeting());

				plain = DecryptArchive(data, offset+4, length-4);
				offset = 0;
				length = plain.length;
			}
		}

		//
		FtPDU pdu = FtPDU.fromByteArray(plain,offset,length);
		if(pdu == null)
			return -1;

		//
		switch(pdu.m_type)
		{
		case FtPDU.XML_PDU_TYPE_FILEDATAID:
			HandleFileDataIDsPDU((FtFileDataIDsPDU)pdu);
			break;

		case FtPDU.XML_PDU_TYPE_FILEREQUEST:
			HandleFileRequestPDU((FtFileRequestPDU)pdu);			
			break;

		case FtPDU.XML_PDU_TYPE_FILEABORT:
			HandleFileAbortPDU((FtFileAbortPDU)pdu);
			break;

		case FtPDU.XML_PDU_TYPE_PRIVILEGE:
			HandlePrivilegeAssignPDU((FtPrivilegeAssignPDU)pdu);
			break;
		default:
			DumpMsg(0,"XXX unknown PDU type:" + pdu.m_type);
			break;
		}

		return 0;
	}

	/**
	 * A client that no longer holds the privilege has its file dialog cleared if it is currently
	 * showing the open dialog.
	 */
	private void HandlePrivilegeAssignPDU(FtPrivilegeAssignPDU pdu)
	{
		DumpMsg(0,"In HandlePrivilegeAssignPDU...");

		m_userMgr.setPrivilegeUserID(pdu.m_privUserId);

		if(!m_userMgr.iAmPrivilegeUser())
		{
			if(m_fSON.isShowingOpenDialog())
				m_fSON.clear();
		}
	}

	/**
	 * Receiving any share PDU counts as the share notification when m_hasPS is set. PDUs from
	 * unknown senders are dropped. A new name adds an item. For a known name, PDU_MODIFY updates
	 * the size and aborts any receive with argument 0, while any other action aborts receiving and
	 * removes the item.
	 */
	public void HandleShareFileInfoPDU(FtShareFileInfoPDU pdu)
	{
		DumpMsg(0,"In HandleShareFileInfoPDU action =  " + pdu.m_pdu_action);

		if(m_hasPS)
		{
			m_bShareNotified = true;
		}

		if(m_userMgr.getUserByUserId(pdu.m_fromUserId) == null)
		{
			DumpMsg(0,"### Why the shared file has no owner? " + pdu.m_srcPath);

			return;
		}

		//
		FsItemInfo fii = m_fileMgr.getFileInfoBy(pdu.m_uniqueName);

		//
		boolean bOwn = (m_userMgr.m_me.user_id == pdu.m_fromUserId);

		if(fii == null)
		{
			m_fileMgr.addFileInfo(this, pdu, bOwn);
		}
		else
		{
			if(pdu.m_pdu_action == FtPDU.PDU_MODIFY)
			{
				fii.setFileSize(pdu.m_fileSize);

				fii.abortReceiving(0);
			}
			else
			{
				fii.abortReceiving(pdu.m_fromUserId);
				m_fileMgr.removeFileInfo(fii);
				m_fileListPanel.onFileItemRemoved(fii);
			}
		}// fii != null

		//
		DumpMsg(0, "End of HandleShareFileInfoPDU...");

		//
		m_ft.popupWindow();

		//
		m_fileListPanel.refreshUI(true);
	}

	/**
	 * Requests addressed to another user are ignored. For an item not in SHARE_SHARED, a missing
	 * source file answers with an upload-error abort. A changed length updates the size and
	 * re-announces the file, and a SHARE_OPEN item prepares its sending job. The request is then
	 * queued and the timer started so that OnIdle serves it.
	 */
	private void HandleFileRequestPDU(FtFileRequestPDU pdu)
	{
		DumpMsg(0,"In HandleFileRequestPDU...");

		if(pdu.m_toUserId != m_userMgr.m_me.user_id)
		{
			DumpMsg(0,"XXX This file-request is not for me! m_toUserId = " + pdu.m_toUserId);

			return;
		}

		//
		FsItemInfo fii = m_fileMgr.getFileInfoBy(pdu.m_uniqueName);
		if(fii == null)
			return;
		
		if(fii.getStatus() != FsConst.SHARE_SHARED)
		{
			File f = new File(fii.getSrcPath());
			if(!f.exists())
			{
				sendFileAbortPDU(fii.getSrcPath(),pdu.m_uniqueName,pdu.m_fromUserId,FtPDU.ABORT_UPLOAD_ERROR,false);

				return;
			}

			if((int)f.length() != fii.getFileSize())
			{
				fii.setFileSize(f.length());
				
				//
				sendShareFileInfoPDU(
							fii.getSrcPath(),
							fii.getUniqueName(),
							(int)fii.getFileSize(),
							FtPDU.PDU_MODIFY
					);
			}// file size changed?

			//
			if(fii.getStatus() == FsConst.SHARE_OPEN)
			{
				fii.m_sendingJob.prepare();
			}
		}

		// add a new request item and wake the UI thread up to process it
		fii.addNewRequestItem(new FsRequestItem(this, fii, pdu.m_uniqueName, pdu.m_fromUserId));

		if(!m_timer.isRunning())
		{
			DumpMsg(0, "#1 Timer started!");

			m_timer.start();
		}
	}

	/**
	 * Hands the data-id list to the matching item and starts the timer so the item's idle step can
	 * process it.
	 */
	private void HandleFileDataIDsPDU(FtFileDataIDsPDU pdu)
	{
		DumpMsg(0,"In HandleFileDataIDsPDU...");

		//
		FsItemInfo fii = m_fileMgr.getFileInfoBy(pdu.m_uniqueName);
		if(fii == null)
			return;

		//
		fii.receiveDataIDsPDU(pdu);

		if(!m_timer.isRunning())
		{
			DumpMsg(0, "#2 Timer started!");

			m_timer.start();
		}
	}

	private void HandleFileAbortPDU(FtFileAbortPDU pdu)
	{
		DumpMsg(0,"In HandleFileAbortPDU...");

		FsItemInfo fii = m_fileMgr.getFileInfoBy(pdu.m_uniqueName);
		if(fii == null)
			return;

		// On a receiving item only an upload-error abort cancels the receive, and other reasons
		// are ignored. On a sending item the requester's pending request is removed instead.
		if(fii.image == FsConst.IMAGE_RECEIVE)
		{
			DumpMsg(0,"Abort receiving.....");
			if(pdu.m_reason == FtPDU.ABORT_UPLOAD_ERROR)
				fii.abortReceiving(pdu.m_fromUserId);
		}
		else
		{
			//
			fii.removeRequest(pdu.m_fromUserId);
		}
	}

	/**
	 * Marks the item saved only when it has a receive job and its size matches the PDU. For
	 * example, a local size of 2048 and a PDU size of 2048 is accepted, while 1024 is not.
	 */
	public void HandleMyDownloadInfoPDU(FtDownloadInfoPDU pdu)
	{
		DumpMsg(0,"In HandleMyDownloadInfoPDU...");

		FsItemInfo fii = m_fileMgr.getFileInfoBy(pdu.m_uniqueName);
		if(fii != null &&
		   fii.m_receivingJob != null &&
			(int)fii.getFileSize() == pdu.m_fileSize)
		{
			//
			fii.setLocation(pdu.m_location);
			fii.m_receivingJob.setStatus(FsConst.RECEV_SAVED);

			//
			updateFT(false);
		}
		else
		{
			DumpMsg(0," Do not handle FtDownloadInfoPDU!");
		}
	}

	//////////////////////////////////////////////////////////////////////////////
	//
	//    All Send data operations
	//
	//////////////////////////////////////////////////////////////////////////////
	@Override
	public int checkPkiAndSendData(int toAddress,FtPDU pdu,boolean record,boolean compulsory,boolean demandPrivilege)
	{
		if(!isConnected())
			return -1;

		byte[] data = pdu.toByteArray();
		if(data == null)
		{
			DumpMsg(-1,"XXX Fatal error in checkPkiAndSendData()!");

			return -1;
		}

		int ret = 0;
		int offset = 0;
		int length = data.length;
		int recordingOption = 0;
		
		// In a PKI meeting the PDU is encrypted before sending.
		if(IsPKIMeeting())
		{
			byte[] encrypted = m_GCCProvider.encrypt(m_confId, data, offset, length,false);
			DumpMsg(1,"After encrypt: encrypted = " + new String(encrypted));
			data = new byte[4+encrypted.length];
			System.arraycopy(encrypted, 0, data, 4, encrypted.length);

			// prepend the encrypted-archive header
			CByteStream bs = new CByteStream(data,0);
			bs.writeShort(FtPDU.OLD_VERSION);
			bs.writeShort((short)FsConst.FS_PDU_ENCRYPTED);

			m_armApe.config(106);
		}
		else{
			// Normal mode
			if(record)
			{
				recordingOption = super.getRecordingOption2(compulsory, demandPrivilege);
				if(compulsory && recordingOption==0)
					return -1;
			}
		}

		ret = super.apeSendData(toAddress,
						(short)FsConst.DEFAULT_PRIORITY,
						data,
						data.length,
						0,
						toAddress == 0,
						recordingOption
					);

		return ret;
	}

	/**
	 * Privilege PDUs are sent without recording.
	 */
	@Override
	public int sendPrivilegeAssignPDU(int toAddress,int pdu_action,int exclusive_user_id)
	{
		DumpMsg(0,"sendPrivilegeAssignPDU:");

		//
		FtPrivilegeAssignPDU pdu = new FtPrivilegeAssignPDU();

		//
		pdu.init(m_userMgr.m_me,pdu_action,exclusive_user_id);

		//
		return checkPkiAndSendData(toAddress,pdu, false, false, false);
	}

	/**
	 * Sent as a named-cache append instead of through checkPkiAndSendData, so this path applies
	 * neither the connection check nor the PKI wrapping. The entry id is the last cache id plus
	 * one; for example, 7 gives 8.
	 */
	@Override
	public int sendShareFileInfoPDU(String src,String uniqueName,int fileSize,int pdu_action)
	{
		DumpMsg(0,"sendShareFileInfoPDU: action = " + pdu_action);

		//
		int ret = -1;

		//
		FtShareFileInfoPDU pdu = new FtShareFileInfoPDU();
		pdu.init(m_userMgr.m_me, src, uniqueName, 0, fileSize, pdu_action);

		//
		byte[] arr = pdu.toByteArray();
		if(arr == null)
		{
			DumpMsg(-1,"XXX Fatal error in sendShareFileInfoPDU()!");
			return ret;
		}

		int recordingOption2 = super.getRecordingOption2(false, false);

		//
		DumpMsg(0, "cache append cache_id=" + (m_cacheMgr.getLastCacheID()+1));

		ret = super.namedCacheActionRequest(
							m_cacheMgr.sharedHandle(),
							getChannelId(),
							0,
							m_cacheMgr.getLastCacheID()+1,
							(byte)1,
							(short)1,
							arr,0,arr.length, true, recordingOption2
				);

		//
		return ret;
	}

	/**
	 * Addressed to the item's owner and sent with recording requested.
	 */
	@Override
	public int sendFileRequestPDU(FsItemInfo fii)
	{
		DumpMsg(0,"sendFileRequestPDU:");

		//
		FtFileRequestPDU pdu = new FtFileRequestPDU();
		pdu.init(m_userMgr.m_me, fii.getSrcPath(), fii.getUniqueName(), fii.userID, fii.getLocation());

		//
		return checkPkiAndSendData(fii.userID, pdu, true, false, false);
	}

	/**
	 * The compulsory flag passes through to checkPkiAndSendData; when set, a recording option of 0
	 * means the abort is not sent.
	 */
	public int sendFileAbortPDU(String src,String uniqueName,int toUserId,int reason,boolean compulsory)
	{
		DumpMsg(0,"sendFileAbortPDU:");

		//
		FtFileAbortPDU pdu = new FtFileAbortPDU();
		pdu.init(m_userMgr.m_me,src,uniqueName,toUserId,reason);

		//
		return checkPkiAndSendData(toUserId, pdu, true, compulsory, false);
	}

	public int sendFileDataIDsPDU(FsItemInfo fii,int toUserId,String dpId,int sliceSize)
	{
		DumpMsg(0,"sendFileDataIDsPDU:");

		//
		FtFileDataIDsPDU pdu = new FtFileDataIDsPDU();
		pdu.init(
				m_userMgr.m_me,

				fii.getSrcPath(),
				fii.getUniqueName(),

				toUserId,

				(int)fii.getFileSize(),

				fii.m_dwFileID,
				fii.blockCount,
				dpId,
				sliceSize
			);

		//
		return checkPkiAndSendData(toUserId, pdu,false, false, false);
	}

	/**
	 * Sends at most once until the flag is reset, and only in NBR2 or report status; any other
	 * case returns -1. The flag is set before serializing, so a serialization failure still counts
	 * as sent.
	 */
	public int sendUserInfoPDU()
	{
		int ret = -1;

		//
		if(!isConnected())
		{
			DumpMsg(0,"### No connection sendUserInfoPDU!");

			return ret;
		}
		
		if( m_bUserInfoSent == false	// we have not send one yet, so we send one now.
				&& ( super.isNBR2Status() || super.isReportStatus())
		)
		{
			DumpMsg(0, "sendUserInfoPDU ...");

			m_bUserInfoSent = true;

			//
			FtUserInfoPDU pdu = new FtUserInfoPDU();
			pdu.init(m_userMgr.m_me,false);

			//
			byte[] arr = pdu.toByteArray();
			if(arr == null)
			{
				DumpMsg(-1,"XXX Fatal error in sendUserInfoPDU()!");
				return ret;
			}

			int recordingOption2 = super.getRecordingOption2(true, false);

			ret = super.appendNamedCacheData(m_cacheMgr.downloadedHandle(),(short)1,arr,0,arr.length,false, recordingOption2);

			//
			return ret;
		}

		return ret;
	}

	/**
	 * Appends this user's download record to the downloaded-data cache handle; the user-info PDU
	 * uses the same handle with a different key.
	 */
	public int sendMyDownloadInfoPDU(FsItemInfo fii)
	{
		DumpMsg(0,"sendMyDownloadInfoPDU ......");

		//
		FtDownloadInfoPDU pdu = new FtDownloadInfoPDU();
		pdu.init(
				m_userMgr.m_me,

				fii.getSrcPath(),
				fii.getUniqueName(),

				(int)fii.getFileSize(),

				fii.getLocation()
			);

		//
		byte[] arr = pdu.toByteArray();
		if(arr == null)
		{
			DumpMsg(-1,"XXX Fatal error in sendMyDownloadInfoPDU()!");
			return -1;
		}

		int recordingOption2 = super.getRecordingOption2(false, false);

		//
		return super.appendNamedCacheData(
							m_cacheMgr.downloadedHandle(),
							(short)2,
							arr,0,arr.length, false, recordingOption2
				);
	}

	/**
	 * Re-posts itself to the event thread if needed. m_isClosing is set first so that cache
	 * callbacks stop acting before anything is torn down. Item and menu cleanup run only while the
	 * window exists. Both enroll flags are reset so ConnectToServer can enroll again after the
	 * session is left.
	 */
	public void Destruction()
	{
		if(!SwingUtilities.isEventDispatchThread())
		{
			DumpMsg(0,"Switch to event thread in Destruction()");
			SwingUtilities.invokeLater(
				new Runnable() {
					public void run() {
						Destruction();
					}
				}
			);
			return;
		}
		
		DumpMsg(0,"Destruction ....");

		m_isClosing = true;
		
		//
		m_timer.stop();

		//
		if(m_ft.getFtWindow() != null)
		{
			m_fileMgr.cancelMyOperationsAndRemoveMyFileInfos(m_userMgr.m_me,this);

			m_fSON.clear();

			clearPopupMenu();

			m_fileMgr.clearFileItems();

			m_fileListPanel.onFileItemRemoved(null);
		}

		m_bUserInfoSent = false;

		m_bEnrollNotConfirm = false;
		m_userMgr.reset();

		leaveSession();
		
		if(m_ft.getFtWindow() != null)
			m_ft.getFtWindow().dispose();

		DumpMsg(0,"End of Destruction.");
	}

	/**
	 * Property 1 takes a Boolean: while connected, true requires a new share confirmation, and
	 * false or disconnected means none is needed. Property 2 takes a String stored as this user's
	 * IP. Any other property is ignored, and a wrong parameter type is only logged.
	 */
	public void config(int property, Object param)
	{
		if(property == 1)
		{
			if(param!=null && (param instanceof Boolean))
			{
				m_hasPS = ((Boolean)param).booleanValue();

				if(m_hasPS && isConnected())
				{
					DumpMsg(0,"PS started and the \"sharing new file\" needs to be confirmed!");

					m_bShareNotified = false;
				}
				else
				{
					DumpMsg(0,"No PS now. The \"sharing new file\" doesn't need to be confirmed!");

					m_bShareNotified = true;
				}
			}
			else
			{
				DumpMsg(0,"The service coding is incorrect in invoking IAtFs.config(...)");
			}
		}
		else if(property == 2)
		{
			if(param!=null && (param instanceof String))
			{
				m_userMgr.m_me.m_szIP = (String)param;
			}
			else
			{
				DumpMsg(0,"IP address config is incorrect in invoking IAtFs.config(...)");
			}
		}
		
		//
		return;
	}

	/**
	 * Stores one sink per call, chosen by type. Null, or an object of neither type, leaves both
	 * sinks unchanged; an object that implements both interfaces is stored only as the EC sink.
	 */
	public void setSpecialSink(Object sink)
	{
		if(sink == null)
			return;

		if(sink instanceof IAtFs_EC_Sink)
		{
			m_ec_sink = (IAtFs_EC_Sink)sink;
		}
		else if(sink instanceof IAtFs_Callback)
		{
			m_callback = (IAtFs_Callback)sink;
		}

		//
		return;
	}

	/**
	 * Clearing the flag makes the next save or open send the user-info PDU again under the new
	 * status.
	 */
	public int WbxSetNBRStatus(int call_id,int value)
	{
		super.configNBR(call_id,value);

		m_bUserInfoSent = false;
		
		//
		return 0;
	}

	/**
	 * Active sharing is checked before saving, so at most one dialog is shown. Choosing the first
	 * button, Yes, allows the close; with neither condition present it closes without asking.
	 */
	public boolean canCloseFsSession()
	{
		FsItemInfo myFii = null;

		//
		boolean bDataSharing = false;
		boolean bSaving = false;

		for(int i=0; i<m_fileMgr.getFileItemCount(); i++)
		{
			myFii = m_fileMgr.GetFileItemByIndex(i);

			if(myFii != null)
			{
				if(myFii.getStatus() == FsConst.SHARE_SHARING)
				{
					bDataSharing = true;
				}

				if(myFii.m_receivingJob != null && myFii.m_receivingJob.busy())
				{
					bSaving = true;
				}
			}// myFii != null
		}

		String[] BUTTONS = new String[]{FtUtil.getString("btn.yes"),FtUtil.getString("btn.no")};
		if(bDataSharing)
		{
			if(Util.MessageBox(m_ft.getFtWindow(), (byte)1, FtUtil.getString("fs.msg.title"), FtUtil.getString("sharing.msg"), BUTTONS) != 0)
				return false;
			else
				return true;
		}//bDataSharing

		if(bSaving)
		{
			if(Util.MessageBox(m_ft.getFtWindow(), (byte)1, FtUtil.getString("fs.msg.title"), FtUtil.getString("saving.msg"), BUTTONS) != 0)
				return false;
			else
				return true;
		}//bSaving

		return true;
	}

	private void DumpMsg(int level, String text){
		// A message prints only when its level is at or below FtUtil.LOG_LEVEL, so level -1 errors
		// pass whenever level 0 messages do.
		if (level <= FtUtil.LOG_LEVEL){
			FtUtil.DumpMsg("[FileTransferCli] "+text);
		}
	}
}
