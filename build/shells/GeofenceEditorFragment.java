// TEMPORARY shell
package app.assets;

/** TEMPORARY shell until the real class compiles. */
public class GeofenceEditorFragment extends androidx.fragment.app.Fragment {
}
