// TEMPORARY shell
package app.history;

/** TEMPORARY shell until the real class compiles (issue 7): the members its subclasses use. */
public abstract class WebViewFragment extends androidx.fragment.app.Fragment {
    protected android.content.Context context;

    protected abstract String getUrlPath();

    protected void openFilesExplorer(String path) {
    }
}
