/*
 * Distinct int codes 1 to 7 naming database operations on download game info: save, query, delete,
 * and updates of status, file path, size or the whole entry.
 */
package com.evdavan.lh.resource.db;

public class DbEvent {

    public static final int SAVE_DOWNLOAD_GAME_INFO = 1;

    public static final int QUERY_DOWNLOAD_GAME_INFO = 2;

    public static final int DEL_DOWNLOAD_GAME_INFO = 3;

    public static final int UPDATE_DOWNLOAD_GAME_INFO_DOWNLOADSTATUS = 4;

    public static final int UPDATE_DOWNLOAD_GAME_INFO_FILEPATH = 5;

    public static final int UPDATE_DOWNLOAD_GAME_INFO_FILESIZE = 6;

    public static final int UPDATE_DOWNLOAD_GAME_INFO = 7;

}
