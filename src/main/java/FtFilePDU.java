import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base FT PDU class which parse sub-nodes for file transmission actions
 *
 */
public class FtFilePDU extends FtPDU {
	String   m_senderName;
	String   m_srcPath;
	String   m_uniqueName;
	int      m_fromUserId;
	int      m_toUserId;

	/**
	 * Constructor
	 * @param type
	 */
	public FtFilePDU(int type){
		// Every file PDU writes version "1.0". parseHead accepts only VERSION_1_0, so these two
		// constants must stay equal or received PDUs stop parsing.
		super(FtPDU.VERSION_VALUE_1, type);
	}

	/**
	 * init function
	 * @param user
	 * @param srcName
	 * @param uniName
	 * @param destId
	 */
	public void init(FtUser user, String srcName, String uniName, int destId){
		// Reads name() and user_id from user, so user must be non-null.
		m_senderName   = user.name();
		m_srcPath      = srcName;
		m_uniqueName   = uniName;
		m_fromUserId   = user.user_id;
		m_toUserId     = destId;
	}

	/**
	 * Fill document with nodes
	 * @param doc Document
	 */
    protected void fillDocument(Document doc) {
         super.fillDocument(doc);
         Element root = doc.getDocumentElement();
         // Name and path text fields pass true as the last argument; the numeric ids pass false.
         UtilForXML.appendTag(doc, root, FtPDU.TAG_SENDERIDNAME, m_senderName, true);
         UtilForXML.appendTag(doc, root, FtPDU.TAG_USERIDFROM, m_fromUserId + "", false);
         UtilForXML.appendTag(doc, root, FtPDU.TAG_USERIDTO, m_toUserId + "", false);
         UtilForXML.appendTag(doc, root, FtPDU.TAG_FILESRCNAME, m_srcPath, true);
         UtilForXML.appendTag(doc, root, FtPDU.TAG_FILEDESTNAME, m_uniqueName, true);
    }

	/**
	 * parse all sub-nodes 
	 * @param doc Document
	 */
    protected void parseDocument(Document doc) {
         // parse sub-nodes
         Element root = doc.getDocumentElement();
         // text grab
         m_senderName  = UtilForXML.getTagText(root, FtPDU.TAG_SENDERIDNAME);
         // int types grab
         m_fromUserId  = UtilForXML.getTagInt(root, FtPDU.TAG_USERIDFROM, 0);
         // Missing user ids read as 0. This parser does not call super, because FtPDU's
         // parseDocument is abstract and the version and type come from parseHead.
         m_toUserId    = UtilForXML.getTagInt(root, FtPDU.TAG_USERIDTO, 0);
         // text grab
         m_srcPath     = UtilForXML.getTagText(root, FtPDU.TAG_FILESRCNAME);
         // The unique name is stored under the filedestname tag.
         m_uniqueName  = UtilForXML.getTagText(root, FtPDU.TAG_FILEDESTNAME);
    }
}
