/*
 * Carries a file-transfer abort notice: the sender, user ids and file names kept by FtFilePDU plus
 * one integer reason, added as an abreason tag on write and read back from that tag on parse.
 */
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * FtFileAbortPDU
 *
 */
public class FtFileAbortPDU extends FtFilePDU {
	int m_reason;
	
	public FtFileAbortPDU() {
		super(FtPDU.XML_PDU_TYPE_FILEABORT);
	}

	/**
	 * sourceId is stored as the base class's m_toUserId.
	 */
	public void init(FtUser user, String srcName, String uniName, int sourceId, int reason){
		super.init(user, srcName, uniName, sourceId);
		m_reason = reason;
	}

	/**
	 * Fill document with nodes
	 * @param doc Document
	 */
    protected void fillDocument(Document doc) {
         super.fillDocument(doc);
         Element root = doc.getDocumentElement();
         UtilForXML.appendTag(doc, root, FtPDU.TAG_ABORT_REASON, m_reason + "", false);
    }

	/**
	 * parse all sub-nodes 
	 * @param doc Document
	 */    
    protected void parseDocument(Document doc) {
         // Base fields are read first.
         super.parseDocument(doc);
         Element root = doc.getDocumentElement();
         // int types grab
         m_reason = UtilForXML.getTagInt(root, FtPDU.TAG_ABORT_REASON, 0);
    }
}
