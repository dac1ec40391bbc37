package unnamed;

import android.content.Context;

import java.util.List;

public final class ReportConfig {
   public final Context context;

   public String title;

   public List attachments;

   /**
    * Defaults: logs are included, and sent stays false until set.
    */
   public boolean includeLogs = true;

   public ReportHandler handler;

   public boolean sent = false;

   public ReportConfig(HostContext context) {
      this.context = context;
   }
}
