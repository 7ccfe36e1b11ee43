/*
 * Static helpers that report whether external storage is mounted and build the single fixed AMR
 * recording path under it. When storage is not mounted, the path is an empty string.
 */
package com.baidu.taxicomponent.taximain.recording;

import android.os.Environment;

import java.io.File;

/**
 * 提供录音文件的存放路径以及是否有录音文件
 * 
 */
public class RecordStorage {
    public static boolean isSdCardMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
    
    public static boolean amrFileExists() {
        String filePath = getAmrFilePath();
        File file = new File(filePath);
        return file.exists();
    }
    
    public static String getAmrFilePath() {
        String filepath = "";
        if (isSdCardMounted()) {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            // The file sits in the taxi folder at the storage root, and AmrRecorder creates its
            // parent folders.
            filepath = path+"/"+"taxi/taxi_sound_input.amr";
        }
        return filepath;
    }
    
}
