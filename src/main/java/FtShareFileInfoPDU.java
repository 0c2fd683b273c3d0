/*
 * Describes a shared file: the FtFilePDU fields plus file size, the sharing node id and an action
 * value, each written as an integer tag and parsed back with 0 passed as the default. FtCacheMgr
 * passes instances of this type, decoded from the shared-info named cache, to its owner.
 */
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Share File Information PDU
 *
 */
public class FtShareFileInfoPDU extends FtFilePDU {
	int m_fileSize;
	int m_sh_nodeid;
	int m_pdu_action;
	
	public FtShareFileInfoPDU(){
		super(FtPDU.XML_PDU_TYPE_SHAREFILEINFO);
	}

	/**
	 * targetId becomes the base class's m_toUserId.
	 */
	public void init(FtUser user, String srcName, String uniName, int targetId, int size, int action){
		super.init(user, srcName, uniName, targetId);
		m_fileSize     = size;
		// The sharing node id is taken from the user, not passed in.
		m_sh_nodeid    = user.node_id;
		m_pdu_action   = action;
	}

	/**
	 * Fill document with nodes
	 * @param doc Document
	 */
    protected void fillDocument(Document doc) {
         super.fillDocument(doc);
         Element root = doc.getDocumentElement();
         UtilForXML.appendTag(doc, root, FtPDU.TAG_FILESIZE, m_fileSize + "", false);
         UtilForXML.appendTag(doc, root, FtPDU.TAG_SH_NODEID, m_sh_nodeid + "", false);
         UtilForXML.appendTag(doc, root, FtPDU.TAG_ACTIONNAME, m_pdu_action + "", false);
    }

	/**
	 * parse all sub-nodes 
	 * @param doc Document
	 */    
    protected void parseDocument(Document doc) {
         // Base fields are read first.
         super.parseDocument(doc);
         // parse sub-nodes
         Element root = doc.getDocumentElement();
         // int types grab
         m_fileSize   = UtilForXML.getTagInt(root, FtPDU.TAG_FILESIZE, 0);
         m_sh_nodeid  = UtilForXML.getTagInt(root, FtPDU.TAG_SH_NODEID, 0);
         m_pdu_action = UtilForXML.getTagInt(root, FtPDU.TAG_ACTIONNAME, 0);
    }
}
