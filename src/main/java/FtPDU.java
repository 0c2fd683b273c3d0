import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * FT PDU base class
 *
 */
public abstract class FtPDU {
	
	/**
	 * This is the version parseHead accepts. It must match VERSION_VALUE_1, which the constructors
	 * write.
	 */
	private static final String VERSION_1_0 = "1.0";

	
	/**
	 * Every PDU has root element "fs", carrying "ver" and "type" attributes. Any other root fails
	 * parseHead.
	 */
	private static final String TAG_FS = "fs";
	private static final String ATTR_VER = "ver";
	private static final String ATTR_TYPE = "type";
	
	// definitions all sub-nodes types below.
	public static final String TAG_UNIQUEID     = "uniqueid";
	public static final String TAG_NODEID       = "nid";
	public static final String TAG_USERID       = "uid";
	public static final String TAG_USERNAME     = "un";
	public static final String TAG_IP           = "ip";
	
	public static final String TAG_SENDERIDNAME = "sendername";
	public static final String TAG_USERIDFROM   = "useridfrom";
	public static final String TAG_USERIDTO     = "useridto";
	public static final String TAG_PRIVILEGE    = "privilege";
	
	public static final String TAG_FILESRCNAME  = "filesrcname";
	public static final String TAG_FILEDESTNAME = "filedestname";
	public static final String TAG_FILESIZE     = "filesize";
	public static final String TAG_SH_NODEID    = "sharenodeid";
	public static final String TAG_ACTIONNAME   = "actionname";
	public static final String TAG_FILE_ID      = "filehandleid";
	public static final String TAG_IDNUMBERS    = "idnumbers";
	public static final String TAG_DATAIDS      = "filedataid";
	public static final String TAG_DOWNNODEID   = "downnodeid";
	public static final String TAG_LOCATION     = "filedestfullname";
	public static final String TAG_ABORT_REASON = "abreason";
	public static final String TAG_ID_OFFSET    = "offset";
	public static final String TAG_DEST_DIR     = "filelocaldir";
	
	/**
	 * Persistent save IDs modify
	 */
	public static final int PDU_MODIFY = 0;
	/**
	 * Persistent delete data IDs
	 */
	public static final int PDU_DELETE = 1;
	/**
	 * Persistent append data ids
	 */
	public static final int PDU_APPEND = 2;
	
	public static final short OLD_VERSION = (short )0x100;
	public static final String VERSION_VALUE_1 = "1.0";
	
	/**
	 * xml pdu types
	 */
	public static final int XML_PDU_TYPE_USERINFO    = 1;
	public static final int XML_PDU_TYPE_DOWNFILEINFO = 2;
	public static final int XML_PDU_TYPE_SHAREFILEINFO = 3;
	public static final int XML_PDU_TYPE_FILEDATAID   = 4;
	public static final int XML_PDU_TYPE_FILEREQUEST   = 5;
	public static final int XML_PDU_TYPE_FILEABORT   = 7;
	/**
	 * Type 8 has no case in fromByteArray, so a FILEERROR payload parses to null. No type uses the
	 * value 6.
	 */
	public static final int XML_PDU_TYPE_FILEERROR   = 8;
	public static final int XML_PDU_TYPE_PRIVILEGE   = 9;

	/**
	 * file transfer process abort reason
	 */
	public static final int ABORT_DOWN_USERCANCEL   = 0;
	public static final int ABORT_DOWN_ERROR        = 1;
	public static final int ABORT_UPLOAD_ERROR      = 2;
	public static final int ABORT_UPLOAD_USERQUIT   = 3;
	
	/**
	 * pdu version and type
	 */
	String m_ver;
	int    m_type;
	
	/**
	 * @param ver  version string value
	 * @param type type int value
	 */
    public FtPDU(String ver, int type){
		m_ver  = ver;
		m_type = type;
	}

	/**
	 * Fill Document with basic info
	 * @param doc Document
	 */
    protected void fillDocument(Document doc){
         // Subclasses call super first and then append to getDocumentElement(), so this root must
         // be created before any subclass tags.
         Element root = doc.createElement(FtPDU.TAG_FS);
         root.setAttribute(FtPDU.ATTR_VER, m_ver);
         root.setAttribute(FtPDU.ATTR_TYPE, m_type + "");
         doc.appendChild(root);
    }

    // sub-class override
    /**
	 * parse sub nodes 
	 * @param doc Document
	 */
    protected abstract void parseDocument(Document doc);

    /**
     * convert the pdu to an xml byte array
     */
	public byte[] toByteArray() {	
		DumpMsg(1, "toByteArray(): " + System.currentTimeMillis());
		
		// create a new document
		Document doc = UtilForXML.getEmptyDocument();
		// Returns null when no empty document can be made.
		if (doc == null) {
			return null;
		}
		
		// fill document and transformer to byte array
		this.fillDocument(doc);
		return UtilForXML.toByteArray(doc);
	}

	/**
	 * create Pdu object from byte array
	 * 
	 * @param data original byte array data
	 * @param offset data offset
	 * @param len data length
	 * @return the parsed pdu, or null if it can't be parsed
	 */
	public static FtPDU fromByteArray(byte[] data, int offset, int len) {
		
		// The raw payload is logged on every call, decoded with the platform default charset.
		log.trace("###[FtPDU] FT PDU = " + new String(data, offset, len));

		FtPDU pdu = null;
		// If no document can be built, the method returns null.
		Document doc = UtilForXML.getDocumentFromByteArray(data, offset, len);
		if (doc != null) {
			try {
				// parseHead returns -1 for a wrong root, version or type. -1 falls into the
				// default case and the result is null.
				int type = FtPDU.parseHead(doc);
				// choose pdu type
				switch(type){
				  case FtPDU.XML_PDU_TYPE_USERINFO:
				     pdu = new FtUserInfoPDU();
				     break;
				  case FtPDU.XML_PDU_TYPE_DOWNFILEINFO:
				     pdu = new FtDownloadInfoPDU();
				     break;
				  case FtPDU.XML_PDU_TYPE_SHAREFILEINFO:
				     pdu = new FtShareFileInfoPDU();
				     break;
				  case FtPDU.XML_PDU_TYPE_FILEDATAID:
				     pdu = new FtFileDataIDsPDU();
				     break;
				  case FtPDU.XML_PDU_TYPE_FILEREQUEST:
				     pdu = new FtFileRequestPDU();
				     break;
				  case FtPDU.XML_PDU_TYPE_FILEABORT:
					  pdu = new FtFileAbortPDU();
					  break;
				  case FtPDU.XML_PDU_TYPE_PRIVILEGE:
					  pdu = new FtPrivilegeAssignPDU();
					  break;
				  default:
					  log.trace("[FtPDU]XXX unknown PDU type:" + type);
				     break;
				}
			} catch(Exception e) {
				log.trace("[FtPDU]Fatal Error in read PDU!");
				return null;
			}
			
			if (pdu != null) {
				pdu.parseDocument(doc);
			}
		}
		return pdu;
	}

	private static int parseHead(Document doc) {
	   // root check
	   Element root = doc.getDocumentElement();
       // Compared with getNodeName, so a prefixed root name does not match.
       if((root == null) || (!FtPDU.TAG_FS.equals(root.getNodeName()))){
           return -1;
       }
       // version check
	   String ver = root.getAttribute(FtPDU.ATTR_VER);
	   // A missing attribute also fails this equals check.
	   if((ver == null) || (!FtPDU.VERSION_1_0.equals(ver))){
		   log.trace("[FtPDU]XXX Version error: " + root.getAttribute(FtPDU.ATTR_VER));
	 	   return -1;
       }
	   // get the type
	   int type = Util.getDefInt(root.getAttribute(FtPDU.ATTR_TYPE), -1);
	   // A negative type is rejected the same way as a bad root or version.
	   if(type < 0){
	 	  return -1;
       }
	   return type;
	}
	

	/**
	 * Dump the pdu information
	 */
	public String toString() {
		// Decodes with the platform default charset.
		return new String(this.toByteArray());
	}
	
	/**
	 * Test use :: dump the PDU information out
	 */
	public void dumpDocument() {
		// create a new document
		Document doc = UtilForXML.getEmptyDocument();
		if (doc == null) {
			return;
		}
		
		// fill tags with information
		this.fillDocument(doc);
		
		// Writes the XML to standard output.
		UtilForXML.outputDocumentTo(doc, java.lang.System.out);
	}
	
	/**
	 * Dump text message to global debug 
	 * @param level
	 * @param msg
	 */
	private void DumpMsg(int level, String msg) {
		if (level <= FtUtil.LOG_LEVEL) {
			FtUtil.DumpMsg("[FtPDU]" + msg);
		}
	}
}
