package com.mellelia.unizip;

/**
 * ZIP 内のエントリ情報。
 */
public class ZipExtractorEntry
{
    /**
     * ZIP 内のファイルパス。
     */
    public String filePath;

    /**
     * ZIP 内のファイル名。
     */
    public String fileName;
}
