import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Download information PDU
 *
 */
public class FtDownloadInfoPDU extends FtFilePDU {
	int m_fileSize;
	int m_down_nodeid;
	String m_location;
	
	/**
	 * Tagged with type 2. FtCacheMgr accepts only this type from the download cache.
	 */
	public FtDownloadInfoPDU(){
		super(FtPDU.XML_PDU_TYPE_DOWNFILEINFO);
	}

	/**
	 * init function
	 * @param user    user object
	 * @param srcName file source name
	 * @param uniName file unique name
	 * @param size    the size of the file
	 * @param loc     the save location of the file
	 */
	public void init(FtUser user, String srcName, String uniName, int size, String loc){
		// The user's own user_id is passed as the destination, so the from and to ids are always
		// equal in this PDU.
		super.init(user, srcName, uniName, user.user_id);
		m_fileSize     = size;
		m_location     = loc;
		// The node id comes from the same user object, so user must be non-null.
		m_down_nodeid  = user.node_id;
	}

	/**
	 * Fill document with nodes
	 * @param doc Document
	 */
    protected void fillDocument(Document doc) {
         super.fillDocument(doc);
         Element root = doc.getDocumentElement();
         UtilForXML.appendTag(doc, root, FtPDU.TAG_FILESIZE, m_fileSize + "", false);
         UtilForXML.appendTag(doc, root, FtPDU.TAG_DOWNNODEID, m_down_nodeid + "", false);
         UtilForXML.appendTag(doc, root, FtPDU.TAG_LOCATION, m_location, true);
    }

	/**
	 * parse all sub-nodes 
	 * @param doc Document
	 */
    protected void parseDocument(Document doc) {
         super.parseDocument(doc);
         // parse sub-nodes
         Element root = doc.getDocumentElement();
         // int types grab
         m_fileSize = UtilForXML.getTagInt(root, FtPDU.TAG_FILESIZE, 0);
         m_down_nodeid = UtilForXML.getTagInt(root, FtPDU.TAG_DOWNNODEID, 0);
         // text grab
         m_location = UtilForXML.getTagText(root, FtPDU.TAG_LOCATION);
    }
}
