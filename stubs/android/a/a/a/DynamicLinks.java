// Stand-in for the dynamic-link service that resolved shared-project links: it resolves nothing
// remotely; the link is the data of the intent that opened the screen.
package a.a.a;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class DynamicLinks {
    private static final DynamicLinks INSTANCE = new DynamicLinks();

    public interface SuccessListener {
        /** link is null when the intent carries none. */
        void onSuccess(Uri link);
    }

    public interface FailureListener {
        void onFailure(Exception exception);
    }

    public static DynamicLinks getInstance() {
        return INSTANCE;
    }

    public LinkTask getDynamicLink(Intent intent) {
        return new LinkTask(intent.getData());
    }

    /** An already finished lookup: a success listener is called at once; it never fails. */
    public static class LinkTask {
        private final Uri link;

        LinkTask(Uri link) {
            this.link = link;
        }

        public LinkTask addOnSuccessListener(Activity activity, SuccessListener listener) {
            listener.onSuccess(link);
            return this;
        }

        public LinkTask addOnFailureListener(Activity activity, FailureListener listener) {
            return this;
        }
    }
}
