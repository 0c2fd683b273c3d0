/*
 * Keeps one synchronized list of file entries for both shared and received files, and routes
 * transfer events to the entry they belong to. Entries are built from share-info PDUs and looked
 * up by source path plus owner id, or by unique name. Sending confirmations and incoming data
 * blocks walk the list in order and stop at the first entry whose job accepts the event. Sorting
 * stores the column statically in FsItemInfo before sorting the list, so the sort column and
 * direction are global to all entries.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FsItemMgr {
	/**
	 * List position is the display order used by the list panel; lookup loops skip null slots.
	 */
	private List m_fileList = new ArrayList();

	public synchronized FsItemInfo getFileInfoBy(String pduSrcPath, int pduUserId) {
		DumpMsg(1, "getFileInfoBy: Pdu src=" + pduSrcPath + ", Pdu user id=" + pduUserId);

		for (int i = 0; i < m_fileList.size(); i++) {
			FsItemInfo ii = (FsItemInfo) m_fileList.get(i);
			if (ii == null) {
				continue;
			}

			String sSrcPath = ii.getSrcPath();

			int userId = ii.userID;

			// Path and owner id must both match; compareTo here is case-sensitive, unlike the
			// unique-name lookup below.
			if ((sSrcPath.compareTo(pduSrcPath) == 0) && (userId == pduUserId)) {
				return ii;
			}
		}

		return null;
	}

	public synchronized FsItemInfo getFileInfoBy(String uqname) {
		for (int i = 0; i < m_fileList.size(); i++) {
			FsItemInfo ii = (FsItemInfo) m_fileList.get(i);
			if (ii == null) {
				continue;
			}

			// Case-insensitive, so "A.txt" matches "a.txt"; with duplicates the earliest entry
			// wins.
			if (ii.getUniqueName().compareToIgnoreCase(uqname) == 0) {
				return ii;
			}
		}

		DumpMsg(0, "### Does a new file come? unique-name: " + uqname);

		return null;
	}

	public synchronized void addFileInfo(FileTransferCli ftc, FtShareFileInfoPDU csip,
			boolean isSend) {
		DumpMsg(1, "\nIn AddFileInfo");

		// image: 0 = send, 1 = receive
		FsItemInfo ii = new FsItemInfo(ftc,
					csip.m_srcPath,
					csip.m_uniqueName,
					isSend ? csip.m_srcPath : null,
					csip.m_fileSize,
					csip.m_fromUserId,
					isSend ? FsConst.IMAGE_SEND : FsConst.IMAGE_RECEIVE);

		// Only the sending side has the file on disk, so only it records a modification time;
		// File.lastModified gives 0 when the file does not exist.
		if (isSend) {
			File f = new File(csip.m_srcPath);
			ii.setModifyTime(f.lastModified());
		}

		m_fileList.add(ii);
	}

	public synchronized void removeFileInfo(FsItemInfo ii) {
		DumpMsg(1, "\nIn RemoveFileInfo");

		m_fileList.remove(ii);
	}

	// return true is resort successful.
	public synchronized boolean Resort(byte by) {
		// The column must be stored before sorting because Collections.sort uses FsItemInfo's
		// natural order; the method returns true in every case.
		FsItemInfo.setColumnSort(by);
		Collections.sort(m_fileList);

		return true;
	}

	public synchronized boolean isAscend() {
		return FsItemInfo.isSortAscent();
	}

	public synchronized byte getSortedFieldFlag() {
		return FsItemInfo.getSortFieldID();
	}

	public synchronized int getFileItemCount() {
		return m_fileList.size();
	}

	public synchronized int getFileItemIndex(Object obj) {
		return m_fileList.indexOf(obj);
	}

	public synchronized FsItemInfo GetFileItemByIndex(int index) {
		if (index < 0 || index >= m_fileList.size())
			return null;

		return (FsItemInfo) m_fileList.get(index);
	}

	public synchronized List getUserFileListByUID(int uid) {
		List fl = new ArrayList();
		for (int i = 0; i < m_fileList.size(); i++) {
			FsItemInfo ii = GetFileItemByIndex(i);
			if (ii.userID == uid)
				fl.add(ii);
		}

		return fl;
	}

	public synchronized void clearFileItems() {
		m_fileList.clear();
	}

	// -----------------------------------------------------------
	public synchronized void onSendingConfirm(int dwFileID, int ostID) {
		for (int i = 0; i < m_fileList.size(); i++) {
			FsItemInfo ii = (FsItemInfo) m_fileList.get(i);
			if (ii == null)
				continue;

			FsSharingItem sharingItem = ii.m_sendingJob;
			// Entries without a sending job are skipped; the loop ends at the first job that
			// reports handling the confirmation.
			if (sharingItem != null && (sharingItem.onSendingConfirm(dwFileID, ostID)))
				break;
		}
	}

	public synchronized int onDataBlockReceived(int uid, short sid, byte[] data, int pos, int len) {
		// The block starts with a 12-byte header of three ints (file id, block index, block
		// count); the payload follows, so pos 0 and len 1036 hand 1024 bytes at offset 12 to the
		// receiving job.
		CByteStream bs = new CByteStream(data, pos);
		int fileID = bs.readIntX();
		int index = bs.readIntX();
		int count = bs.readIntX();

		for (int i = 0; i < m_fileList.size(); i++) {
			FsItemInfo ii = (FsItemInfo) m_fileList.get(i);
			if (ii == null)
				continue;

			// An entry must match both the file id and the block count to take the block.
			if (fileID != ii.m_dwFileID || count != ii.blockCount) {
				DumpMsg(1, "### 2 incorrect dwFileID in onDataBlockReceived");
				continue;
			}

			if (ii.m_receivingJob == null) {
				DumpMsg(1, "### 3 receivingItem == null in onDataBlockReceived");
				continue;
			}

			if (ii.m_receivingJob.onDataBlockReceived(uid, index, data, pos + 12, len - 12))
				break;
		}

		// Returns 0 whether or not any job accepted the block.
		return 0;
	}

	// -----------------------------------------------------------

	public synchronized void cancelMyOperationsAndRemoveMyFileInfos(FtUser login_user,
			FileTransferCli ftc) {
		for (int i = m_fileList.size() - 1; i >= 0; i--) {
			FsItemInfo item = (FsItemInfo) m_fileList.get(i);
			if (item == null)
				continue;

			// Entries owned by the logged-in user are ones it shares: stop sending and announce a
			// delete PDU; every other entry is being received, so its receiving is aborted with id
			// 0.
			if (item.userID == login_user.user_id) {
				// Just cancel ME from the sharer's session list
				item.cancelSending();

				ftc.sendShareFileInfoPDU(
						item.getSrcPath(),
						item.getUniqueName(),
						(int) item.getFileSize(),
						FtPDU.PDU_DELETE);
			} else {
				item.abortReceiving(0);
			}
		}
	}

	/**
	 * Remove all file requests made by the request user from all file items.
	 * 
	 * @param user_id
	 *            request user id
	 */
	public synchronized void removeAllRequestBy(int user_id) {
		for (int i = 0; i < m_fileList.size(); i++) {
			FsItemInfo ii = (FsItemInfo) m_fileList.get(i);
			if (ii == null) {
				continue;
			}

			ii.removeRequest(user_id);
		}
	}

	/**
	 * Remove all file items which are initially attached to this user.
	 * Also Cancel all sharing/receiving transfer session for this user.
	 * 
	 * @param user_id
	 *            the client should exit
	 */
	public synchronized void removeFileItemsBy(int user_id) {
		DumpMsg(1, "removeFileItemsBy " + user_id);

		FsItemInfo ii = null;
		// Walks from the end so that removeFileInfo does not shift the indexes still to be
		// visited.
		for (int i = getFileItemCount() - 1; i >= 0; i--) {
			ii = GetFileItemByIndex(i);
			if (ii == null) {
				continue;
			}

			if (ii.userID == user_id) {

				// Cancel any receiving transfer session
				// even if this is the sender itself in this channel
				ii.abortReceiving(user_id);
				// Calls back into this synchronized object; Java monitors are reentrant, so this
				// does not block.
				removeFileInfo(ii);
			}

		}
	}

	public synchronized String toString() {
		String ret = "";
		for (int i = 0; i < m_fileList.size(); i++) {
			FsItemInfo ii = GetFileItemByIndex(i);
			ret += ii.toString();
			ret += "\n";
		}
		return ret;
	}

	private void DumpMsg(int level, String msg) {
		// Only messages whose level is at most FtUtil.LOG_LEVEL are printed.
		if (level <= FtUtil.LOG_LEVEL) {
			FtUtil.DumpMsg("[FsItemMgr] " + msg);
		}
	}
}
