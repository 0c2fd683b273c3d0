import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class FtPrivilegeAssignPDU
 */
public class FtPrivilegeAssignPDU extends FtPDU {
	String m_senderName;
	int    m_senderId;
	int    m_privInfo;
	int    m_privUserId;

	/**
	 * Constructor
	 */
	public FtPrivilegeAssignPDU(){
		// Extends FtPDU directly but reuses the sender and user id tags of FtFilePDU, so those
		// tags must mean the same thing in both.
		super(FtPDU.VERSION_VALUE_1, FtPDU.XML_PDU_TYPE_PRIVILEGE);
	}
	
	/**
	 * init function
	 * @param user user who send the command 
	 * @param priv privilege 
	 * @param destId user to get privilege
	 */
	public void init(FtUser user, int priv, int destId){
		// Reads name() and user_id from user, so user must be non-null.
		m_senderName   = user.name();
		m_privInfo     = priv;
		m_senderId     = user.user_id;
		m_privUserId   = destId;
	}

	/**
	 * Fill document with nodes
	 * @param doc Document
	 */
    protected void fillDocument(Document doc) {
         super.fillDocument(doc);
         Element root = doc.getDocumentElement();
         UtilForXML.appendTag(doc, root, FtPDU.TAG_SENDERIDNAME, m_senderName, true);
         UtilForXML.appendTag(doc, root, FtPDU.TAG_USERIDFROM, m_senderId + "", false);
         UtilForXML.appendTag(doc, root, FtPDU.TAG_USERIDTO, m_privUserId + "", false);
         // The privilege is written as a decimal string.
         UtilForXML.appendTag(doc, root, FtPDU.TAG_PRIVILEGE, m_privInfo + "", false);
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
         m_senderId  = UtilForXML.getTagInt(root, FtPDU.TAG_USERIDFROM, 0);
         // Missing ids and privilege read as 0. This parser does not call super, because the base
         // parseDocument is abstract.
         m_privUserId   = UtilForXML.getTagInt(root, FtPDU.TAG_USERIDTO, 0);
         m_privInfo     = UtilForXML.getTagInt(root, FtPDU.TAG_PRIVILEGE, 0);
    }
}
