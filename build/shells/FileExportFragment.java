// TEMPORARY shell
package app.history;

/** TEMPORARY shell until the real class compiles (issue 7). */
public abstract class FileExportFragment extends WebViewFragment {
    @Override
    protected String getUrlPath() {
        return getFileName();
    }

    protected abstract String getFileName();
}
