import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * FtFileDataIDsPDU 
 *
 */
public class FtFileDataIDsPDU extends FtFilePDU {
	int    m_dwFileID;
	int    m_nIDNumbers;
	String   m_ids_data;
	int    m_offset;
	int    m_fileSize;

	public FtFileDataIDsPDU(){
		super(FtPDU.XML_PDU_TYPE_FILEDATAID);
	}

	/**
	 * init function
	 * @param user
	 * @param srcName
	 * @param uniName
	 * @param sourceId
	 * @param fSize
	 * @param dwid
	 * @param num
	 * @param data
	 * @param offset
	 */
	public void init(FtUser user, String srcName, String uniName, int sourceId, int fSize, int dwid, int num, String data, int offset){
		// sourceId becomes the base class's to-user id.
		super.init(user, srcName, uniName, sourceId);
		m_fileSize   = fSize;
		m_dwFileID   = dwid;
		m_nIDNumbers = num;
		// The id list travels as one text value. It is not checked against m_nIDNumbers here or
		// when parsing.
		m_ids_data   = data;
		m_offset     = offset;
	}

	/**
	 * Fill document with nodes
	 * @param doc Document
	 */
    protected void fillDocument(Document doc) {
         super.fillDocument(doc);
         Element root = doc.getDocumentElement();
         UtilForXML.appendTag(doc, root, FtPDU.TAG_FILESIZE, m_fileSize + "", false);
         UtilForXML.appendTag(doc, root, FtPDU.TAG_FILE_ID, m_dwFileID + "", false);
         UtilForXML.appendTag(doc, root, FtPDU.TAG_IDNUMBERS, m_nIDNumbers + "", false);
         UtilForXML.appendTag(doc, root, FtPDU.TAG_DATAIDS, m_ids_data, false);
         // The offset goes under the tag "offset", alongside the size and id count.
         UtilForXML.appendTag(doc, root, FtPDU.TAG_ID_OFFSET, m_offset + "", false);
    }

	/**
	 * parse all sub-nodes 
	 * @param doc Document
	 */
    protected void parseDocument(Document doc) {
         // Each number falls back to 0 when its tag gives no value, so a missing offset reads as
         // 0.
         super.parseDocument(doc);
         // parse sub-nodes
         Element root = doc.getDocumentElement();
         // int types grab
         m_fileSize   = UtilForXML.getTagInt(root, FtPDU.TAG_FILESIZE, 0);
         m_dwFileID   = UtilForXML.getTagInt(root, FtPDU.TAG_FILE_ID, 0);
         m_nIDNumbers = UtilForXML.getTagInt(root, FtPDU.TAG_IDNUMBERS, 0);
         m_offset     = UtilForXML.getTagInt(root, FtPDU.TAG_ID_OFFSET, 0);
         // text grab
         m_ids_data   = UtilForXML.getTagText(root, FtPDU.TAG_DATAIDS);
    }
}
