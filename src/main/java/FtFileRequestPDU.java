/*
 * Asks for a file: the FtFilePDU fields plus the destination directory, written as a filelocaldir
 * tag after the base tags and read back from it.
 */
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FtFileRequestPDU extends FtFilePDU {
	String m_dest;
	
	public FtFileRequestPDU(){
		super(FtPDU.XML_PDU_TYPE_FILEREQUEST);
	}

	/**
	 * targetId becomes the base class's m_toUserId, the useridto tag.
	 */
	public void init(FtUser user, String srcName, String uniName, int targetId, String dest){
		super.init(user, srcName, uniName, targetId);
		m_dest = dest;
	}

	/**
	 * Fill document with nodes
	 * @param doc Document
	 */
    protected void fillDocument(Document doc) {
         super.fillDocument(doc);
         Element root = doc.getDocumentElement();
         UtilForXML.appendTag(doc, root, FtPDU.TAG_DEST_DIR, m_dest, true);
    }

	/**
	 * parse all sub-nodes 
	 * @param doc Document
	 */    
    protected void parseDocument(Document doc) {
         // Base tags are parsed before the destination tag.
         super.parseDocument(doc);
         // parse sub-nodes
         Element root = doc.getDocumentElement();
         // text grab
         m_dest = UtilForXML.getTagText(root, FtPDU.TAG_DEST_DIR);
    }
}
