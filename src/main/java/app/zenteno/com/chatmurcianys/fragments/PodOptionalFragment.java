/*
 * Holds the optional contact fields of podcast registration, a phone number and a website, and
 * returns their trimmed values to the caller. Blank input is reported as null so absent data
 * stands apart from entered text.
 */
package app.zenteno.com.chatmurcianys.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.zenteno.com.chatmurcianys.R;

public class PodOptionalFragment extends Fragment {

    private EditText etPhone, etWeb;
    private View view;


    public PodOptionalFragment(){

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and returned again if the fragment's view is recreated, so
        // typed values persist; initViews reads from this cached view rather than the parameter.
        if(view == null){
            view = inflater.inflate(R.layout.fragment_pod_optional, container, false);
        }

        return view;
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState){
        super.onViewCreated(v, savedInstanceState);
        initViews();
    }

    private void initViews(){
        etPhone = (EditText) view.findViewById(R.id.podOp_etPhone);
        etWeb = (EditText) view.findViewById(R.id.podOp_etWeb);
    }

    /**
     * Returns trimmed text, or null when the field is empty or whitespace-only; getPhone applies
     * the same rule.
     */
    public String getWeb(){
        String web = etWeb.getText().toString().trim();
        if(web.isEmpty()) web = null;
        return web;
    }

    public String getPhone(){
        String phone = etPhone.getText().toString().trim();
        if(phone.isEmpty()) phone = null;
        return phone;
    }
}
