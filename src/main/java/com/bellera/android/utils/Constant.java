/*
 * Static state shared by all screens for the life of the process. db is set by the first screen
 * that finds it null and read everywhere afterwards. The KEY_ strings name stored values. The
 * lists and current objects carry server data from one screen to the next, so a screen reading
 * them depends on an earlier screen having filled them.
 */
package com.bellera.android.utils;

import java.util.ArrayList;

import org.json.JSONObject;

import com.bellera.android.database.BelleraDB;

/**
 * Shared state of the app: the database, preference keys and the lists shown by the screens.
 */
public class Constant {

	/**
	 * Null until a screen assigns BelleraDB.sharedDB, as MainActivity does when it finds it unset.
	 */
	public static BelleraDB db;

	public static final String KEY_USER_ID = "USER_ID";
	public static final String KEY_LOGIN = "LOGIN";
	/**
	 * The two values stored under KEY_LOGIN.
	 */
	public static final String VALUE_LOGIN_YES = "YES";
	public static final String VALUE_LOGIN_NO = "NO";
	public static final String KEY_FIRST_NAME = "FIRST_NAME";
	public static final String KEY_LAST_NAME = "LAST_NAME";
	public static final String KEY_VIDEO_LIMIT_SIZE = "VIDEO_LIMIT_SIZE";
	public static final String KEY_VIDEO_LIMIT_MSG = "VIDEO_LIMIT_MSG";
	public static final String KEY_NOTIFICATION_POP_UP = "NOTIFICATION_POP_UP";
	public static final String KEY_SMS_POPUP_TEXT = "SMS_POPUP_TEXT";
	public static final String KEY_DEVELOPER_OPTIONS = "DEVELOPER_OPTIONS";

	public static ArrayList<JSONObject> listPhotoAlbums;
	public static ArrayList<JSONObject> listVideoAlbums;
	public static ArrayList<JSONObject> listDocuments;
	/**
	 * Replaced by MyVideosActivity after each album load and read by position by
	 * MyVideoViewActivity.
	 */
	public static ArrayList<JSONObject> listVideos;

	public static JSONObject objCurrentPhotoAlbum;
	public static JSONObject objCurrentDocument;
	public static JSONObject objDiaryPhoto;
}
