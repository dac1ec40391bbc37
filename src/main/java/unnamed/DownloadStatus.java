package unnamed;

/**
 * One DownloadManager row: bytes so far, STATUS_* and the reason column (0 when absent).
 */
public final class DownloadStatus {
    public final long bytesSoFar;
    public final int status;
    public final int reason;

    public DownloadStatus(long bytesSoFar, int status, int reason) {
        this.bytesSoFar = bytesSoFar;
        this.status = status;
        this.reason = reason;
    }
}
