/*
 * Shows a given list of plans in a bottom sheet and reports the plan the user picks back to the
 * caller. The constructor keeps the list and the listener. onCreateView inflates a layout whose
 * root is used as the RecyclerView, and onViewCreated gives it a linear layout, the inner adapter
 * and a touch listener. A tap or a long press passes the row position to selectPlan, which casts
 * that entry to PlanItem, calls the listener and closes the sheet. The adapter reads the same
 * list, so the list's size sets how many rows there are.
 */
package com.jallalin.gps.common.fragments.billing;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jallalin.gps.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;

import app.data.PlanItem;
import app.listener.RecyclerItemClickListener;

public class PlanSelectionSheet extends BottomSheetDialogFragment {

    /**
     * Raw list expected to hold PlanItem entries; selectPlan and bindPlan both cast by position,
     * so any other element type fails at that cast.
     */
    private final ArrayList plans;
    private final OnPlanSelectedListener listener;
    private Context context;

    /**
     * The position comes from the touch listener and indexes plans directly; the listener is
     * called before dismiss, so it runs while the sheet is still attached.
     */
    private void selectPlan(int position) {
        listener.onPlanSelected((PlanItem) plans.get(position));
        dismiss();
    }

    public PlanSelectionSheet(ArrayList plans, OnPlanSelectedListener listener) {
        this.plans = plans;
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for the touch listener built in onViewCreated, which runs after this.
        context = getActivity();
        return inflater.inflate(R.layout.fragment_recharge_plan_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The cast depends on the inflated layout's root view being the RecyclerView itself.
        RecyclerView recyclerView = (RecyclerView) view;
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new PlanAdapter());
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, new RecyclerItemClickListener.ItemClickListener() {
            @Override public void onItemClick(View view, int position) {
                selectPlan(position);
            }

            // A long press picks the plan exactly like a tap.
            @Override public void onItemLongClick(View view, int position) {
                selectPlan(position);
            }
        }));
    }

    private class PlanViewHolder extends RecyclerView.ViewHolder {

        final TextView planName, planDetails;

        PlanViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.card_recharge_plan, parent, false));
            planName = itemView.findViewById(R.id.plan_name);
            planDetails = itemView.findViewById(R.id.plan_details);
        }
    }

    private class PlanAdapter extends RecyclerView.Adapter {

        @Override public PlanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PlanViewHolder(LayoutInflater.from(parent.getContext()), parent);
        }

        @Override public int getItemCount() {
            return plans.size();
        }

        @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindPlan((PlanViewHolder) holder, position);
        }

        public void bindPlan(PlanViewHolder holder, int position) {
            PlanItem plan = (PlanItem) plans.get(position);
            // The plan's planId is shown as the row title, not its numeric id.
            holder.planName.setText(String.valueOf(plan.planId));
            // For example, rate 199.5, validity 28 and history 30 give Rate=₹199.50, Validity=28
            // days, History=30 days.
            holder.planDetails.setText(String.format("Rate=₹%.2f, Validity=%d days, History=%d days",
                    plan.rate, plan.validity, plan.history));
        }
    }

    interface OnPlanSelectedListener {

        void onPlanSelected(PlanItem plan);
    }
}
