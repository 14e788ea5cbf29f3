/*
 * Shows account names in a reorderable RecyclerView list and saves the new order to preferences
 * once a drag ends. A touch on a row's handle starts a drag through the supplied
 * OnStartDragListener. onItemSelected then records the default account's name, onItemMove swaps
 * entries while the row moves, and onItemClear saves the comma-joined list and re-stores the
 * default's new index. onItemSelected must run before onItemClear, because the holder's
 * defaultAccount is set only there. Tapping a row opens ExpenseNewAccount to edit that account,
 * with isNew set to false.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.touch.ItemTouchHelperAdapter;
import app.touch.ItemTouchViewHolder;
import app.touch.OnStartDragListener;

import com.garvador.ExpenseNewAccount;
import com.garvador.ExpenseUtils;
import com.garvador.pro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AccountListAdapter extends RecyclerView.Adapter<AccountListAdapter.AccountViewHolder> implements ItemTouchHelperAdapter {
    /**
     * Both are static so that the static AccountViewHolder can reach them through getSettings and
     * getAccountNames. Creating another adapter replaces them for every holder.
     */
    private static ExpenseDatabase settings;
    private static List<String> accountNames;
    private final OnStartDragListener dragListener;

    /**
     * The context is not kept. The list reference is stored, so moves and removals made here
     * change the caller's list.
     */
    public AccountListAdapter(Context context, OnStartDragListener dragListener, List<String> accountNames, ExpenseDatabase settings) {
        this.dragListener = dragListener;
        this.accountNames = accountNames;
        this.settings = settings;
    }

    static List getAccountNames(){
        return accountNames;
    }

    static OnStartDragListener getDragListener(AccountListAdapter adp){
        return adp.dragListener;
    }

    static ExpenseDatabase getSettings(){
        return settings;
    }

    /**
     * Removes the row without saving anything; the stored order is written only in onItemClear.
     */
    @Override
    public void onItemDismiss(int position) {
        accountNames.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Swaps only the two given entries, so moving 0 to 2 in [A, B, C] gives [C, B, A].
        // Returning true reports the move as accepted.
        Collections.swap(accountNames, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View layout = inflater.inflate(R.layout.item_sort, parent, false);
        return new AccountViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(final AccountViewHolder holder, int position) {
        holder.titleView.setText(accountNames.get(position));
        // Captured as final so the click opens the account this row showed when it was bound.
        final String name = accountNames.get(position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent alarmintent = new Intent(holder.itemView.getContext(), ExpenseNewAccount.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("isNew", false);
                bundle.putString("account", name);
                alarmintent.putExtras(bundle);
                ((Activity)holder.itemView.getContext()).startActivityForResult(alarmintent, 0);
            }
        });

        holder.handleView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The drag begins on the handle's first touch rather than a long press. Returning
                // false leaves the event for other listeners.
                if (MotionEventCompat.getActionMasked(event) ==
                        MotionEvent.ACTION_DOWN) {
                    getDragListener(AccountListAdapter.this).onStartDrag(holder);
                }
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return accountNames.size();
    }

    public static class AccountViewHolder extends RecyclerView.ViewHolder implements
            ItemTouchViewHolder {
        public final TextView titleView;
        public final ImageView handleView;
        /**
         * Written in onItemSelected and read in onItemClear; it is null until a drag has started
         * on this holder.
         */
        private String defaultAccount;

        public AccountViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.text);
            handleView = itemView.findViewById(R.id.handle);
        }

        @Override
        public void onItemSelected() {
            // Light grey marks the row being dragged; onItemClear makes it transparent again.
            itemView.setBackgroundColor(Color.LTGRAY);

            // Remember the default account by name before the list is reordered
            int idx = ExpenseUtils.getIntSetting(itemView.getContext(), getSettings(), "Default_Account_Index", 0);
            // A stored index past the end falls back to 0.
            if(idx >= getAccountNames().size()) idx = 0;
            // An index of 2 over [Cash, Bank, Card] keeps "Card". An empty list makes get(0)
            // throw.
            defaultAccount = (String)getAccountNames().get(idx);
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(Color.TRANSPARENT);

            // Persist the new order and keep the default account pointing at a valid index
            String myaccounts = StringUtils.join((ArrayList<String>)getAccountNames(), ",");
            ExpenseUtils.setPreference(itemView.getContext(), getSettings(), "expense_preference", "MY_ACCOUNT_NAMES", myaccounts);
            String currentAccount = defaultAccount;
            // If "Card" moved from index 2 to 0, the index "0" is stored. A name that is no longer
            // in the list leaves the stored index unchanged.
            if(currentAccount != null && !"".equals(currentAccount)){
                int i = getAccountNames().indexOf(currentAccount);
                if(i != -1) {
                    ExpenseUtils.setPreference(itemView.getContext(), getSettings(), "expense_preference", "Default_Account_Index", "" + i);
                }
            }
        }
    }
}
