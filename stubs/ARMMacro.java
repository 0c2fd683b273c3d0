/**
 * Stand-in for the conference service's APE callback interface (ARM APE library): what the
 * conference calls back on a component, always on its own callback thread.
 */
public interface ARMMacro
{
    public void afterNewApeAttached(int apeIndex);
    public byte[] getUserApeInfo();
    public GCC_Resource_Update_Record[] getSessionResources();
    public int on_session_enroll_confirm(GCC_Session_Key sessionKey, short result);
    public int on_data_indication(GCC_Session_Key session_key, int logical_length, int total_length,
        boolean more_to_come, short segmentation, byte[] data, int offset, int length);
    public int on_applicaiton_roster_report_indication(GCC_Session_Key session_key, short nid,
        short roster_instance, short entries_added, short entries_removed, GCC_APE_Record[] ape_data_ptr);
    public int on_cache_set_confirm(int user_handle, short result);
    public int on_cache_retrive_confirm(int cache_handle, short result, byte[] cache_data_ptr, int offset,
        int cache_data_length);
    public int on_namehandle_allocate_confirm(short request_id, NameHandle[] name_handle_list_ptr, short result);
    public int on_cache_action_confirm_ex(int user_handle, int cache_handle, byte action, int entity_id, short result);
    public int on_cache_retrieve_confirm_ex(int user_handle, int request_id, int cache_handle, int entity_id,
        byte action, short result, short position, byte[] data, int data_length);
}
