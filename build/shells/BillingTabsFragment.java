// TEMPORARY shell
package app.billing;

/** TEMPORARY shell until the real class compiles. */
public class BillingTabsFragment extends androidx.fragment.app.Fragment {
}
