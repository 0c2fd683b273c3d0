import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Users information PDU
 *
 */
public class FtUserInfoPDU extends FtPDU {
	
	private int m_nodeId;
	private int m_userId;
	private String m_szIP;
	String m_userName;
	private boolean m_bNameOnly;
	
	/**
	 * Constructor
	 */
	public FtUserInfoPDU() {
		super(FtPDU.VERSION_VALUE_1, FtPDU.XML_PDU_TYPE_USERINFO);
	}

	/**
	 * init function
	 * @param user
	 * @param nameOnly
	 */
	public void init(FtUser user, boolean nameOnly){
		m_nodeId = user.node_id;
		m_userId = user.user_id;
		m_szIP   = user.m_szIP;
		m_userName = user.name();
		m_bNameOnly = nameOnly;
	}
	
	// ------------------------------------------------------------------------------
	//                         sub-class override function
	// ------------------------------------------------------------------------------
	
	/**
	 * Fill document with nodes
	 * @param doc Document
	 */
	public void fillDocument(Document doc) {
		// public here, while the other PDU classes keep fillDocument protected.
		super.fillDocument(doc);
		Element root = doc.getDocumentElement();
		
		// With m_bNameOnly set, only the "un" tag follows the root.
		if (!m_bNameOnly) {
			// node id
		    UtilForXML.appendTag(doc, root, FtPDU.TAG_NODEID, m_nodeId + "", false);
		}
		if (!m_bNameOnly) {
	        // User id
	        UtilForXML.appendTag(doc, root, FtPDU.TAG_USERID, m_userId+"", false);
        }
		// User name
        UtilForXML.appendTag(doc, root, FtPDU.TAG_USERNAME, m_userName + "", true);
        if (!m_bNameOnly) {
	        // IP 
	        UtilForXML.appendTag(doc, root, FtPDU.TAG_IP, m_szIP + "", false);
        }
	}

	/**
	 * parse all sub-nodes 
	 * @param doc Document
	 */
	protected void parseDocument(Document doc) {
		// parse sub-nodes
		Element root = doc.getDocumentElement();
		 // int types grab
		m_nodeId = UtilForXML.getTagInt(root, FtPDU.TAG_NODEID, 0);
		// m_bNameOnly is not read back. On a name-only PDU, both ids take the 0 fallback.
		m_userId = UtilForXML.getTagInt(root, FtPDU.TAG_USERID, 0);
		// user name
		m_userName = UtilForXML.getTagText(root, FtPDU.TAG_USERNAME);
		m_szIP = UtilForXML.getTagText(root, FtPDU.TAG_IP);		
	}
}
