package unnamed;

/**
 * What the core's download_update is told about the attempt before it: who asked, the tunnel way,
 * seconds spent, the system loader's bytes and its last word, and the caller's deadline
 * (elapsedRealtime ms, null without one).
 */
public final class DownloadReport {
    public final String who;
    public final Long deadline;
    public final String way;
    public final long spent;
    public final long loaderDone;
    public final String loaderSaid;

    public DownloadReport(String who, Long deadline, String way, long spent, long loaderDone, String loaderSaid) {
        this.who = who;
        this.deadline = deadline;
        this.way = way;
        this.spent = spent;
        this.loaderDone = loaderDone;
        this.loaderSaid = loaderSaid;
    }
}
