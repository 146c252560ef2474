/*
 * Extracts a ZIP archive into an output folder on a background thread and reports its state
 * through getters that callers poll. ExtractAsync starts a thread running Extract. Extract clears
 * the finish flag and the progress, calls unzip, and turns any IOException into the error flag. It
 * sets the finish flag last, in a finally block. Callers should wait for getIsFinish and only then
 * read getIsError. The fields are volatile, so writes from the worker thread are visible to the
 * thread that polls.
 */
package com.mellelia.unizip;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * ZIP ファイルを解凍するためのクラス。
 */
public class ZipExtractor
{
    /**
     * 入力ファイル。
     */
    private String _inputFilePath = "";

    /**
     * 出力先フォルダパス。
     */
    private String _outputDirectoryPath = "";

    /**
     * 解凍が終了しているか。
     */
    private volatile boolean _isFinish = false;

    /**
     * 解凍でエラーが発生したか。
     */
    private volatile boolean _isError = false;

    /**
     * 進行度。
     */
    private volatile int _progress = 0;

    /**
     * コンストラクタ。
     *
     * @param inputFilePath 入力ファイルパス。
     * @param outputDirectoryPath 出力先フォルダパス。
     */
    public ZipExtractor(String inputFilePath, String outputDirectoryPath)
    {
        Log.d("zip", "input:" + inputFilePath);
        Log.d("zip", "output:" + outputDirectoryPath);

        _inputFilePath = inputFilePath;
        _outputDirectoryPath = outputDirectoryPath;

        _isFinish = false;
        _isError = false;
        _progress = 0;
    }

    /**
     * 非同期で解凍を開始する。
     */

    public void ExtractAsync()
    {
        // Each call returns at once and runs on its own new thread, so the outcome is seen only
        // through the getters.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Extract();
            }
        });
        t.start();
    }

    /**
     * 解凍処理。
     */
    private void Extract()
    {
        Log.d("zip", "Extract start");

        // The finish flag goes back to false so that a poller sees the run as in progress. The
        // error flag is set only by the constructor and is not cleared here.
        _isFinish    = false;
        _progress = 0;

        try
        {
            File fileZip = new File(_inputFilePath);
            unzip(fileZip);
        }
        catch (ZipException e)
        {
            // ZipException extends IOException, so this catch must stay ahead of the IOException
            // one; a corrupt or truncated archive is a failed extraction too.
            e.printStackTrace();
            _isError = true;
        }
        catch (IOException e)
        {
            Log.e("zip", "IOException");
            e.printStackTrace();
            _isError = true;
        }
        finally
        {
            // This is in finally, so the flag becomes true after success and after a caught IO
            // failure alike. An unchecked exception still sets it but leaves the error flag false.
            _isFinish = true;
        }
    }

    /**
     * 進行度を取得します。
     *
     * @return 進行度
     */
    public int getProgress()
    {
        return _progress;
    }

    /**
     * 終了判定を取得します。
     *
     * @return 終了していれば true 、終了していなければ false
     */
    public boolean getIsFinish()
    {
        return _isFinish;
    }

    /**
     * エラー判定を取得します。
     *
     * @return エラーが発生していれば true
     */
    public boolean getIsError()
    {
        return _isError;
    }

    /**
     * zip形式のファイルを展開する
     */
    private void unzip(File file) throws ZipException, IOException
    {
        BufferedInputStream inputStream = null;
        BufferedOutputStream outputStream = null;

        File baseDir = new File(_outputDirectoryPath);
        // This creates only the last path element and ignores the result. Nested entries still get
        // their folders from the mkdirs calls below.
        baseDir.mkdir();
        // The archive is opened before the try, so a missing or unreadable file, or one that is
        // not a ZIP, throws with nothing yet to close.
        ZipFile zipFile = new ZipFile(file);
        try
        {
            Enumeration<? extends ZipEntry> enumEntry = zipFile.entries();

            while(enumEntry.hasMoreElements())
            {
                ZipEntry zipEntry = enumEntry.nextElement();

                // For example, with baseDir /data/out and entry "../x.txt", the canonical path
                // /data/x.txt lacks the prefix "/data/out/" and the entry is skipped. Appending
                // the separator also rejects sibling paths such as /data/outer/a.
                File outFile = new File(baseDir, zipEntry.getName());
                // 出力先フォルダの外を指すエントリは展開しない
                if(!outFile.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator))
                {
                    continue;
                }
                if(zipEntry.isDirectory())
                {
                    outFile.mkdirs();
                    continue;
                }
                else
                {
                    try
                    {
                        inputStream = new BufferedInputStream(zipFile.getInputStream(zipEntry));
                        // A file entry can come before any entry for its folder, so its parent
                        // folders are made here.
                        if(!outFile.getParentFile().exists())
                        {
                            outFile.getParentFile().mkdirs();
                        }
                        outputStream = new BufferedOutputStream(new FileOutputStream(outFile));

                        // Read to the end of the entry, writing only the bytes each read gave.
                        byte data[] = new byte[8192];
                        int count;
                        // read returns -1 at the end of the entry, and count can be smaller than
                        // the buffer.
                        while ((count = inputStream.read(data)) != -1)
                        {
                            outputStream.write(data, 0, count);
                        }
                        inputStream.close();
                        outputStream.close();

                        // Setting the streams to null stops the finally block from closing them a
                        // second time. After a failure, the finally block closes whichever stream
                        // is still set and ignores errors from close.
                        inputStream = null;
                        outputStream = null;
                    }
                    catch(FileNotFoundException e)
                    {
                        // The exception is rethrown unchanged, so the whole loop ends: later
                        // entries are not extracted and files already written stay on disk.
                        throw e;
                    }
                    catch(IOException e)
                    {
                        throw e;
                    }
                    finally
                    {
                        if(inputStream != null)
                        {
                            try
                            {
                                inputStream.close();
                            }
                            catch(IOException e){}
                        }
                        if(outputStream != null)
                        {
                            try
                            {
                                outputStream.close();
                            }
                            catch(IOException e){}
                        }
                    }
                }
            }
        }
        finally
        {
            // Closed on every exit, so the archive is not held open.
            zipFile.close();
        }
    }
}
