// TEMPORARY shell
package app.assets;

/** TEMPORARY shell until the real class compiles. */
public class AssetListFragment extends androidx.fragment.app.Fragment {
    public AssetListFragment() {
    }

    public AssetListFragment(int assetId, boolean track) {
    }
}
