/**
 * FT User class
 *
 */
public class FtUser extends WbxUser {	
	/**
	 * user main IP addres
	 */
	String m_szIP       = "127.0.0.1";
	
	/**
	 * Constructor
	 * @param n name
	 * @param uid user id
	 * @param nid node id
	 */
	public FtUser(String n, int uid, int nid) {
		super(uid, nid, n);
	}

	/**
	 * Get the user information by node-type xml buffer
	 * 
	 * @return xml buffer
	 */
	public byte[] getApeInfo(){
		FtUserInfoPDU pdu = new FtUserInfoPDU();
		// true makes a name-only PDU: only the user name tag is written, and node id, user id and
		// IP are left out.
		pdu.init(this, true);
		return pdu.toByteArray();
	}
}
