// TEMPORARY shell
package app.assets;

/** TEMPORARY shell until the real class compiles. */
public class DashboardFragment extends androidx.fragment.app.Fragment {
}
