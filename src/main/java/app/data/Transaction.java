/*
 * Holds one payment row. The constructor stores the payment mode under name and the details under
 * reference, and keeps the date and status as the strings given.
 */
package app.data;

/**
 * One payment of the customer, as StatusAdapter shows it: the mode of payment as its name and
 * the details as its reference.
 */
public class Transaction {
    public String date;
    public String status;
    public String name;
    public String reference;
    public double amount;

    public Transaction(String date, String status, String mode, String details, double amount) {
        this.date = date;
        this.status = status;
        this.name = mode;
        this.reference = details;
        this.amount = amount;
    }
}
