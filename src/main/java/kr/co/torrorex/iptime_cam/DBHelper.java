/*
 * Creates and versions the SQLite file holding the saved camera list: one table whose columns
 * mirror camera and NAS connection settings. The helper opens the database at schema version 1,
 * onCreate builds the table, and onUpgrade rebuilds it.
 */
package kr.co.torrorex.iptime_cam;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    public static final String TABLE_CAM_LIST = "NAS_SERVER_LIST";

    public DBHelper(Context context){
        // Raising this version number is what makes onUpgrade run on an existing database file.
        super(context, "cam_list.db", null, 1 /*DB Version*/);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL("create table " + TABLE_CAM_LIST + " ( "
                + "_id integer primary key autoincrement, "
        		+ "serial"				+ " text, " + "location"			+ " integer, "
				+ "cam_name"			+ " text, " + "use_http_stream"		+ " integer, "
				+ "cam_addr"			+ " text, " + "cam_source"			+ " text, "
				+ "cam_port"			+ " integer, " + "cam_use_auth"		+ " integer, "
				+ "cam_id"				+ " text, "
				+ "cam_pw"				+ " text, " + "modelName"			+ " text, "
				+ "nas_inputtype"		+ " integer, " + "nas_cam_internal_name"+ " text, "
				+ "nas_addr"			+ " text, "
				+ "nas_usrid"			+ " text, "
				+ "nas_usrpw"			+ " text, " + "nas_http_port"		+ " integer, "
				+ "nas_firm_ver" 		+ " integer, " + "nas_recordabsolutepath"+ " text, "
				+ "nas_ext_ip"			+ " text, " + "cam_onvif_url"		+ " text, "
				+ "cam_ext_port"		+ " integer, "
				+ "cam_onvif_port"		+ " integer, " + "cam_onvif_ext_port"	+ " integer, "
				+ "m_session_id"		+ " text" + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	
    	// An upgrade keeps no rows: the table and every saved camera are dropped, then onCreate
    	// recreates the empty schema.
    	db.execSQL("drop table if exists " + TABLE_CAM_LIST);
    	
        onCreate(db);
    }

}
