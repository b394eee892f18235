/*
 * Binds a list of Account records into RecyclerView rows and asks a LoadMoreListener for more data
 * when the last row is bound while more remain. onCreateViewHolder inflates a row and its holder
 * caches the text views. onBindViewHolder passes each position to bindItem, which fills the text,
 * hides empty optional fields and colors the status label. The items list and allLoaded flag are
 * shared state that setItems replaces together before redrawing every row.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.R;
import app.core.Account;
import app.listener.LoadMoreListener;

import java.util.ArrayList;

public class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.AccountViewHolder> {

    /**
     * Looks up the row's text views once, when the row is created, so each later bind reuses them
     * instead of searching the view tree again.
     */
    class AccountViewHolder extends RecyclerView.ViewHolder {
        View itemView ;
        TextView titleView, statusView, subtitleView, emailView, phoneView, categoryView ;
        public AccountViewHolder(View view) {
            super(view);
            itemView = view ;
            titleView = (TextView)itemView.findViewById(R.id.accountTitle);
            statusView = (TextView)itemView.findViewById(R.id.accountStatus);
            subtitleView = (TextView) itemView.findViewById(R.id.textSubtitle);
            emailView = (TextView) itemView.findViewById(R.id.textEmail);
            phoneView = (TextView) itemView.findViewById(R.id.textPhone);
            categoryView = (TextView) itemView.findViewById(R.id.textCategory);
        }
    }
    private final Context context ;
    /**
     * A raw list whose elements are cast to Account in bindItem and getItem, so any other element
     * type fails with ClassCastException only when that row is bound or fetched. The caller's list
     * is kept by reference, so changes the caller makes to it appear only after a notify call.
     */
    private ArrayList items ;
    /**
     * Once true, binding the last row no longer asks the listener for more.
     */
    private boolean allLoaded ;
    private final LoadMoreListener loadMoreListener ;

    public AccountAdapter(Context context, ArrayList items, boolean loaded, LoadMoreListener loadMoreListener) {
        this.context = context ;
        this.items = items;
        this.allLoaded = loaded ;
        this.loadMoreListener = loadMoreListener ;
    }

    /**
     * Every optional field sets its visibility in both branches because holders are reused: a row
     * that hid the email for one account must show it again when rebound to an account that has
     * one.
     */
    public void bindItem(AccountViewHolder holder, int position) {
        String statusText ;
        int statusTextColorId, statusBackgroundColorId ;
        Account a = (Account)items.get(position);
        holder.titleView.setText(a.username);
        holder.subtitleView.setText(a.firstName + " " + a.lastName);
        // Null and empty strings are treated alike, and GONE rather than INVISIBLE lets the row
        // close the gap left by the missing email.
        if(a.email != null && !a.email.isEmpty()) {
            holder.emailView.setText(a.email);
            holder.emailView.setVisibility(View.VISIBLE);
        }
        else {
            holder.emailView.setVisibility(View.GONE);
        }
        if(a.phone != null && !a.phone.isEmpty()) {
            holder.phoneView.setText(a.phone);
            holder.phoneView.setVisibility(View.VISIBLE);
        }
        else holder.phoneView.setVisibility(View.GONE);
        if(a.role == null) {
            holder.categoryView.setVisibility(View.GONE);
        }
        else {
            holder.categoryView.setText(a.role.label);
            holder.categoryView.setVisibility(View.VISIBLE);
        }
        // Only state 1 counts as active; any other value, such as 0 or 2, shows "Deactivated".
        if(a.state == 1) {
            statusText = "Active" ;
            statusTextColorId = R.color.color_active ;
            statusBackgroundColorId = R.color.teal_500 ;
        }
        else {
            statusText = "Deactivated" ;
            statusTextColorId = R.color.color_contact ;
            statusBackgroundColorId = R.color.color_clicked ;
        }
        holder.statusView.setText(statusText);
        // The ids chosen above are color resource ids, not colors, so getColor resolves them to
        // ARGB values before they reach setTextColor and setBackgroundColor.
        holder.statusView.setTextColor(context.getResources().getColor(statusTextColorId));
        holder.statusView.setBackgroundColor(context.getResources().getColor(statusBackgroundColorId));
        // Ask for the next page once the last row is shown
        if(!allLoaded && position == items.size() - 1) {
            // The check runs on every bind, so scrolling back to the last row calls the listener
            // again until setItems passes allLoaded as true or the list grows. With 20 items,
            // binding position 19 calls onLoadMore(19).
            loadMoreListener.onLoadMore(position);
        }
    }

    @Override
    public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.account_item, parent, false);
        return new AccountViewHolder(view);
    }

    /**
     * notifyDataSetChanged rebinds every visible row with no per-item animation. Because the list
     * is held by reference, a page appended to the same list still needs this call, or another
     * notify, before it shows.
     */
    public void setItems(ArrayList items, boolean allLoaded) {
        this.items = items ;
        this.allLoaded = allLoaded ;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(AccountViewHolder holder, int position) {
        bindItem(holder, position);
    }

    /**
     * Casts the element at position, so an index outside 0 to size minus 1 throws
     * IndexOutOfBoundsException.
     */
    public Account getItem(int position) {
        return (Account)items.get(position) ;
    }
}
