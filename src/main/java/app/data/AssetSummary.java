/*
 * Tallies one group of assets as addStatus is called once per asset. There is no reset, so a
 * recount needs a fresh instance.
 */
package app.data;

/**
 * Counts and totals of the customer's assets, kept in TrackerState. count1 to count5 hold the
 * assets in status 1 (stopped), 2 (idle), 3 (working), 4 (moving) and 5 (offline); total counts
 * every status added, those outside 1..5 too.
 */
public class AssetSummary {
    public int assetType;
    public int total;
    public int count1, count2, count3, count4, count5;

    /**
     * Example: statuses 3, 3 and 7 give total 3 and count3 2, and every other counter stays 0.
     */
    public void addStatus(int status) {
        total++;
        switch (status) {
            case 1: count1++; break;
            case 2: count2++; break;
            case 3: count3++; break;
            case 4: count4++; break;
            case 5: count5++; break;
        }
    }
}
