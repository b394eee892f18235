/*
 * A plain holder for one user record: the constructor copies every field except assets, and all
 * fields are public and writable, so callers read and update them directly with no checks.
 */
package app.core;

import java.util.ArrayList;

/**
 * A user of the customer's account as the users list shows it. state 1 is active; assets stays
 * null until the user's assets are fetched.
 */
public class Account {
    public int id;
    public int state;
    public String username, firstName, lastName, email, phone;
    public ItemGroup role;
    public ArrayList<Integer> assets;

    public Account(int id, int state, String username, String firstName, String lastName, String email, String phone, ItemGroup role) {
        this.id = id;
        this.state = state;
        this.username = username;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.phone = phone;
        this.role = role;
    }
}
