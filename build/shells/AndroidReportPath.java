// TEMPORARY shell
package app.assets;

/** TEMPORARY shell until the real class compiles. */
public class AndroidReportPath extends androidx.fragment.app.Fragment {
}
