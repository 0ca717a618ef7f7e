/*
 * Holds typed, final references to the twenty-four child views of the settings screen layout, plus
 * its ScrollView root, so callers reach them without repeated lookups. Both inflate overloads end
 * in bind, and a caller that already has an inflated tree can call bind directly. bind resolves
 * each required child by id in a fixed order and builds the instance only when every lookup
 * succeeds; otherwise it throws, naming the first id it could not find. A binding is tied to
 * exactly one view tree and cannot be re-pointed, because all fields are final and the constructor
 * is private.
 */
package com.allalia.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.card.MaterialCardView;
import com.allalia.mobile.R;

public final class FragmentSettingsBinding implements ViewBinding {
    /**
     * Kept private and exposed only through getRoot, so callers see the ScrollView type without
     * being able to replace it.
     */
    @NonNull private final ScrollView rootView;
    @NonNull public final MaterialButton btnAccountDeletion;
    @NonNull public final MaterialButton btnAddDomain;
    @NonNull public final MaterialButton btnBatterySettings;
    @NonNull public final MaterialButton btnCountryAuto;
    @NonNull public final MaterialButton btnCountryNonRu;
    @NonNull public final MaterialButton btnCountryRu;
    @NonNull public final MaterialButton btnPrivacyPolicy;
    @NonNull public final MaterialButton btnRefreshIp;
    @NonNull public final MaterialButton btnResetWhitelist;
    @NonNull public final MaterialButton btnTerms;
    @NonNull public final MaterialButton btnVpnSettings;
    /**
     * The card, toggle group and horizontal scroller are bound separately, so code can show or
     * hide the card and check buttons inside the group independently.
     */
    @NonNull public final MaterialCardView regionRoutingCard;
    @NonNull public final MaterialButtonToggleGroup regionToggleGroup;
    @NonNull public final HorizontalScrollView regionToggleScroll;
    @NonNull public final TextView settingsAppVersion;
    @NonNull public final TextView settingsDetectedCountry;
    @NonNull public final TextView settingsEffectiveMode;
    @NonNull public final TextView settingsEntryValue;
    @NonNull public final TextView settingsExitValue;
    @NonNull public final TextView settingsProfileValue;
    @NonNull public final TextView settingsRegionHint;
    @NonNull public final TextView settingsStateValue;
    /**
     * A LinearLayout rather than a TextView, so callers can add or remove child rows at run time.
     */
    @NonNull public final LinearLayout whitelistContainer;
    @NonNull public final TextView whitelistTitle;

    /**
     * Private, so the only way to obtain an instance is through bind, which passes only views it
     * has already checked for null; the argument order must match the call in bind exactly, since
     * most arguments share a type and a swap would still compile.
     */
    private FragmentSettingsBinding(@NonNull ScrollView rootView,
            @NonNull MaterialButton btnAccountDeletion, @NonNull MaterialButton btnAddDomain,
            @NonNull MaterialButton btnBatterySettings, @NonNull MaterialButton btnCountryAuto,
            @NonNull MaterialButton btnCountryNonRu, @NonNull MaterialButton btnCountryRu,
            @NonNull MaterialButton btnPrivacyPolicy, @NonNull MaterialButton btnRefreshIp,
            @NonNull MaterialButton btnResetWhitelist, @NonNull MaterialButton btnTerms,
            @NonNull MaterialButton btnVpnSettings, @NonNull MaterialCardView regionRoutingCard,
            @NonNull MaterialButtonToggleGroup regionToggleGroup,
            @NonNull HorizontalScrollView regionToggleScroll,
            @NonNull TextView settingsAppVersion, @NonNull TextView settingsDetectedCountry,
            @NonNull TextView settingsEffectiveMode, @NonNull TextView settingsEntryValue,
            @NonNull TextView settingsExitValue, @NonNull TextView settingsProfileValue,
            @NonNull TextView settingsRegionHint, @NonNull TextView settingsStateValue,
            @NonNull LinearLayout whitelistContainer, @NonNull TextView whitelistTitle) {
        this.rootView = rootView;
        this.btnAccountDeletion = btnAccountDeletion;
        this.btnAddDomain = btnAddDomain;
        this.btnBatterySettings = btnBatterySettings;
        this.btnCountryAuto = btnCountryAuto;
        this.btnCountryNonRu = btnCountryNonRu;
        this.btnCountryRu = btnCountryRu;
        this.btnPrivacyPolicy = btnPrivacyPolicy;
        this.btnRefreshIp = btnRefreshIp;
        this.btnResetWhitelist = btnResetWhitelist;
        this.btnTerms = btnTerms;
        this.btnVpnSettings = btnVpnSettings;
        this.regionRoutingCard = regionRoutingCard;
        this.regionToggleGroup = regionToggleGroup;
        this.regionToggleScroll = regionToggleScroll;
        this.settingsAppVersion = settingsAppVersion;
        this.settingsDetectedCountry = settingsDetectedCountry;
        this.settingsEffectiveMode = settingsEffectiveMode;
        this.settingsEntryValue = settingsEntryValue;
        this.settingsExitValue = settingsExitValue;
        this.settingsProfileValue = settingsProfileValue;
        this.settingsRegionHint = settingsRegionHint;
        this.settingsStateValue = settingsStateValue;
        this.whitelistContainer = whitelistContainer;
        this.whitelistTitle = whitelistTitle;
    }

    /**
     * Satisfies ViewBinding with the narrower ScrollView return type, so callers need no cast.
     */
    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Inflates without a parent, so the root's layout attributes get no parent-generated
     * LayoutParams; whoever adds the root to a container later decides its size and position.
     */
    @NonNull
    public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passes false even when attachToParent is true, because the inflater would then return
        // the parent instead of the layout root, and bind needs the root itself; parent is still
        // passed so matching LayoutParams are created for the root.
        View root = inflater.inflate(R.layout.fragment_settings, parent, false);
        // Attaching by hand keeps the result identical to an attach during inflation; a null
        // parent with attachToParent true fails here with a NullPointerException before any
        // binding is made.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentSettingsBinding bind(@NonNull View rootView) {
        // Declared outside the labelled block so it survives a break and still holds the id whose
        // lookup just failed.
        int id;
        // Any failed lookup breaks out of this block, skipping the constructor call and falling
        // through to the error path below.
        missingId: {
            id = R.id.btnAccountDeletion;
            // The search covers the views under rootView; for example, if btnAccountDeletion and
            // btnTerms were both absent, the loop would stop here and report btnAccountDeletion
            // only.
            MaterialButton btnAccountDeletion = ViewBindings.findChildViewById(rootView, id);
            if (btnAccountDeletion == null) {
                break missingId;
            }

            id = R.id.btnAddDomain;
            MaterialButton btnAddDomain = ViewBindings.findChildViewById(rootView, id);
            if (btnAddDomain == null) {
                break missingId;
            }

            id = R.id.btnBatterySettings;
            MaterialButton btnBatterySettings = ViewBindings.findChildViewById(rootView, id);
            if (btnBatterySettings == null) {
                break missingId;
            }

            id = R.id.btnCountryAuto;
            MaterialButton btnCountryAuto = ViewBindings.findChildViewById(rootView, id);
            if (btnCountryAuto == null) {
                break missingId;
            }

            id = R.id.btnCountryNonRu;
            MaterialButton btnCountryNonRu = ViewBindings.findChildViewById(rootView, id);
            if (btnCountryNonRu == null) {
                break missingId;
            }

            id = R.id.btnCountryRu;
            MaterialButton btnCountryRu = ViewBindings.findChildViewById(rootView, id);
            if (btnCountryRu == null) {
                break missingId;
            }

            id = R.id.btnPrivacyPolicy;
            MaterialButton btnPrivacyPolicy = ViewBindings.findChildViewById(rootView, id);
            if (btnPrivacyPolicy == null) {
                break missingId;
            }

            id = R.id.btnRefreshIp;
            MaterialButton btnRefreshIp = ViewBindings.findChildViewById(rootView, id);
            if (btnRefreshIp == null) {
                break missingId;
            }

            id = R.id.btnResetWhitelist;
            MaterialButton btnResetWhitelist = ViewBindings.findChildViewById(rootView, id);
            if (btnResetWhitelist == null) {
                break missingId;
            }

            id = R.id.btnTerms;
            MaterialButton btnTerms = ViewBindings.findChildViewById(rootView, id);
            if (btnTerms == null) {
                break missingId;
            }

            id = R.id.btnVpnSettings;
            MaterialButton btnVpnSettings = ViewBindings.findChildViewById(rootView, id);
            if (btnVpnSettings == null) {
                break missingId;
            }

            // From here the found objects are a card, a toggle group and a horizontal scroller;
            // findChildViewById is generic, so a view of the wrong class under one of these ids
            // fails with a ClassCastException at the assignment, not through the missing-id path.
            id = R.id.regionRoutingCard;
            MaterialCardView regionRoutingCard = ViewBindings.findChildViewById(rootView, id);
            if (regionRoutingCard == null) {
                break missingId;
            }

            id = R.id.regionToggleGroup;
            MaterialButtonToggleGroup regionToggleGroup = ViewBindings.findChildViewById(rootView, id);
            if (regionToggleGroup == null) {
                break missingId;
            }

            id = R.id.regionToggleScroll;
            HorizontalScrollView regionToggleScroll = ViewBindings.findChildViewById(rootView, id);
            if (regionToggleScroll == null) {
                break missingId;
            }

            id = R.id.settingsAppVersion;
            TextView settingsAppVersion = ViewBindings.findChildViewById(rootView, id);
            if (settingsAppVersion == null) {
                break missingId;
            }

            id = R.id.settingsDetectedCountry;
            TextView settingsDetectedCountry = ViewBindings.findChildViewById(rootView, id);
            if (settingsDetectedCountry == null) {
                break missingId;
            }

            id = R.id.settingsEffectiveMode;
            TextView settingsEffectiveMode = ViewBindings.findChildViewById(rootView, id);
            if (settingsEffectiveMode == null) {
                break missingId;
            }

            id = R.id.settingsEntryValue;
            TextView settingsEntryValue = ViewBindings.findChildViewById(rootView, id);
            if (settingsEntryValue == null) {
                break missingId;
            }

            id = R.id.settingsExitValue;
            TextView settingsExitValue = ViewBindings.findChildViewById(rootView, id);
            if (settingsExitValue == null) {
                break missingId;
            }

            id = R.id.settingsProfileValue;
            TextView settingsProfileValue = ViewBindings.findChildViewById(rootView, id);
            if (settingsProfileValue == null) {
                break missingId;
            }

            id = R.id.settingsRegionHint;
            TextView settingsRegionHint = ViewBindings.findChildViewById(rootView, id);
            if (settingsRegionHint == null) {
                break missingId;
            }

            id = R.id.settingsStateValue;
            TextView settingsStateValue = ViewBindings.findChildViewById(rootView, id);
            if (settingsStateValue == null) {
                break missingId;
            }

            id = R.id.whitelistContainer;
            LinearLayout whitelistContainer = ViewBindings.findChildViewById(rootView, id);
            if (whitelistContainer == null) {
                break missingId;
            }

            // Last lookup; reaching the return below means all twenty-four views were found.
            id = R.id.whitelistTitle;
            TextView whitelistTitle = ViewBindings.findChildViewById(rootView, id);
            if (whitelistTitle == null) {
                break missingId;
            }

            // The root is cast only after every child is found, so a root that is not a ScrollView
            // raises a ClassCastException rather than the missing-view error.
            return new FragmentSettingsBinding((ScrollView) rootView, btnAccountDeletion,
                    btnAddDomain, btnBatterySettings, btnCountryAuto, btnCountryNonRu,
                    btnCountryRu, btnPrivacyPolicy, btnRefreshIp, btnResetWhitelist, btnTerms,
                    btnVpnSettings, regionRoutingCard, regionToggleGroup, regionToggleScroll,
                    settingsAppVersion, settingsDetectedCountry, settingsEffectiveMode,
                    settingsEntryValue, settingsExitValue, settingsProfileValue,
                    settingsRegionHint, settingsStateValue, whitelistContainer, whitelistTitle);
        }
        // Turns the numeric id into its full resource name, so the message identifies the layout
        // entry instead of a raw integer.
        String missingId = rootView.getResources().getResourceName(id);
        // Failing loudly here means no caller ever receives a binding with a null field despite
        // the @NonNull annotations.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
