/*
 * Gives the app one shared Logger, created on the first getInstance call. Its level-specific
 * methods each write to logcat and, when file output is enabled, append a timestamped line to
 * NGH_DebugLog.txt in an NGH folder on shared storage. The file writer is opened on the first file
 * write and kept for later ones.
 */
package com.galdetix.android.keystone.Com;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Singleton logger that sends messages to logcat and, when m_writeToFileEnabled is set, to a text
 * file. Logcat output is always on; file output starts off and is switched with
 * setWriteToFileEnabled.
 */
public class Logger
{
    public static final String DEBUG_LOG_FILENAME = "NGH_DebugLog.txt" ;

    // Singleton ptr
    private static Logger m_instance ;

    private boolean m_debugEnabled ;
    private boolean m_writeToFileEnabled ;

    /**
     * Level codes shared by log and writeToFile. log ignores any other value, and writeToFile
     * gives it no level tag.
     */
    final private int LOG_LEVEL_DEBUG = 1 ;
    final private int LOG_LEVEL_INFO = 2 ;
    final private int LOG_LEVEL_WARNING = 3 ;
    final private int LOG_LEVEL_ERROR = 4 ;

    /**
     * Opened on the first file write and reused after that; m_debugLogFile is used only to read
     * the file size.
     */
    FileWriter m_fileWriter ;
    File m_debugLogFile ;
    SimpleDateFormat m_simpleDateformat;

    private Logger()
    {
        m_debugEnabled = true ;
        m_writeToFileEnabled = false ;

        // Millisecond-precision timestamp pattern that starts each file line.
        m_simpleDateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        m_fileWriter = null ;
        m_debugLogFile = null ;
    }

    public static Logger getInstance()
    {
        if (m_instance == null)
        {
            m_instance = new Logger() ;
        }
        return m_instance ;
    }

    private void log(int level, String tag, String msg)
    {
        switch (level)
        {
            case LOG_LEVEL_DEBUG:
                Log.d(tag, msg) ;
                break ;
            case LOG_LEVEL_INFO:
                Log.i(tag, msg) ;
                break ;
            case LOG_LEVEL_WARNING:
                Log.w(tag, msg) ;
                break ;
            case LOG_LEVEL_ERROR:
                Log.e(tag, msg) ;
                break ;
            default:
                break ;
        }
    }

    /**
     * Each line is the timestamp, ": ", the level tag, " <tag> " and the message, ending in CRLF.
     * Because the level tag ends in a space, two spaces come before the tag.
     */
    private void writeToFile(int level, String tag, String msg)
    {
        String levelStr = m_simpleDateformat.format(Calendar.getInstance().getTime()) + ": ";
        switch (level)
        {
            case LOG_LEVEL_DEBUG:
                levelStr += "[DEBUG] " ;
                break ;
            case LOG_LEVEL_INFO:
                levelStr += "[INFO] " ;
                break ;
            case LOG_LEVEL_WARNING:
                levelStr += "[WARNING] " ;
                break ;
            case LOG_LEVEL_ERROR:
                levelStr += "[ERROR] " ;
                break ;
            default:
                break ;
        }

        // Writes debug logs to file
        File dirPath ;
        // Above API 29 (Q) the folder is NGH inside the public Documents directory; otherwise it
        // is NGH at the root of external storage. mkdir creates only that last folder.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
        {
            dirPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)+"/NGH") ;
        }
        else
        {
            dirPath = new File(Environment.getExternalStorageDirectory()+"/NGH");
        }

        if (!dirPath.exists())
        {
            dirPath.mkdir();
        }
        String filePath = dirPath.toString() + "/" + DEBUG_LOG_FILENAME ;
        String str = levelStr+" <"+tag+"> "+msg+"\r\n" ;
        try
        {
            // new FileWriter(path) truncates the file, so the first file write in each process
            // starts an empty log.
            if (m_fileWriter == null) m_fileWriter = new FileWriter(filePath);
            m_fileWriter.append(str) ;
            m_fileWriter.flush();

            if (m_debugLogFile == null) m_debugLogFile = new File(filePath) ;
            if (m_debugLogFile != null)
            {
                long fileSize = m_debugLogFile.length();

                // Example: a length of 51,200,000 bytes divides to 50,000, so the file is
                // truncated once it reaches that size. The check runs after each write.
                if (fileSize / 1024 >= 50000)
                {
                    // Reset log file (truncate) by reopening it without append
                    m_fileWriter.close();
                    m_fileWriter = new FileWriter(filePath);
                }
            }
        }
        catch (Exception exc)
        {
            // Any failure is logged to logcat only. If opening the writer failed, m_fileWriter
            // stays null, so the next call tries again.
            Log.e("Logger", "Could not open file for debug logs => (" + filePath +")") ;
        }
    }

    /**
     * Takes effect from the next log call.
     */
    public void setWriteToFileEnabled(boolean enabled)
    {
        m_writeToFileEnabled = enabled ;
    }

    /**
     * Each logX method sends to logcat first and then to the file when enabled; the four differ
     * only in level.
     */
    public void logDebug(String tag, String msg)
    {
        if (m_debugEnabled) log(LOG_LEVEL_DEBUG, tag, msg) ;
        if (m_writeToFileEnabled) writeToFile(LOG_LEVEL_DEBUG, tag, msg) ;
    }

    public void logError(String tag, String msg)
    {
        if (m_debugEnabled) log(LOG_LEVEL_ERROR, tag, msg) ;
        if (m_writeToFileEnabled) writeToFile(LOG_LEVEL_ERROR, tag, msg) ;
    }

    public void logInfo(String tag, String msg)
    {
        if (m_debugEnabled) log(LOG_LEVEL_INFO, tag, msg) ;
        if (m_writeToFileEnabled) writeToFile(LOG_LEVEL_INFO, tag, msg) ;
    }

    public void logWarning(String tag, String msg)
    {
        if (m_debugEnabled) log(LOG_LEVEL_WARNING, tag, msg) ;
        if (m_writeToFileEnabled) writeToFile(LOG_LEVEL_WARNING, tag, msg) ;
    }
}
