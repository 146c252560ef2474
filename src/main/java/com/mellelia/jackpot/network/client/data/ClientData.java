package com.mellelia.jackpot.network.client.data;

import com.mellelia.jackpot.network.NetworkListener;

import java.io.File;

import okhttp3.Call;

/**
 * State of one task: its id and listener, its OkHttp call, the bytes counted so far and, for a
 * file download, the target file. Written on OkHttp's threads and read on the caller's.
 */
public class ClientData {
    private final String taskId;
    private final NetworkListener networkListener;
    private volatile Call requestCall;
    private volatile long currentBytes;
    private volatile File downloadFile;

    public ClientData(String taskId, NetworkListener networkListener) {
        this.taskId = taskId;
        this.networkListener = networkListener;
    }

    public String getTaskId() {
        return taskId;
    }

    public NetworkListener getNetworkListener() {
        return networkListener;
    }

    public Call getRequestCall() {
        return requestCall;
    }

    public void setRequestCall(Call requestCall) {
        this.requestCall = requestCall;
    }

    public long getCurrentBytes() {
        return currentBytes;
    }

    public void setCurrentBytes(long currentBytes) {
        this.currentBytes = currentBytes;
    }

    public File getDownloadFile() {
        return downloadFile;
    }

    public void setDownloadFile(File downloadFile) {
        this.downloadFile = downloadFile;
    }
}
