// TEMPORARY shell
package app.assets2;

/** TEMPORARY shell until the real class compiles. */
public class AssetTabsFragment extends androidx.fragment.app.Fragment {
}
