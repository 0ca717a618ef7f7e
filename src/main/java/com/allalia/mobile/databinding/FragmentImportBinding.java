/*
 * Binds the import screen layout to eleven public final fields. Those fields are a code input
 * field, six buttons, a profile card and three text values, all inside a ScrollView root. Both
 * inflate overloads inflate fragment_import and delegate to bind, which resolves every child by id
 * in alphabetical order of the ids. It then returns a fully populated binding or throws a
 * NullPointerException naming the first id not found. No view here is optional, so removing or
 * renaming any of these ids in the layout makes bind fail at runtime.
 */
package com.allalia.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.allalia.mobile.R;

public final class FragmentImportBinding implements ViewBinding {

    private final ScrollView rootView;
    public final EditText connectionCodeInput;
    public final MaterialButton importButton;
    public final MaterialButton getKeyButton;
    public final MaterialButton openAccountButton;
    public final MaterialButton pasteNewKeyButton;
    public final MaterialButton scanQrButton;
    public final MaterialButton supportButton;
    public final MaterialCardView profileCard;
    public final TextView importStatusValue;
    public final TextView profileIdValue;
    public final TextView profileNameValue;

    /**
     * Parameters follow the alphabetical lookup order in bind, not the field declaration order;
     * several share the MaterialButton type, so a swapped argument would still compile and
     * silently wire the wrong button.
     */
    private FragmentImportBinding(ScrollView rootView,
                                  EditText connectionCodeInput, MaterialButton getKeyButton,
                                  MaterialButton importButton, TextView importStatusValue,
                                  MaterialButton openAccountButton, MaterialButton pasteNewKeyButton,
                                  MaterialCardView profileCard, TextView profileIdValue,
                                  TextView profileNameValue, MaterialButton scanQrButton,
                                  MaterialButton supportButton) {
        this.rootView = rootView;
        this.connectionCodeInput = connectionCodeInput;
        this.getKeyButton = getKeyButton;
        this.importButton = importButton;
        this.importStatusValue = importStatusValue;
        this.openAccountButton = openAccountButton;
        this.pasteNewKeyButton = pasteNewKeyButton;
        this.profileCard = profileCard;
        this.profileIdValue = profileIdValue;
        this.profileNameValue = profileNameValue;
        this.scanQrButton = scanQrButton;
        this.supportButton = supportButton;
    }

    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    public static FragmentImportBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflating with attachToParent false lets parent supply layout params without adding the
     * view; when it is true the root is added explicitly, so parent must then be non-null.
     */
    public static FragmentImportBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_import, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentImportBinding bind(View rootView) {
        // Id of the first required view that is missing, reported in the exception
        int id;
        // Each break leaves id at the lookup that failed and skips all later ones; for example, if
        // profileCard is absent, id holds R.id.profileCard, the three views after it are never
        // looked up, and the exception names profileCard.
        missingId: {
            id = R.id.connectionCodeInput;
            EditText connectionCodeInput = ViewBindings.findChildViewById(rootView, id);
            if (connectionCodeInput == null) {
                break missingId;
            }
            id = R.id.getKeyButton;
            MaterialButton getKeyButton = ViewBindings.findChildViewById(rootView, id);
            if (getKeyButton == null) {
                break missingId;
            }
            id = R.id.importButton;
            MaterialButton importButton = ViewBindings.findChildViewById(rootView, id);
            if (importButton == null) {
                break missingId;
            }
            id = R.id.importStatusValue;
            TextView importStatusValue = ViewBindings.findChildViewById(rootView, id);
            if (importStatusValue == null) {
                break missingId;
            }
            id = R.id.openAccountButton;
            MaterialButton openAccountButton = ViewBindings.findChildViewById(rootView, id);
            if (openAccountButton == null) {
                break missingId;
            }
            id = R.id.pasteNewKeyButton;
            MaterialButton pasteNewKeyButton = ViewBindings.findChildViewById(rootView, id);
            if (pasteNewKeyButton == null) {
                break missingId;
            }
            id = R.id.profileCard;
            MaterialCardView profileCard = ViewBindings.findChildViewById(rootView, id);
            if (profileCard == null) {
                break missingId;
            }
            id = R.id.profileIdValue;
            TextView profileIdValue = ViewBindings.findChildViewById(rootView, id);
            if (profileIdValue == null) {
                break missingId;
            }
            id = R.id.profileNameValue;
            TextView profileNameValue = ViewBindings.findChildViewById(rootView, id);
            if (profileNameValue == null) {
                break missingId;
            }
            id = R.id.scanQrButton;
            MaterialButton scanQrButton = ViewBindings.findChildViewById(rootView, id);
            if (scanQrButton == null) {
                break missingId;
            }
            id = R.id.supportButton;
            MaterialButton supportButton = ViewBindings.findChildViewById(rootView, id);
            if (supportButton == null) {
                break missingId;
            }
            // The cast assumes the layout root is a ScrollView; any other root type throws
            // ClassCastException here.
            return new FragmentImportBinding((ScrollView) rootView, connectionCodeInput, getKeyButton,
                    importButton, importStatusValue, openAccountButton, pasteNewKeyButton,
                    profileCard, profileIdValue, profileNameValue, scanQrButton, supportButton);
        }
        // getResourceName converts the numeric id into its resource name so the exception message
        // says which view is missing.
        String resourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
