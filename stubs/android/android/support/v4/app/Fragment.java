// Stand-in for the old support library's android.support.v4.app.Fragment, which Glide 3.7.0 names in
// its Glide.with(...) overloads: the compiler needs the type to pick an overload. Nothing uses it.
package android.support.v4.app;

public class Fragment {
}
