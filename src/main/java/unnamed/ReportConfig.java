/*
 * Mutable settings for one report on a context: logs are included by default, the report starts
 * unsent, and the title, attachments and handler start unset.
 */
package unnamed;

import android.content.Context;

import java.util.List;

public final class ReportConfig {
   public final Context context;

   public String title;

   public List attachments;

   public boolean includeLogs = true;

   public Entrypoint handler;

   public boolean sent = false;

   public ReportConfig(Context context) {
      this.context = context;
   }
}
