// Stand-in for the old support library's android.support.v4.app.FragmentActivity, which Glide 3.7.0
// names in its Glide.with(...) overloads and instanceof checks. No screen is one (they are androidx).
package android.support.v4.app;

public class FragmentActivity extends android.app.Activity {
}
