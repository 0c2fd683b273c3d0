/**
 * Shared constants. The receive (RECEV_*) and share (SHARE_*) status codes run 1 to 7, with -2 and
 * -1 for aborted and invalid; status sorting subtracts these bytes, so this numbering sets the
 * order. It also holds the send/receive image kinds, 60 KiB blocks, a memory block of two blocks
 * plus 20, a 20-buffer global pool and the table column indices.
 */
public interface FsConst {
	public static final int FS_PDU_ENCRYPTED = 0x00000086;
	public static final int DEFAULT_PRIORITY = 2;
	
	public static final byte STATUS_ABORTED = -2;
	public static final byte STATUS_INVALID = -1;
	public static final byte RECEV_NOTSAVED = 1;
	public static final byte RECEV_REQUEST  = 2;
	public static final byte RECEV_SAVING   = 3;
	public static final byte RECEV_SAVED    = 4;
	public static final byte SHARE_OPEN     = 5;
	public static final byte SHARE_SHARING  = 6;
	public static final byte SHARE_SHARED   = 7;

    public static final int IMAGE_SEND = 0;
    public static final int IMAGE_RECEIVE = 1;

    public static final int FS_BLOCK_LENGTH	= 60 * 1024;
    public static final int FS_MEM_BLOCK_SIZE	= FS_BLOCK_LENGTH * 2 + 20;
    public static final int FS_BUFFER_LIMIT		= 20;

    public static final int COL_NONE = -1;
    public static final int COL_NAME = 0;
    public static final int COL_LOCATION = 1;
    public static final int COL_SIZE = 2;
    public static final int COL_STATUS = 3;
}
