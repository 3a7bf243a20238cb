package com.bravenix.sholawat.walisongo;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The device's part for managed dialogs, registered in robolectric.properties: Robolectric
 * prepares a dialog only when it first creates it and only forgets it on removeDialog, while a
 * device prepares it on every show and dismisses it on removal.
 */
@Implements(Activity.class)
public class ShadowHostActivity extends ShadowActivity
{
  @Implementation
  @Override
  protected boolean showDialog(int id, Bundle bundle)
  {
    // Only a dialog created earlier is prepared here; a first show is created and prepared by
    // super.
    Dialog dialog = getDialogById(id);
    if (dialog != null) {
      // onPrepareDialog is protected, so it is called on the real activity by reflection.
      ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog",
          ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog),
          ClassParameter.from(Bundle.class, bundle));
    }
    return super.showDialog(id, bundle);
  }

  @Implementation
  @Override
  protected void removeDialog(int id)
  {
    Dialog dialog = getDialogById(id);
    if (dialog != null) {
      // Dismissed before super forgets it, so a removed dialog stops showing as on a device.
      dialog.dismiss();
    }
    super.removeDialog(id);
  }
}
