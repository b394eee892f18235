package app.data;

/**
 * Counts and totals of the customer's assets, kept in TrackerState.
 */
public class AssetSummary {
}
