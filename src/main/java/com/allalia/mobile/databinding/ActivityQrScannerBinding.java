/*
 * Binds the QR scanner layout to typed fields for its close button and camera preview. Inflation
 * always ends in bind, which looks up the close button first and then the preview. It throws a
 * NullPointerException naming the first id it cannot find, so a returned binding has both views
 * set.
 */
package com.allalia.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.allalia.mobile.R;

public final class ActivityQrScannerBinding implements ViewBinding {

    private final FrameLayout rootView;
    public final PreviewView previewView;
    public final MaterialButton closeButton;

    /**
     * Arguments come in lookup order, close button before preview, which differs from the field
     * order; bind is the only caller.
     */
    private ActivityQrScannerBinding(FrameLayout rootView, MaterialButton closeButton, PreviewView previewView) {
        this.rootView = rootView;
        this.closeButton = closeButton;
        this.previewView = previewView;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivityQrScannerBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityQrScannerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_qr_scanner, parent, false);
        // The one-argument overload passes a null parent with false; a caller passing true must
        // give a real parent, since the root is added to it directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityQrScannerBinding bind(View rootView) {
        // Id of the first required view that is missing, reported in the exception
        int id;
        // Breaking out with id unchanged lets the error path report exactly which lookup failed,
        // for example closeButton if the button is missing, in which case the preview is never
        // looked up.
        missingId: {
            id = R.id.closeButton;
            MaterialButton closeButton = ViewBindings.findChildViewById(rootView, id);
            if (closeButton == null) {
                break missingId;
            }
            id = R.id.previewView;
            PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
            if (previewView == null) {
                break missingId;
            }
            return new ActivityQrScannerBinding((FrameLayout) rootView, closeButton, previewView);
        }
        // getResourceName turns the numeric id into its resource name so the exception message is
        // readable.
        String resourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
