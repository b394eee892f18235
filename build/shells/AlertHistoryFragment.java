// TEMPORARY shell
package app.history;

/** TEMPORARY shell until the real class compiles (issue 7): the members its subclasses override. */
public abstract class AlertHistoryFragment extends androidx.fragment.app.Fragment {
    protected abstract java.util.HashMap getAlertNames();

    protected abstract java.util.ArrayList<Integer> getAssetIds();

    protected abstract long getInitialTime();

    protected abstract Class getDetailActivityClass();
}
