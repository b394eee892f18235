/*
 * Holds one bill row. The constructor puts its invoice-style arguments into the generic name,
 * description, price and discount fields the adapter reads.
 */
package app.data;

/**
 * One bill (invoice) of the customer, as PriceAdapter shows it: the number as its name, the date
 * as its description, the amount as its price and what is still unpaid as its discount.
 */
public class Bill {
    public int id;
    public String name;
    public String description;
    public double price;
    public double discount;
    /** Cart mode only (CartSummaryAdapter). */
    public boolean selected, cash;

    /**
     * The constructor leaves selected and cash unset, so both start false.
     */
    public Bill(int id, String number, String date, double amount, double remaining, boolean overCredit) {
        this.id = id;
        this.name = number;
        this.description = date;
        this.price = amount;
        this.discount = remaining;
    }
}
