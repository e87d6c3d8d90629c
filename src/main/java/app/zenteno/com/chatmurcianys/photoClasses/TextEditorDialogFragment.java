/*
 * Full-screen dialog for typing or editing a text label and choosing its colour, which hands the
 * result to a TextEditorListener. showWithText packs the starting text and colour into the
 * fragment's arguments and shows it; onViewCreated reads them back into the EditText and
 * selectedColor, opens the keyboard, and wires the colour strip and the done button. A colour tap
 * only recolours the text in place, while done closes the dialog and reports the text with the
 * last chosen colour.
 */
package app.zenteno.com.chatmurcianys.photoClasses;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;

import java.util.Objects;

public class TextEditorDialogFragment extends DialogFragment {
    private EditText editText;
    private TextView doneButton;
    private InputMethodManager inputMethodManager;
    private int selectedColor;

    private TextEditorListener listener;

    public TextEditorDialogFragment() {
    }

    /**
     * Starts with empty text in white, delegating to showWithText.
     */
    public static TextEditorDialogFragment show(@NonNull androidx.appcompat.app.AppCompatActivity appCompatActivity) {
        return showWithText(appCompatActivity, "", ContextCompat.getColor(appCompatActivity, R.color.white));
    }

    /**
     * Values travel through the arguments Bundle rather than fields, so they outlive the fragment
     * being recreated; the two keys must match the ones read in onViewCreated. The fragment is
     * returned after show(), and since the listener is read only when done is tapped, a caller can
     * still call setListener on it.
     */
    public static TextEditorDialogFragment showWithText(@NonNull androidx.appcompat.app.AppCompatActivity appCompatActivity, String inputText, int colorCode) {
        Bundle bundle = new Bundle();
        bundle.putString("extra_input_text", inputText);
        bundle.putInt("extra_color_code", colorCode);

        TextEditorDialogFragment textEdFragment = new TextEditorDialogFragment();
        textEdFragment.setArguments(bundle);
        textEdFragment.show(appCompatActivity.getSupportFragmentManager(), "TxtEditorDialogFragment");

        return textEdFragment;
    }

    public void setListener(TextEditorListener listener) {
        this.listener = listener;
    }

    public interface TextEditorListener {
        void onTextSubmitted(String inputText, int colorCode);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_text_dialog, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sized in onStart because getDialog() and its window exist by then; MATCH_PARENT in both
        // directions with a transparent window background lets the layout cover the screen.
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            Objects.requireNonNull(dialog.getWindow()).setLayout(width, height);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));

        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        editText = view.findViewById(R.id.addText_etText);
        inputMethodManager = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        doneButton = view.findViewById(R.id.addText_tvDone);
        RecyclerView colorsRecyclerView = view.findViewById(R.id.addText_rvColors);
        colorsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        colorsRecyclerView.setHasFixedSize(true);
        ColorPickerAdapter colorPickerAdapter = new ColorPickerAdapter(getActivity());

        colorPickerAdapter.setOnColorPickListener(new ColorPickerAdapter.OnColorPickListener() {
            @Override
            public void onColorPick(int colorCode) {
                // Replaces the starting colour from the arguments, so the colour reported on done
                // is whichever was tapped last.
                selectedColor = colorCode;
                editText.setTextColor(colorCode);
            }
        });

        colorsRecyclerView.setAdapter(colorPickerAdapter);

        if (getArguments() != null) {
            editText.setText(getArguments().getString("extra_input_text"));
            // getInt falls back to 0 if the arguments lack this key, which would make
            // selectedColor 0.
            int colorCode = getArguments().getInt("extra_color_code");
            selectedColor = colorCode;
            editText.setTextColor(selectedColor);
        }

        // Opens the keyboard right away with SHOW_FORCED; the done handler hides it again.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before dismiss(). Empty text is never reported, so the listener
                // only receives non-empty strings.
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                dismiss();

                String inputText = editText.getText().toString();

                if (!inputText.isEmpty()) {
                    if (listener != null) listener.onTextSubmitted(inputText, selectedColor);
                }
            }
        });
    }
}
