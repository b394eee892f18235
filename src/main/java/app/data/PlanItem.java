/*
 * Holds one plan's pricing and durations. The numeric id is kept apart from planId, which is a
 * String.
 */
package app.data;

/**
 * A recharge plan: rate per device, validity and history kept, in days.
 */
public class PlanItem {
    public int id;
    public String planId;
    public double rate;
    public int validity;
    public int history;

    public PlanItem(int id, String planId, double rate, int validity, int history) {
        this.id = id;
        this.planId = planId;
        this.rate = rate;
        this.validity = validity;
        this.history = history;
    }
}
