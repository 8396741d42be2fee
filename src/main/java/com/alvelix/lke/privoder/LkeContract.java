package com.alvelix.lke.privoder;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Android 内容提供者 定义
 **/
public interface LkeContract
{
    /**
     * Authority and path must match the entries registered in LkeKVContentProvider's UriMatcher,
     * and the path equals the table name.
     */
    interface LkeKvColumns extends BaseColumns
    {
        /// <summary>
        /// Storage URI
        /// </summary>
        Uri CONTENT_URI = Uri.parse("content://com.alvelix.lkeprovider/lkecnkv");
    }
}
