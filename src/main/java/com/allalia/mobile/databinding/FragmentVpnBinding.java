/*
 * Binds the VPN screen layout to a ScrollView root and fourteen typed child views, so callers
 * update its status text, route markers and connect control directly. The inflate overloads
 * inflate the layout and hand it to bind; bind can also be used alone on an already inflated tree.
 * bind looks up each child id in a fixed order and constructs the binding only if none is missing,
 * otherwise it throws a NullPointerException naming the first absent id.
 */
package com.allalia.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.allalia.mobile.R;

public final class FragmentVpnBinding implements ViewBinding {
    @NonNull private final ScrollView rootView;
    @NonNull public final MaterialButton connectButton;
    /**
     * The two rings and the two dots are held as plain View, so any view class placed under those
     * ids is accepted and only View methods are available to callers.
     */
    @NonNull public final View connectRingInner;
    @NonNull public final View connectRingOuter;
    @NonNull public final View entryDot;
    @NonNull public final TextView entryTargetValue;
    @NonNull public final View exitDot;
    @NonNull public final TextView exitTargetValue;
    @NonNull public final TextView keyExpiryValue;
    @NonNull public final TextView lastMessageValue;
    @NonNull public final TextView probeResult;
    @NonNull public final MaterialCardView routeCard;
    @NonNull public final TextView statusLabel;
    @NonNull public final TextView statusSubtitle;
    @NonNull public final TextView userIpLabel;

    /**
     * Private, so instances come only from bind with views already checked for null; argument
     * order must match the call in bind, since swapping two same-typed views would compile
     * silently.
     */
    private FragmentVpnBinding(@NonNull ScrollView rootView, @NonNull MaterialButton connectButton,
            @NonNull View connectRingInner, @NonNull View connectRingOuter,
            @NonNull View entryDot, @NonNull TextView entryTargetValue,
            @NonNull View exitDot, @NonNull TextView exitTargetValue,
            @NonNull TextView keyExpiryValue, @NonNull TextView lastMessageValue,
            @NonNull TextView probeResult, @NonNull MaterialCardView routeCard,
            @NonNull TextView statusLabel, @NonNull TextView statusSubtitle,
            @NonNull TextView userIpLabel) {
        this.rootView = rootView;
        this.connectButton = connectButton;
        this.connectRingInner = connectRingInner;
        this.connectRingOuter = connectRingOuter;
        this.entryDot = entryDot;
        this.entryTargetValue = entryTargetValue;
        this.exitDot = exitDot;
        this.exitTargetValue = exitTargetValue;
        this.keyExpiryValue = keyExpiryValue;
        this.lastMessageValue = lastMessageValue;
        this.probeResult = probeResult;
        this.routeCard = routeCard;
        this.statusLabel = statusLabel;
        this.statusSubtitle = statusSubtitle;
        this.userIpLabel = userIpLabel;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent; the root therefore carries no parent-generated LayoutParams until
     * someone adds it to a container.
     */
    @NonNull
    public static FragmentVpnBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentVpnBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // false keeps the return value equal to the layout root, which bind needs; attaching
        // through the inflater would instead return the parent.
        View root = inflater.inflate(R.layout.fragment_vpn, parent, false);
        // A null parent with attachToParent true throws a NullPointerException here.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentVpnBinding bind(@NonNull View rootView) {
        // Lives outside the labelled block so the failing id is still available after a break.
        int id;
        // Each null lookup breaks out of this block, so the constructor runs only when all
        // fourteen views were found.
        missingId: {
            // Lookups run in this order, so only the first missing id is reported; for example,
            // with connectButton and userIpLabel both absent, the error names connectButton.
            id = R.id.connectButton;
            MaterialButton connectButton = ViewBindings.findChildViewById(rootView, id);
            if (connectButton == null) {
                break missingId;
            }

            id = R.id.connectRingInner;
            View connectRingInner = ViewBindings.findChildViewById(rootView, id);
            if (connectRingInner == null) {
                break missingId;
            }

            id = R.id.connectRingOuter;
            View connectRingOuter = ViewBindings.findChildViewById(rootView, id);
            if (connectRingOuter == null) {
                break missingId;
            }

            id = R.id.entryDot;
            View entryDot = ViewBindings.findChildViewById(rootView, id);
            if (entryDot == null) {
                break missingId;
            }

            id = R.id.entryTargetValue;
            TextView entryTargetValue = ViewBindings.findChildViewById(rootView, id);
            if (entryTargetValue == null) {
                break missingId;
            }

            id = R.id.exitDot;
            View exitDot = ViewBindings.findChildViewById(rootView, id);
            if (exitDot == null) {
                break missingId;
            }

            id = R.id.exitTargetValue;
            TextView exitTargetValue = ViewBindings.findChildViewById(rootView, id);
            if (exitTargetValue == null) {
                break missingId;
            }

            id = R.id.keyExpiryValue;
            TextView keyExpiryValue = ViewBindings.findChildViewById(rootView, id);
            if (keyExpiryValue == null) {
                break missingId;
            }

            id = R.id.lastMessageValue;
            TextView lastMessageValue = ViewBindings.findChildViewById(rootView, id);
            if (lastMessageValue == null) {
                break missingId;
            }

            id = R.id.probeResult;
            TextView probeResult = ViewBindings.findChildViewById(rootView, id);
            if (probeResult == null) {
                break missingId;
            }

            id = R.id.routeCard;
            MaterialCardView routeCard = ViewBindings.findChildViewById(rootView, id);
            if (routeCard == null) {
                break missingId;
            }

            id = R.id.statusLabel;
            TextView statusLabel = ViewBindings.findChildViewById(rootView, id);
            if (statusLabel == null) {
                break missingId;
            }

            id = R.id.statusSubtitle;
            TextView statusSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (statusSubtitle == null) {
                break missingId;
            }

            id = R.id.userIpLabel;
            TextView userIpLabel = ViewBindings.findChildViewById(rootView, id);
            if (userIpLabel == null) {
                break missingId;
            }

            // Casting the root happens after all lookups, so a non-ScrollView root fails with a
            // ClassCastException, not the missing-view message.
            return new FragmentVpnBinding((ScrollView) rootView, connectButton, connectRingInner,
                    connectRingOuter, entryDot, entryTargetValue, exitDot, exitTargetValue,
                    keyExpiryValue, lastMessageValue, probeResult, routeCard, statusLabel,
                    statusSubtitle, userIpLabel);
        }
        // Resolves the stored id to its resource name so the exception text names the view instead
        // of a bare integer.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
