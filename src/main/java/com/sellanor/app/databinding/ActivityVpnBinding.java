/*
 * Wraps the VPN screen's inflated layout and holds typed references to ten child views: eight text
 * views, a FrameLayout around the connect label and a LinearLayout row for the server. inflate
 * creates the layout and hands its root to bind, and bind can also be called on a view that
 * already exists. bind checks for each child by ID in a fixed order. It builds the binding only
 * when every child is present and throws otherwise. The references are final, so each binding
 * stays tied to the views it found when it was created.
 */
package com.sellanor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sellanor.app.R;

public final class ActivityVpnBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView accountLine;

  @NonNull
  public final TextView connectLabel;

  @NonNull
  public final FrameLayout connectWrap;

  @NonNull
  public final TextView hintLine;

  @NonNull
  public final TextView ipLabel;

  @NonNull
  public final TextView ipText;

  /**
   * Typed as a TextView rather than a Button, so any click handling is set on it as a plain view.
   */
  @NonNull
  public final TextView logout;

  /**
   * The row container and the serverValue text inside it are kept as separate references, so each
   * can be reached on its own.
   */
  @NonNull
  public final LinearLayout serverRow;

  @NonNull
  public final TextView serverValue;

  @NonNull
  public final TextView stateText;

  private ActivityVpnBinding(@NonNull LinearLayout rootView, @NonNull TextView accountLine,
      @NonNull TextView connectLabel, @NonNull FrameLayout connectWrap, @NonNull TextView hintLine,
      @NonNull TextView ipLabel, @NonNull TextView ipText, @NonNull TextView logout,
      @NonNull LinearLayout serverRow, @NonNull TextView serverValue, @NonNull TextView stateText) {
    this.rootView = rootView;
    this.accountLine = accountLine;
    this.connectLabel = connectLabel;
    this.connectWrap = connectWrap;
    this.hintLine = hintLine;
    this.ipLabel = ipLabel;
    this.ipText = ipText;
    this.logout = logout;
    this.serverRow = serverRow;
    this.serverValue = serverValue;
    this.stateText = stateText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVpnBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form called with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVpnBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach; when attachToParent is true, the root is added here,
    // which needs parent to be non-null.
    View root = inflater.inflate(R.layout.activity_vpn, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVpnBinding bind(@NonNull View rootView) {
    // Set before each lookup, so it always holds the ID that failed when control leaves the
    // labeled block.
    int id;
    missingId: {
      id = R.id.accountLine;
      TextView accountLine = ViewBindings.findChildViewById(rootView, id);
      if (accountLine == null) {
        break missingId;
      }

      id = R.id.connectLabel;
      TextView connectLabel = ViewBindings.findChildViewById(rootView, id);
      if (connectLabel == null) {
        break missingId;
      }

      id = R.id.connectWrap;
      FrameLayout connectWrap = ViewBindings.findChildViewById(rootView, id);
      if (connectWrap == null) {
        break missingId;
      }

      id = R.id.hintLine;
      TextView hintLine = ViewBindings.findChildViewById(rootView, id);
      if (hintLine == null) {
        break missingId;
      }

      id = R.id.ipLabel;
      TextView ipLabel = ViewBindings.findChildViewById(rootView, id);
      if (ipLabel == null) {
        break missingId;
      }

      id = R.id.ipText;
      TextView ipText = ViewBindings.findChildViewById(rootView, id);
      if (ipText == null) {
        break missingId;
      }

      id = R.id.logout;
      TextView logout = ViewBindings.findChildViewById(rootView, id);
      if (logout == null) {
        break missingId;
      }

      id = R.id.serverRow;
      LinearLayout serverRow = ViewBindings.findChildViewById(rootView, id);
      if (serverRow == null) {
        break missingId;
      }

      id = R.id.serverValue;
      TextView serverValue = ViewBindings.findChildViewById(rootView, id);
      if (serverValue == null) {
        break missingId;
      }

      id = R.id.stateText;
      TextView stateText = ViewBindings.findChildViewById(rootView, id);
      if (stateText == null) {
        break missingId;
      }

      // Reached only after all ten lookups return non-null; the lookup order only decides which ID
      // the error reports when more than one view is missing.
      return new ActivityVpnBinding((LinearLayout) rootView, accountLine, connectLabel, connectWrap,
          hintLine, ipLabel, ipText, logout, serverRow, serverValue, stateText);
    }
    // For example, if connectWrap is missing, id is R.id.connectWrap here and its resource name
    // goes into the message, while hintLine and the views after it are never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
