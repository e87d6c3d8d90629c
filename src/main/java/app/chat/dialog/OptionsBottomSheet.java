/*
 * Shows a list of options as a three-column grid in a bottom sheet and reports the tapped option
 * through OptionsListener. The options and the listener come only from the constructor and are not
 * put in arguments, so an instance the system rebuilds through the no-argument constructor has
 * both set to null. onViewCreated first handles a null list, then binds the views and builds the
 * MenuAdapter. A tap passes the option's value to onOptionSelected and dismisses the sheet.
 */
package app.chat.dialog;

import adapters.MenuAdapter;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;

import java.util.List;

public class OptionsBottomSheet extends com.google.android.material.bottomsheet.BottomSheetDialogFragment {

    /**
     * Callbacks to the caller. onOptionSelected gets the value MenuAdapter reports for the tapped
     * option, onDismissed follows each dismissal, and onEmpty signals that there was no list.
     */
    public interface OptionsListener {

        void onOptionSelected(int optionRes);

        void onDismissed();

        void onEmpty();

    }
    private View rootView;
    private RecyclerView optionsView;
    private Button closeButton;
    private MenuAdapter adapter;
    private Context context;
    private OptionsListener listener;
    private List options;

    public OptionsBottomSheet(){
    }
    public OptionsBottomSheet(List options, OptionsListener listener) {
        this.options = options;
        this.listener = listener;
    }

    /**
     * Dismisses and calls onEmpty only when options is null; listener may be null after recreation.
     */
    private void handleEmptyOptions() {
        if (options == null) {
            dismiss();
            if (listener != null) listener.onEmpty();
        }
    }

    private void setupAdapter() {
        GridLayoutManager manager = new GridLayoutManager(getContext(), 3);
        optionsView.setLayoutManager(manager);

        // A tap reports the option before dismissing, so onOptionSelected runs ahead of the
        // onDismissed that the dismissal triggers.
        adapter = new MenuAdapter(options, context, optionRes -> {
            listener.onOptionSelected(optionRes);
            dismiss();
        });
        optionsView.setAdapter(adapter);
        closeButton.setOnClickListener( v -> onCloseClick(v));
    }

    private void onCloseClick(View v) {
        dismiss();
    }

    private void bindViews() {
        closeButton = rootView.findViewById(R.id.btmMnu_btnClose);
        optionsView = rootView.findViewById(R.id.btmMnu_rvOptions);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // The inflated view is kept and reused if the same instance builds its view again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_btm_mnu_list_dialog, container, false);
        }
        if (container != null) this.context = container.getContext();
        return rootView;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs for every dismissal, whether by selection, by the close button or by the null-list
        // case.
        if (listener != null) listener.onDismissed();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Setup still runs after this step dismisses the sheet, so MenuAdapter receives the null
        // list in that case.
        handleEmptyOptions();
        bindViews();
        setupAdapter();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override public void onStart(){
        super.onStart();
    }

    @Override public void onStop(){
        super.onStop();
    }
    @Override
    public int getTheme(){
        return R.style.CustomBottomSheetDialogTheme;
    }


    public static OptionsBottomSheet newInstance(List options, OptionsListener listener) {
        return new OptionsBottomSheet(options, listener);
    }
}
